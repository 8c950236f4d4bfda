/*
 * Listener for two initialisation stages, core and view; the view stage also reports a boolean
 * flag.
 */
package com.qualator.lib.webview.external;

public interface TBSInitCallback {
    void onCoreInitFinished();

    void onViewInitFinished(boolean is_x5);
}
