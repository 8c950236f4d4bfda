/*
 * Registry that maps "module.identifier" keys to plugins, so one plugin fills one key per
 * identifier, such as WDJSBridge.showToast.
 */
package com.qualator.lib.wdjsbridge.plugin;

import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 插件表, 键为 "module.identifier"; 同一键后登记的插件生效
 */
public class PluginManager {

    private final Map<String, IPlugin> plugins = new LinkedHashMap<>();

    private static String key(String module, String identifier) {
        return module + "." + identifier;
    }

    public void add(IPlugin plugin) {
        List<String> identifiers = plugin.identifiers();
        if (identifiers == null) {
            return;
        }
        for (String identifier : identifiers) {
            // A later plugin with the same key replaces the earlier one, yet the key keeps its
            // first insertion position in the LinkedHashMap.
            plugins.put(key(plugin.module(), identifier), plugin);
        }
    }

    public void remove(IPlugin plugin) {
        // Removes every key whose value is this exact instance, compared by identity.
        plugins.values().removeIf(p -> p == plugin);
    }

    public IPlugin find(String module, String identifier) {
        return plugins.get(key(module, identifier));
    }

    public void clear() {
        plugins.clear();
    }

    public Iterator<String> names() {
        return plugins.keySet().iterator();
    }
}
