/*
 * Answers a fixed list of bridge identifiers by failing every call with code 10001 and the message
 * "function not implemented". It ignores the identifier and the data. Unlike the other plugins, it
 * takes no Context.
 */
package com.qualator.lib.wdjsbridge.plugin;

import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description: 未实现的方法, 调用时统一返回失败
 */
public class UnimplementedPlugin implements IPlugin<IExtCallback> {
    /**
     * Each string here is claimed by this plugin under the module that module() returns. The list
     * includes chooseImage, which ChooseImagePlugin also declares, and uploadImage, which
     * MediaFileUploadPlugin calls through the bridge.
     */
    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("request");
        identifiers.add("thorRequest");
        identifiers.add("uploadImage");
        identifiers.add("chooseImage");
        identifiers.add("cropImage");
        identifiers.add("previewImage");
        identifiers.add("saveImageToAlbum");
        identifiers.add("getLocation");
        identifiers.add("getSystemInfo");
        identifiers.add("callWeChat");
        identifiers.add("scanCode");
        identifiers.add("showModal");
        identifiers.add("goBack");
        identifiers.add("popWebView");
        identifiers.add("setPageTitle");
        identifiers.add("webPageBack");

        identifiers.add("share");
        identifiers.add("popOpenPage");
        identifiers.add("getSuid");
        identifiers.add("getCuid");
        identifiers.add("pickImage");
        identifiers.add("QRCode");
        identifiers.add("saveImage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject data, IExtCallback callback) {
        JSBridge.failCallbackWrap(callback,
                10001,
                "function not implemented");
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
