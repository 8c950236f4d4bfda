// Stand-in for the maker's event bus (messager): post(route, args) calls, on the posting thread,
// each registered object's methods for that route: those marked @WDSubscribe and those the app's
// generated index (com.jalnelix.android.wdb.webview.MessagerBundleSubscriberCenter) lists.
package com.jalnelix.android.messager;

import com.jalnelix.android.messager.core.Subscriber;
import com.jalnelix.android.messager_annotation.WDSubscribe;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class WDMessager {

    private static final WDMessager INSTANCE = new WDMessager();
    private final List<WeakReference<Object>> registered = new CopyOnWriteArrayList<>();

    public static WDMessager getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        registered.add(new WeakReference<>(subscriber));
    }

    public void unregister(Object subscriber) {
        for (WeakReference<Object> ref : registered) {
            if (ref.get() == subscriber) {
                registered.remove(ref);
            }
        }
    }

    public void post(String route, Object... args) {
        for (WeakReference<Object> ref : registered) {
            Object target = ref.get();
            if (target == null) {
                registered.remove(ref);
                continue;
            }
            for (Method method : methodsFor(target.getClass(), route)) {
                try {
                    method.setAccessible(true);
                    method.invoke(target, method.getParameterTypes().length == 0 ? new Object[0] : args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Set<Method> methodsFor(Class<?> clazz, String route) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : clazz.getMethods()) {
            WDSubscribe subscribe = method.getAnnotation(WDSubscribe.class);
            if (subscribe != null && subscribe.route().equals(route)) {
                methods.add(method);
            }
        }
        try {
            List<?> index = (List<?>) Class.forName("com.jalnelix.android.wdb.webview.MessagerBundleSubscriberCenter")
                    .getMethod("get", String.class).invoke(null, route);
            for (Object entry : index == null ? java.util.Collections.emptyList() : index) {
                Subscriber subscriber = (Subscriber) entry;
                if (subscriber.target.isAssignableFrom(clazz)) {
                    methods.add(subscriber.target.getDeclaredMethod(subscriber.methodName, subscriber.paramTypes));
                }
            }
        } catch (Exception e) {
            // no index in this build
        }
        return methods;
    }
}
