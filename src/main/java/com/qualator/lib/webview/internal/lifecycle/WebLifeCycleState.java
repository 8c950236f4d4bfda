/*
 * Names three lifecycle phases of a web view: foreground, background and destroyed.
 */
package com.qualator.lib.webview.internal.lifecycle;

/**
 * 生命周期状态
 */
enum WebLifeCycleState {
    WebForeground,
    WebBackground,
    Destroy
}
