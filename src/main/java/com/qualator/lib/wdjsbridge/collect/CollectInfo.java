/*
 * Wraps one collected plugin class; toString gives its class name, or "null" when no class is set.
 */
package com.qualator.lib.wdjsbridge.collect;

/**
 * 插件中心登记的一个插件类
 */
public class CollectInfo {

    public Class clazz;

    public static CollectInfo create(Class clazz) {
        CollectInfo info = new CollectInfo();
        info.clazz = clazz;
        return info;
    }

    @Override
    public String toString() {
        return clazz == null ? "null" : clazz.getName();
    }
}
