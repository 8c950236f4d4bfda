/*
 * Starts a native payment from a web page and returns its result to the page. handle stores the JS
 * callback in a static field, registers one shared local broadcast receiver, and routes to the
 * payment flow with the token and ct values. When an action_sdk_pay_result broadcast arrives, the
 * receiver wraps its result code in JSON, answers the stored callback and unregisters itself.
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

/**
 * 买家拉起支付的jsbridge plugin
 *
 */
@Export
public class PayModule extends AbsPlugin {
    private static final long serialVersionUID = 3962416602527745545L;
    public static final String PAY_ACTION = "action_sdk_pay_result";
    public static final String RESULT_CODE = "resultCode";

    private static final int PAY_RESULT_SUCCESS = 10000;
    /**
     * Every PayModule instance shares one receiver and one callback, so a second pay call made
     * before a result arrives overwrites the first call's callback.
     */
    private static PayResultReceiver mReceiver = new PayResultReceiver();
    private static ICallback mCallback;

    public PayModule(Context context) {
        super(context);
    }

    @Override
    public String module() {
        return "PayModule";
    }

    @Override
    public List<String> identifiers() {
        List<String> methodName = new ArrayList<String>();
        methodName.add("pay");
        return methodName;
    }

    @Override
    public void handle(final String action, final JSONObject data, final ICallback callback) {
        mCallback = callback;
        registerPayReceiver(getContext());
        // Missing token or ct keys come back from optString as empty strings and do not stop the
        // payment route from being started.
        String token = data.optString("token");
        String ct = data.optString("ct");

        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putString("ct", ct);

        WDBRoute.pay(getContext(), bundle);
    }

    /**
     * Shortcut for the success path: the receiver uses it for every broadcast, so every result
     * code is delivered through onSuccess.
     */
    private static void invokJSCallback(Context context, ICallback callback, JSONObject result) {
        invokJSCallback(context, callback, true, null, result);
    }

    /**
     * @param isSuccess 是否支付成功
     * @param error     支付错误信息
     * @param result    支付结果信息
     */
    private static void invokJSCallback(Context context, ICallback callback, boolean isSuccess, String error, JSONObject result) {
        if (isSuccess) {
            callback.onSuccess(result);
        } else {
            callback.onFail(error);
        }
        // Unregistering after each reply ties the receiver's lifetime to one payment; the next
        // handle call registers it again.
        LocalBroadcastUitl.unregisterReceiver(context, mReceiver);
    }

    private static void registerPayReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PAY_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastUitl.registerReceiver(context, mReceiver, intentFilter);
    }

    static private class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PAY_ACTION.equals(intent.getAction())) {
                // If the broadcast carries no resultCode extra, the default makes it report 10000,
                // the same value as PAY_RESULT_SUCCESS. Any code that is present is passed through
                // unchanged in the reply.
                final int resultCode = intent.getIntExtra(RESULT_CODE, PAY_RESULT_SUCCESS);
                try {
                    JSONObject data = new JSONObject();
                    data.put(RESULT_CODE, resultCode);
                    invokJSCallback(context, mCallback, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
