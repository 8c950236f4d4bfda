/*
 * Serves two bridge calls that both open the same scanner page through WDBRoute with
 * WDBQRCodePlugin.REQUEST_QR_CODE. handle stores the callback and identifier in fields, and
 * onActivityResult later uses the identifier to choose the reply shape: "QRCode" answers
 * {"result": text} and "scanCode" answers {"data": text}. Only the most recent call's callback and
 * identifier are kept, so an earlier pending call gets no reply.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalnelix.android.wdb.route.WDBRoute;
import com.jalnelix.android.wdb.webview.jsbridge.WDBQRCodePlugin;
import com.jalnelix.android.wdb.webview.plugin.ActivityAwarePlugin;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 扫码插件
 */
@JSBridgeInject
public class QrCodePlugin extends ActivityAwarePlugin implements IActivityPlugin {

    private ICallback callback;
    private String identifier;

    public QrCodePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("QRCode");
        identifiers.add("scanCode");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        this.callback = callback;
        this.identifier = identifier;
        // The parameter object is not read; both identifiers start the scan in the same way.
        WDBRoute.qrCode(getContext(), WDBQRCodePlugin.REQUEST_QR_CODE);
    }

    private void respondWithResult(String result) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.onSuccess(response);
        } catch (Exception e) {
            // A JSON failure is only logged, so the page gets neither a success nor a failure
            // reply.
            e.printStackTrace();
        }
    }

    private void respondWithData(String data) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", data);
            callback.onSuccess(jsonObject);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, a different request code, a missing intent or an empty
        // "qr_code_result" string all return without invoking the callback.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WDBQRCodePlugin.REQUEST_QR_CODE) {
                if (data == null) {
                    return;
                }
                String qrText = data.getStringExtra("qr_code_result");
                if (TextUtils.isEmpty(qrText)) {
                    return;
                }
                if ("QRCode".equals(identifier)) {
                    respondWithResult(qrText);
                } else if ("scanCode".equals(identifier)) {
                    respondWithData(qrText);
                }
            }
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }
}
