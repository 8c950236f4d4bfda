// Stand-in for the buyer app's JSON helper: fastjson parsing to the given type, null on failure.
package com.jalnelix.android.wdb.business.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class FastJsonUtil {

    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return JSON.parseObject(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
