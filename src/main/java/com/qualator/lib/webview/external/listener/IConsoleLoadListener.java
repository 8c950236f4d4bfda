package com.qualator.lib.webview.external.listener;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;

/**
 * WDWebChromeClient passes console messages here only when its load listener implements this
 * subinterface.
 */
public interface IConsoleLoadListener extends ILoadListener {
    /**
     * Tell the client to display a javascript {@code consoleMessage} to the user.
     *
     * @param consoleMessage Object containing details of the console message.
     * @return {@code true} if the message is handled by the client.
     */

    boolean onConsoleMessage(ConsoleMessage consoleMessage);
}
