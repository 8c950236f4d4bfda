/*
 * Listener told, by a single flag, when fullscreen is switched on or off.
 */
package com.qualator.lib.webview.external;

public interface IToggledFullscreenCallback {
    void toggledFullscreen(boolean fullscreen);
}
