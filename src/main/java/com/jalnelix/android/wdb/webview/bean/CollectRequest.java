/*
 * Serializable holder that pairs a fastjson array of data with a fastjson object of metadata.
 */
package com.jalnelix.android.wdb.webview.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class CollectRequest implements Serializable {

    public JSONArray data;
    public JSONObject meta;

}
