/*
 * Bridges the page's UNISDKPayService call under module "service" into WDBRoute.pay, passing the
 * page's "params" string through as is. handle keeps the callback in a static field and registers
 * the static receiver before routing. The receiver answers once per registration with the JSON
 * object parsed from the broadcast's "params" extra, then unregisters. The static fields are
 * shared by all instances, so the latest handle call decides which callback gets answered.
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
public class SinglePayModule extends AbsPlugin {

	public static final String PAY_ACTION = "action_sdk_pay_result";

	public static final String RESULT_PARAMS = "params";

	public static final String RESULT_CODE = "resultCode";

	private static final long serialVersionUID = -8933537993179480860L;

	private static SinglePayModule.PayResultReceiver mReceiver = new PayResultReceiver();

	private static ICallback mCallback;

	public SinglePayModule(Context context) {
		super(context);
	}

	@Override
	public String module() {
		return "service";
	}

	@Override
	public List<String> identifiers() {
		List<String> list = new ArrayList<String>();
		list.add("UNISDKPayService");
		return list;
	}

	@Override
	public void handle(String identifier, JSONObject param, ICallback callback) {

		mCallback = callback;
		registerPayReceiver(getContext());
		Bundle bundle = new Bundle();

		// The value is copied as a string; optString turns a missing key into an empty string.
		bundle.putString("params", param.optString("params"));
		WDBRoute.pay(getContext(), bundle);

	}

	private static void invokJSCallback(Context context, ICallback callback, JSONObject objects) {
		invokJSCallback(context, callback, true, null, objects);
	}

	private static void invokJSCallback(Context context, ICallback callback, boolean isSuccess, String message,
			JSONObject objects) {
		if (isSuccess) {
			callback.onSuccess(objects);
		} else {
			callback.onFail(message);
		}
		// Runs after both success and failure, so every answered call also removes the receiver
		// registration.
		LocalBroadcastUitl.unregisterReceiver(context, mReceiver);
	}

	private static void registerPayReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PAY_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastUitl.registerReceiver(context, mReceiver, filter);
	}

	private static class PayResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PAY_ACTION.equals(action)) {
				// The extra is returned to the page as the parsed object itself, e.g. an extra of
				// {"status":1} reaches the page as that same object.
				String paramString = intent.getStringExtra(RESULT_PARAMS);
				try {
					// A missing or non-JSON "params" extra throws inside the try; the page is then
					// answered with the failure and the receiver unregistered.
					invokJSCallback(context, mCallback, new JSONObject(paramString));
				} catch (Exception e) {
					e.printStackTrace();
					invokJSCallback(context, mCallback, false, e.getMessage(), null);
				}
			}

		}

	}

}
