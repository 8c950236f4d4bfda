/*
 * Bridges the page's "pay" call into a native payment flow and returns its result code. handle
 * stores the callback in a static field, registers the shared static receiver for PAY_ACTION
 * through LocalBroadcastUitl, then routes a bundle holding token and ct to WDBRoute.pay. When the
 * matching local broadcast arrives, the receiver answers the stored callback with {"resultCode":
 * n} and unregisters itself, so each registration serves one result. Both fields are static, so
 * they are shared by every PayModule instance.
 */
package com.jalnelix.android.wdb.webview.jsbridge.pay;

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

@Export
public class PayModule extends AbsPlugin {

    public static final String PAY_ACTION = "action_sdk_pay_result";

    public static final String RESULT_CODE = "resultCode";

    private static final long serialVersionUID = 3962416602527745545L;

    /**
     * One receiver instance for the class, so the unregister in invokJSCallback removes exactly
     * what registerPayReceiver added.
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
        List<String> list = new ArrayList<String>();
        list.add("pay");
        return list;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {

        // Stored and registered before routing, so a result that arrives quickly already has a
        // callback to answer; a second call before a result replaces the earlier callback.
        mCallback = callback;
        registerPayReceiver(getContext());
        // optString returns an empty string, not null, for a missing key, so the bundle always
        // carries both keys.
        String token = param.optString("token");
        String ct = param.optString("ct");
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        bundle.putString("ct", ct);
        WDBRoute.pay(getContext(), bundle);

    }

    private static void invokJSCallback(Context context, ICallback callback, JSONObject objects) {
        invokJSCallback(context, callback, true, null, objects);
    }

    private static void invokJSCallback(Context context, ICallback callback, boolean isSuccess,
            String message, JSONObject objects) {
        if (isSuccess) {
            callback.onSuccess(objects);
        } else {
            callback.onFail(message);
        }
        // Unregistering after each answer makes the listener one-shot; the next handle call
        // registers it again.
        LocalBroadcastUitl.unregisterReceiver(context, mReceiver);
    }

    private static void registerPayReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        // SinglePayModule listens on this same action string, so a broadcast reaches whichever of
        // the two receivers is registered at that time.
        filter.addAction(PAY_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastUitl.registerReceiver(context, mReceiver, filter);
    }

    private static class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PAY_ACTION.equals(action)) {
                // A broadcast without the extra reports 10000, e.g. data becomes
                // {"resultCode":10000}.
                int resultCode = intent.getIntExtra(RESULT_CODE, 10000);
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
