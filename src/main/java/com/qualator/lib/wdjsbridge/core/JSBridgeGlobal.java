/*
 * Process-wide singleton holding the shared plugin list. The list itself, a plain ArrayList, is
 * returned, so callers add and remove plugins on it directly.
 */
package com.qualator.lib.wdjsbridge.core;

import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局插件: 每个新建的 JSBridge 都会加入这里的插件
 */
public class JSBridgeGlobal {

    private static final JSBridgeGlobal INSTANCE = new JSBridgeGlobal();

    private final List<IPlugin> globalPluginList = new ArrayList<>();

    public static JSBridgeGlobal getInstance() {
        return INSTANCE;
    }

    public List<IPlugin> getGlobalPluginList() {
        return globalPluginList;
    }
}
