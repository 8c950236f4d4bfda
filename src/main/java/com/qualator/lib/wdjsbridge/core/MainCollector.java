/*
 * Creates plugin instances for the classes that ExportPluginCollector lists for a fixed
 * plugin-center class name, so JSBridge can register them when it is constructed. Each listed
 * class is instantiated by reflection. AbsPlugin subclasses use a Context constructor; other
 * IPlugin types try a no-argument, then a Context, then an Activity constructor. Classes that fit
 * neither type, or whose construction yields null, are logged and skipped, so the result is never
 * null but may be empty.
 */
package com.qualator.lib.wdjsbridge.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.qualator.lib.wdjsbridge.collect.CollectInfo;
import com.qualator.lib.wdjsbridge.collect.ExportPluginCollector;
import com.qualator.lib.wdjsbridge.collect.util.ReflectHelper;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Main插件收集类
 */
public class MainCollector {

    private static final String TAG = "JSBridgeCollector";
    //登记容器所有插件的插件中心, 不存在时不收集
    private static final String MAIN_CENTER =
            "com.jalnelix.android.wdb.webview.JSBridgeBundlePluginCenter";

    public static List<IPlugin> getAllExportPluginInMain(Context context) {
        // Whatever the collector returns, including null or an empty list, is handled by
        // getPluginInstance, which then returns an empty list.
        List<CollectInfo> list = ExportPluginCollector.getAllExportPluginList(MAIN_CENTER);
        return getPluginInstance(context, list);

    }

    private static List<IPlugin> getPluginInstance(Context context, List<CollectInfo> list) {
        List<IPlugin> pluginList = new ArrayList<>();
        if (list != null && list.size() != 0) {
            // Iterating over a copy keeps the loop independent of later changes to the collector's
            // list; null entries are skipped.
            for (CollectInfo info : new ArrayList<>(list)) {
                IPlugin plugin = null;
                if (info == null) {
                    continue;
                }
                Class clazz = info.clazz;
                // AbsPlugin 子类需要 Context 构造函数，其他 IPlugin 依次尝试无参、Context、Activity 构造函数
                if (isSubClass(AbsPlugin.class, clazz)) {
                    plugin = (IPlugin) ReflectHelper.on(clazz).constructor(new Class[]{Context.class})
                            .newInstance(new Object[]{context});
                } else if (isSubClass(IPlugin.class, clazz)) {
                    // Each fallback runs only when the previous attempt produced null, so the
                    // first constructor that yields an instance wins.
                    plugin = (IPlugin) ReflectHelper.on(clazz).constructor(new Class[0]).newInstance(new Object[0]);
                    if (plugin == null) {
                        plugin = (IPlugin) ReflectHelper.on(clazz).constructor(new Class[]{Context.class})
                                .newInstance(new Object[]{context});
                    }
                    if (plugin == null) {
                        // This fallback passes the same context object as its Activity argument,
                        // so it can only produce an instance when that context is an Activity.
                        plugin = (IPlugin) ReflectHelper.on(clazz).constructor(new Class[]{Activity.class})
                                .newInstance(new Object[]{context});
                    }
                }
                // A class that matches neither AbsPlugin nor IPlugin leaves plugin null and is
                // only logged.
                if (plugin != null) {
                    pluginList.add(plugin);
                    continue;
                }
                Log.e(TAG, String.format("Failed To Create '%s' Plugin Instance!!!", info));
            }
        }
        return pluginList;
    }

    /**
     * Applies the same construction rules as getPluginInstance but takes class names instead of
     * CollectInfo entries. A null or unloadable name makes both isSubClass checks false, so it is
     * only logged.
     */
    private static List<IPlugin> getPluginInstanceWithName(Context context, List<String> list) {
        List<IPlugin> pluginList = new ArrayList<>();
        if (list != null && list.size() != 0) {
            Iterator<String> iterator = new ArrayList<>(list).iterator();
            while (iterator.hasNext()) {
                String className = iterator.next();
                IPlugin plugin = null;
                if (isSubClass(AbsPlugin.class, className)) {
                    plugin = (IPlugin) ReflectHelper.on(className).constructor(new Class[]{Context.class})
                            .newInstance(new Object[]{context});
                } else if (isSubClass(IPlugin.class, className)) {
                    plugin = (IPlugin) ReflectHelper.on(className).constructor(new Class[0]).newInstance(new Object[0]);
                    if (plugin == null) {
                        plugin = (IPlugin) ReflectHelper.on(className).constructor(new Class[]{Context.class})
                                .newInstance(new Object[]{context});
                    }
                    if (plugin == null) {
                        plugin = (IPlugin) ReflectHelper.on(className).constructor(new Class[]{Activity.class})
                                .newInstance(new Object[]{context});
                    }
                }
                if (plugin != null) {
                    pluginList.add(plugin);
                    continue;
                }
                Log.e(TAG, String.format("Failed To Create '%s' Plugin Instance!!!", className));
            }
        }
        return pluginList;
    }

    /**
     * Any exception during the check is printed and counted as not a subclass; for example, a null
     * child makes isAssignableFrom throw, and the result is false.
     */
    private static boolean isSubClass(Class<?> parent, Class<?> child) {
        try {
            return parent.isAssignableFrom(child);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isSubClass(Class<?> parent, String childName) {
        try {
            // Class.forName loads and initializes the named class; a name that cannot be found
            // throws, and the method returns false.
            return parent.isAssignableFrom(Class.forName(childName));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
