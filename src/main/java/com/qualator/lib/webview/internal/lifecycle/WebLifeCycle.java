/*
 * Callbacks that a web view wrapper implements to follow its host's resume, pause, stop and
 * destroy phases.
 */
package com.qualator.lib.webview.internal.lifecycle;

public interface WebLifeCycle {

    void onResume();

    void onPause();

    /**
     * webview onStop
     */
    void onStop();

    void onDestroy();

    /**
     * webview onDestroy
     */
    void onDestroy(boolean isFromActivityDestroy);
}
