/*
 * Generic factory that builds a T from a Context; the helper takes one for each web view kind.
 */
package com.jalnelix.android.wdb.webview.create;

import android.content.Context;

import com.qualator.framework.annotation.Export;

@Export
public interface WebViewCreator<T> {

    T create(Context context);

}
