/*
 * Reads the plugin list from a center class by reflection. It calls the class's static no-argument
 * get method and keeps only the entries that are CollectInfo.
 */
package com.qualator.lib.wdjsbridge.collect;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过反射读取插件中心(静态方法 get() 返回 List&lt;CollectInfo&gt;)
 */
public class ExportPluginCollector {

    public static List<CollectInfo> getAllExportPluginList(String centerClassName) {
        List<CollectInfo> result = new ArrayList<>();
        try {
            List<?> list = (List<?>) Class.forName(centerClassName).getMethod("get").invoke(null);
            if (list != null) {
                for (Object info : list) {
                    if (info instanceof CollectInfo) {
                        result.add((CollectInfo) info);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, from a missing class to a result that is not a list, is logged and
            // yields an empty list rather than throwing.
            Log.w("JSBridgeCollector", "plugin center not available: " + centerClassName);
        }
        return result;
    }
}
