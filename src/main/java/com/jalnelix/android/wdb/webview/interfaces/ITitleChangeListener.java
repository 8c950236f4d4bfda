/*
 * Single callback that receives a title change as a JSON object and returns a boolean.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import com.qualator.framework.annotation.Export;

import org.json.JSONObject;

@Export
public interface ITitleChangeListener {
    boolean onTitleChange(JSONObject object);
}
