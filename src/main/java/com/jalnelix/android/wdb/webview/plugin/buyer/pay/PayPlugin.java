/*
 * Starts a payment for the page's pay action and replies when the pay flow sends its result as a
 * local broadcast. handle saves the callback in a static field, registers the shared receiver for
 * action_sdk_pay_result, and routes token and ct to WDBRoute.pay. When the broadcast arrives, the
 * receiver wraps resultCode in JSON, answers through onSuccess and unregisters. Because the
 * callback and receiver are static, all instances share them, and a second payment before the
 * first result replaces the earlier callback.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fenvolin.lib.utils.LocalBroadcastUitl;
import com.jalnelix.android.wdb.route.WDBRoute;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 支付插件入口
 */
@JSBridgeInject
public class PayPlugin extends AbsPlugin {

    private static ICallback callback;
    /**
     * One receiver object serves the whole class, so register and unregister always refer to the
     * same instance across calls.
     */
    private static PayResultReceiver receiver = new PayResultReceiver();

    public PayPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("pay");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, ICallback callback) {
        PayPlugin.callback = callback;
        registerReceiver(getContext());

        // optString gives "" for a missing token or ct, so the route always receives both keys.
        String token = params.optString("token");
        String ct = params.optString("ct");
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putString("ct", ct);
        WDBRoute.pay(getContext(), bundle);

    }

    @Override
    public String module() {
        return "PayModule";
    }

    private static void notifyPaySuccess(Context context, ICallback callback, JSONObject data) {
        notifyPayResult(context, callback, true, null, data);
    }

    private static void notifyPayResult(Context context, ICallback callback,
                                                 boolean success, String msg,JSONObject data) {
        if (success) {
            callback.onSuccess(data);
        } else {
            callback.onFail(msg);
        }
        // After unregistering, later broadcasts are not heard until handle registers the receiver
        // again.
        LocalBroadcastUitl.unregisterReceiver(context, receiver);
    }

    private static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_sdk_pay_result");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastUitl.registerReceiver(context, receiver, filter);
    }

    private static class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_sdk_pay_result".equals(intent.getAction())) {
                // A broadcast without resultCode is reported as 10000. Success here only means
                // that a result arrived; the page must read the code itself.
                int resultCode = intent.getIntExtra("resultCode", 10000);
                try {
                    JSONObject params = new JSONObject();
                    params.put("resultCode", resultCode);
                    PayPlugin.notifyPaySuccess(context, PayPlugin.callback, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
