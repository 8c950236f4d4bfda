/*
 * Starts a code scan through QRCodeUtils.handlerQr with the activity from WDBasePlugin and returns
 * the scanned text. QRCode and scanCode share this flow: scanCode first adds needResult=1 to the
 * request and replies under "data", while QRCode replies under "result". Each reply is sent from
 * the scan-finished listener.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.content.Context;

import com.jalnelix.android.wdb.webview.plugin.WDBasePlugin;
import com.jalnelix.android.wdb.webview.util.QRCodeUtils;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodePlugin extends WDBasePlugin {

    public ScanCodePlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<String>();
        list.add("QRCode");
        list.add("scanCode");
        return list;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        if ("QRCode".equals(identifier)) {
            QRCode(param, callback);
        } else if ("scanCode".equals(identifier)) {
            scanCode(param, callback);
        }
    }

    private void QRCode(JSONObject param, final ICallback callback) {

        QRCodeUtils.handlerQr(getActivity(), param, new QRCodeUtils.OnScanFinishListener() {
            @Override
            public void onScanFinished(String qrCode) {
                try {
                    JSONObject object = new JSONObject();
                    // A scan of "abc" answers {"result":"abc"}.
                    object.put("result", qrCode);
                    callback.onSuccess(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void scanCode(JSONObject param, final ICallback callback) {

        try {
            // Written into the page's own param object, which is then passed on to handlerQr.
            param.put("needResult", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QRCodeUtils.handlerQr(getActivity(), param, new QRCodeUtils.OnScanFinishListener() {
            @Override
            public void onScanFinished(String qrCode) {
                try {
                    JSONObject object = new JSONObject();
                    // Same value as QRCode under a different key: "abc" answers {"data":"abc"}.
                    object.put("data", qrCode);
                    callback.onSuccess(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
