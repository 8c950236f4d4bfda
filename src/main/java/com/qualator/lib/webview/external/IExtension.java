/*
 * Hook for an extension to apply its configuration to the creator it is given.
 */
package com.qualator.lib.webview.external;

import com.qualator.lib.webview.WDWebCreator;

public interface IExtension {
    void extensionConfig(WDWebCreator creator);
}
