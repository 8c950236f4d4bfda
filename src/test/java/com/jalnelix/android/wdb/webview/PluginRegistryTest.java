/*
 * Checks that the plugins MainCollector collects are as many as JSBridgeBundlePluginCenter holds.
 * Each identifier of each plugin is then asked through the bridge's isMethodExist and must answer
 * exist=1 and resolve to a real plugin.
 */
package com.jalnelix.android.wdb.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.core.MainCollector;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;
import com.qualator.lib.wdjsbridge.plugin.UnimplementedPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistryTest {

    /** Every plugin of the registry reaches each bridge, ahead of the unimplemented placeholders. */
    @Test
    public void everyRegisteredPluginAnswersThroughTheBridge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<IPlugin> plugins = MainCollector.getAllExportPluginInMain(context);
        assertEquals(JSBridgeBundlePluginCenter.get().size(), plugins.size());

        JSBridge bridge = JSBridge.create(context);
        List<String> loaded = new ArrayList<>();
        for (IPlugin plugin : plugins) {
            for (Object identifier : plugin.identifiers()) {
                String param = new JSONObject().put("module", plugin.module()).put("identifier", identifier).toString();
                bridge.handle("https://shop.example/page",
                        Host.bridgeCall("WDJSBridge", "isMethodExist", param), loaded::add);
                String js = loaded.get(loaded.size() - 1);
                // The JSON argument is the text between the first "(" and the last ")", so
                // "cb({...})" gives "{...}".
                JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                assertEquals(plugin.module() + "." + identifier, 1, reply.getJSONObject("param").getInt("exist"));
                // identifiers() yields Objects, so the identifier is cast to look the plugin up by
                // name.
                assertFalse(bridge.findPlugin(plugin.module(), (String) identifier) instanceof UnimplementedPlugin);
            }
        }
    }
}
