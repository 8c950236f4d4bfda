/*
 * Process-wide registry that maps bridge identifiers to lists of callback handlers, reached
 * through a lazily created singleton. Subscribers add handlers under an identifier, and lookups
 * return either the first handler or all of them. Removal and clean drop whole entries.
 */
package com.jalnelix.android.wdb.webview.plugin;

import com.qualator.framework.annotation.Export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有动态插件统一管理
 */
@Export
public class DynamicPluginManager {

    /**
     * Each identifier keeps its handlers in registration order. For example, adding h1 then h2
     * under "a" makes getHandler("a") return h1 and getHandlerList("a") return [h1, h2].
     */
    private final Map<String, List<ICallbackBridgeHandler>> dynamicJSBridgeHandlerCollection = new HashMap<>();
    public static volatile DynamicPluginManager sInstance = null;


    public static DynamicPluginManager getInstance() {
        // Double-checked locking; volatile makes the published instance visible to other threads.
        if (sInstance == null) {
            synchronized (DynamicPluginManager.class) {
                if (sInstance == null)
                    sInstance = new DynamicPluginManager();
            }
        }

        return sInstance;
    }

    /**
     * 被动回调接口
     */
    public void addCallbackBridge(String identifier, ICallbackBridgeHandler handler) {
        List<ICallbackBridgeHandler> handlerList = dynamicJSBridgeHandlerCollection.get(identifier);
        // An absent or empty list is replaced by a fresh one, and a handler added twice appears
        // twice.
        if (handlerList == null || handlerList.size() == 0) {
            List<ICallbackBridgeHandler> handlerArrayList = new ArrayList<>();
            handlerArrayList.add(handler);
            dynamicJSBridgeHandlerCollection.put(identifier, handlerArrayList);
        } else {
            handlerList.add(handler);
            dynamicJSBridgeHandlerCollection.put(identifier, handlerList);
        }
    }

    public void removeCallbackBridge(String identifier) {
        dynamicJSBridgeHandlerCollection.remove(identifier);
    }

    public List<String> getDynamicIdentifyList() {
        // Returns a copy, so later registrations do not change the list already handed out.
        return new ArrayList<>(dynamicJSBridgeHandlerCollection.keySet());
    }

    public ICallbackBridgeHandler getHandler(String identifier) {
        List<ICallbackBridgeHandler> handlerList = dynamicJSBridgeHandlerCollection.get(identifier);
        if (handlerList == null || handlerList.size() == 0) {
            return null;
        } else {
            return handlerList.get(0);
        }
    }

    public List<ICallbackBridgeHandler> getHandlerList(String identifier) {
        // Returns the stored list itself, or null for an unknown identifier.
        return dynamicJSBridgeHandlerCollection.get(identifier);
    }

    public void clean() {
        dynamicJSBridgeHandlerCollection.clear();
    }
}
