/*
 * Deprecated hook for a native login step that takes a context and JSON arguments and reports back
 * through a bridge callback.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import android.content.Context;

import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import org.json.JSONObject;

@Export
@Deprecated
public interface INativeLogin {
    void login(final Context context, JSONObject object, ICallback callback);
}
