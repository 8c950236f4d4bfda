/*
 * Serves QRCode and scanCode by opening the QR scanner route for a result and replying with the
 * scanned text. handle saves the callback and identifier. onActivityResult, which the host must
 * forward, then checks the request code, reads qr_code_result from the result intent, and answers
 * under key "result" for QRCode or "data" for scanCode. A cancelled scan, another request code, or
 * an empty result produces no reply.
 */
package com.jalnelix.android.wdb.webview.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalnelix.android.wdb.route.WDBRoute;
import com.jalnelix.android.wdb.webview.plugin.WDBasePlugin;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WDBQRCodePlugin extends WDBasePlugin implements IActivityPlugin {

    /**
     * Only the latest call is kept; a second call before a result arrives replaces the first,
     * whose page never gets a reply.
     */
    private ICallback mCallback;
    private String mIdentifier;
    /**
     * Passed to the scanner route and matched again in onActivityResult.
     */
    public static final int REQUEST_QR_CODE = 5001;

    public WDBQRCodePlugin(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("QRCode");
        identifiers.add("scanCode");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject params, ICallback callback) {
        // The callback stays set after a reply, so a later matching result would answer it again.
        mCallback = callback;
        mIdentifier = identifier;
        WDBRoute.qrCode(getContext(), REQUEST_QR_CODE);
    }

    private void QRCode(String result) {
        if (mCallback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("result", result);
                mCallback.onSuccess(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void scanCode(String result) {
        if (mCallback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("data", result);
                mCallback.onSuccess(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is checked first, so any result that is not OK returns early, whatever
        // the request.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode != REQUEST_QR_CODE) {
            return;
        }
        if (data != null) {
            String result = data.getStringExtra("qr_code_result");
            if (!TextUtils.isEmpty(result)) {
                // An identifier matching neither name leaves the result unanswered.
                if ("QRCode".equals(mIdentifier))
                    QRCode(result);
                else if ("scanCode".equals(mIdentifier))
                    scanCode(result);
            }
        }
    }
}
