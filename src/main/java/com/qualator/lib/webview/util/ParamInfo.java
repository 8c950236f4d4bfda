/*
 * Holds one event kind from UT_NAME together with a set of string key/value parameters that put
 * fills in.
 */
package com.qualator.lib.webview.util;

import androidx.collection.ArrayMap;

import java.util.Map;

public class ParamInfo {

    /**
     * Created as an ArrayMap in the constructor, so it is never null afterwards; put replaces the
     * value of a duplicate key.
     */
    public Map<String, String> mParamMap;
    public UT_NAME mParamName;

    public ParamInfo(UT_NAME utName) {
        this.mParamName = utName;
        mParamMap = new ArrayMap<>();
    }

    public void put(String key, String value) {
        mParamMap.put(key, value);
    }

    public enum UT_NAME {
        UT_PAGE_FINISH,
        UT_PAGE_ERROR,
        UT_ON_JSPROMPT,
    }
}
