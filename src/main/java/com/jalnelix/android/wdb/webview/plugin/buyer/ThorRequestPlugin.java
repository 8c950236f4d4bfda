/*
 * Forwards a page's thorRequest to the Thor API layer and returns the reply through the bridge.
 * handle saves the caller's callback, then requestThor checks the url, which must split on "/"
 * into three non-empty parts used as scope, name and version. It also parses the param text with
 * fastjson as the request body. The call runs asynchronously, and ThorResponseCallback copies the
 * callback when it is created, so each reply goes to the caller of its own request. Both Thor
 * success and Thor failure reach the page as onSuccess with a thorResponse object holding status
 * and result.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.core.JSBridge;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.interfaces.IPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//统一接口
@JSBridgeInject
public class ThorRequestPlugin implements IPlugin<IExtCallback> {
    /**
     * Holds the last callback passed to handle. requestThor reads it, and each
     * ThorResponseCallback takes its own copy at construction.
     */
    private IExtCallback callback;

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("thorRequest");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, IExtCallback callback) {
        this.callback = callback;
        if ("thorRequest".equals(action)) {
            requestThor(params);
        }
    }

    private void requestThor(JSONObject params) {
        // A null params or callback ends the call silently, with nothing sent back.
        if (params == null || callback == null) {
            return;

        }
        String url = params.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            JSBridge.failCallbackWrap(callback, 20001, "url is empty");
            return;
        }
        // url 格式: scope/name/version
        String[] thorPaths = url.split("/");
        if (thorPaths.length != 3) {
            JSBridge.failCallbackWrap(callback, 20002, "url format is error");
            return;
        }
        String scope = thorPaths[0];
        String name = thorPaths[1];
        String version = thorPaths[2];

        if (TextUtils.isEmpty(scope) || TextUtils.isEmpty(name) || TextUtils.isEmpty(version)) {
            JSBridge.failCallbackWrap(callback, 20002, "url format is error");
            return;
        }

        String param = "";
        com.alibaba.fastjson.JSONObject request;
        try {
            // Text that fastjson cannot parse raises an exception, reported without a numeric code
            // as "param format is error".
            param = params.optString("param");
            request = JSON.parseObject(param);
        } catch (Exception e) {
            e.printStackTrace();
            JSBridge.failCallbackWrap(callback, "param format is error");
            return;
        }
        // The builder asks for the callback on the UI thread via setCallbackOnUI(true).
        ThorBuilder thorBuilder = ThorBuilder.newThorBuilder().setScope(scope)
                .setName(name)
                .setVersion(version)
                .setRequest(request)
                .setCallbackOnUI(true);
        // The response callback is built here, after handle set this.callback, so it captures this
        // request's caller even if a later handle call replaces the field before the reply
        // arrives.
        ThorManager.getInstance().executeAPIAsync(thorBuilder, new ThorResponseCallback());
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    // Raw type: onSuccess(ThorStatus, Object) takes the reply as JSON text.
    private class ThorResponseCallback extends ThorCallback {

        // The caller of this request, kept apart from later calls.
        private final IExtCallback callback = ThorRequestPlugin.this.callback;

        @Override
        public void onSuccess(ThorStatus status, Object response) {
            sendResponse(status, (String) response);
        }

        public void sendResponse(ThorStatus status, String response) {
            if (callback == null) {
                return;
            }
            JSONObject responseJson = new JSONObject();
            JSONObject responseDataJson = new JSONObject();

            JSONObject statusJson = new JSONObject();
            try {
                statusJson.put("code", status.getCode());
                statusJson.put("message", status.getMessage());
                statusJson.put("description", status.getDescription());
                responseDataJson.put("status", statusJson);
                // An empty reply gives {}. Text that parses as a JSON object is nested as an
                // object. Anything else, such as "[1,2]", throws in the JSONObject constructor and
                // is kept as the string "[1,2]".
                if (TextUtils.isEmpty(response)) {
                    responseDataJson.put("result", new JSONObject());
                } else {
                    try {
                        JSONObject result = new JSONObject(response);
                        responseDataJson.put("result", result);
                    } catch (JSONException e) {
                        responseDataJson.put("result", response);
                        e.printStackTrace();
                    }
                }
                responseJson.put("thorResponse", responseDataJson);
                // The page receives
                // {"thorResponse":{"status":{"code","message","description"},"result":...}}.
                callback.onSuccess(responseJson);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFail(e.getMessage());
            }
        }

        @Override
        public void onFailure(ThorException e) {
            // Thor failures use the same shape with an empty result and are also sent through
            // onSuccess, so the page tells them apart by status.code.
            if (callback == null) {
                return;
            }
            JSONObject responseJson = new JSONObject();

            JSONObject responseDataJson = new JSONObject();

            JSONObject statusJson = new JSONObject();
            try {
                statusJson.put("code", e.getCode());
                statusJson.put("message", e.getMessage());
                statusJson.put("description", e.getDescription());
                responseDataJson.put("status", statusJson);
                responseDataJson.put("result", new JSONObject());

                responseJson.put("thorResponse", responseDataJson);
                callback.onSuccess(responseJson);
            } catch (JSONException e1) {
                e1.printStackTrace();
                callback.onFail(e1.getMessage());
            }


        }
    }
}
