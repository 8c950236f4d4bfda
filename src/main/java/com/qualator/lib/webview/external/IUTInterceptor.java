/*
 * Contract for receiving a ParamInfo record to trace; one implementation reports page events.
 */
package com.qualator.lib.webview.external;

import com.qualator.lib.webview.util.ParamInfo;

public interface IUTInterceptor {
    void trace(ParamInfo info);
}
