/*
 * Contract for reacting when a web screen becomes active and to its back and close actions.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import com.qualator.framework.annotation.Export;

@Export
public interface IActionHandler {
    void onActive();

    void onBackAction();
    
    void onCloseAction();
}
