/*
 * Fluent wrapper for reflective creation, used in the order on, then constructor(types), then
 * newInstance(args). Every lookup or call failure along the chain turns into null.
 */
package com.qualator.lib.wdjsbridge.collect.util;

import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * 反射创建实例, 失败时返回 null
 */
public class ReflectHelper {

    private final Class<?> clazz;

    private Constructor<?> constructor;

    private ReflectHelper(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static ReflectHelper on(Class<?> clazz) {
        return new ReflectHelper(clazz);
    }

    public static ReflectHelper on(String className) {
        try {
            return new ReflectHelper(Class.forName(className));
        } catch (Throwable e) {
            // An unknown class name still gives a helper, with a null class, so the chain runs on
            // and ends in null.
            return new ReflectHelper(null);
        }
    }

    public ReflectHelper constructor(Class<?>[] parameterTypes) {
        try {
            // getConstructor finds public constructors only; when none matches, the field stays
            // null.
            constructor = clazz == null ? null : clazz.getConstructor(parameterTypes);
        } catch (Throwable e) {
            constructor = null;
        }
        return this;
    }

    public Object newInstance(Object[] args) {
        if (constructor == null) {
            return null;
        }
        try {
            return constructor.newInstance(args);
        } catch (Throwable e) {
            Log.w("ReflectHelper", "new instance failed: " + clazz.getName(), e);
            return null;
        }
    }
}
