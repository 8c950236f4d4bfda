// Stand-in for the maker's event bus (messager): an index entry, one method of a class that a
// route calls.
package com.jalnelix.android.messager.core;

import com.jalnelix.android.messager_annotation.ThreadMode;

public class Subscriber {

    public final Class<?> target;
    public String methodName;
    public Class<?>[] paramTypes;

    private Subscriber(Class<?> target) {
        this.target = target;
    }

    public static Subscriber create(Class<?> target) {
        return new Subscriber(target);
    }

    public Subscriber setMethodSubscriber(String methodName, Class<?>[] paramTypes, String route, ThreadMode mode) {
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        return this;
    }
}
