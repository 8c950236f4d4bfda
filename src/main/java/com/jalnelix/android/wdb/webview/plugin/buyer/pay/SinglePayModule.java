/*
 * Handles UNISDKPayService under the module name service. handle keeps the callback in a static
 * field, registers the shared receiver for PAY_ACTION and passes the page's params string on to
 * WDBRoute.pay. The result broadcast carries a JSON string under RESULT_PARAMS, which the receiver
 * parses and returns through onSuccess, or reports through onFail with the parse error's message.
 * It then unregisters, so each registration serves one broadcast, and the static fields mean only
 * the latest caller is answered.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fenvolin.lib.utils.LocalBroadcastUitl;
import com.jalnelix.android.wdb.route.WDBRoute;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Deprecated
@Export
public class SinglePayModule extends AbsPlugin {

    private static final long serialVersionUID = -8933537993179480860L;
    /**
     * This is the same action PayPlugin listens for, so a result broadcast reaches every receiver
     * registered for it at that moment, PayPlugin's included.
     */
    public static final String PAY_ACTION = "action_sdk_pay_result";
    public static final String RESULT_PARAMS = "params";
    public static final String RESULT_CODE = "resultCode";
    private static ICallback mCallback;
    private static SinglePayResultReceiver mReceiver = new SinglePayResultReceiver();

    public SinglePayModule(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<String>();
        list.add("UNISDKPayService");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, ICallback callback) {
        mCallback = callback;
        registerPayReceiver(getContext());
        Bundle bundle = new Bundle();
        // Only the params string is forwarded, as "" when the page sent none.
        bundle.putString(RESULT_PARAMS,params.optString(RESULT_PARAMS));
        WDBRoute.pay(getContext(),bundle);
    }

    private static void invokJSCallback(Context context, ICallback callback, JSONObject data) {
        invokJSCallback(context, callback, true, null, data);
    }

    private static void invokJSCallback(Context context, ICallback callback, boolean success,
                                        String msg, JSONObject data) {
        if (success) {
            callback.onSuccess(data);
        } else {
            callback.onFail(msg);
        }
        LocalBroadcastUitl.unregisterReceiver(context, mReceiver);
    }

    private static void registerPayReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PAY_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastUitl.registerReceiver(context, mReceiver, filter);
    }

    @Override
    public String module() {
        return "service";
    }

    private static class SinglePayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PAY_ACTION.equals(intent.getAction())) {
                String params = intent.getStringExtra(RESULT_PARAMS);
                try {
                    // Text that does not parse as a JSON object makes the constructor throw. The
                    // page then gets onFail with that exception's message, and the receiver is
                    // unregistered on both paths.
                    invokJSCallback(context, mCallback, new JSONObject(params));
                } catch (Exception e) {
                    e.printStackTrace();
                    invokJSCallback(context, mCallback, false, e.getMessage(), null);
                }
            }
        }
    }

}
