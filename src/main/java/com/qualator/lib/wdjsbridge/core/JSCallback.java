/*
 * Delivers a plugin's result back to the H5 page that made the request. Each public callback
 * method maps to a status code (0 ok, -1 fail, -2 cancel, -3 no_read_white_access) and funnels
 * into call. call builds a JSON reply holding the plugin's param with an _errMsg entry plus the
 * request's bridgeParam, then loads it as a javascript: URL through the ILoader. The reply goes to
 * the callback function the request named, or to KDJSBridge2.onComplete if it named none.
 */
package com.qualator.lib.wdjsbridge.core;

import android.text.TextUtils;
import android.util.Log;

import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.interfaces.ILoader;
import com.qualator.lib.wdjsbridge.model.ParamData;
import com.qualator.lib.wdjsbridge.trace.ITrace;
import com.qualator.lib.wdjsbridge.trace.TraceUtil;

import org.json.JSONObject;

/**
 * JSCallback
 */

public class JSCallback implements IExtCallback {

	private static final String DEFAULT_CALLBACK_FUNC = "KDJSBridge2.onComplete";

	private static final int OK = 0;
	private static final int FAIL = -1;
	private static final int CANCEL = -2;
	private static final int NO_READ_WHITE_ACCESS = -3;

	private ParamData mParamData;
	private ILoader mLoader;
	private ITrace mTrace;

	JSCallback(ParamData paramData, ILoader loader, ITrace trace) {
		this.mParamData = paramData;
		this.mLoader = loader;
		this.mTrace = trace;
	}

	@Override
	public void onSuccess(JSONObject param) {
		call(OK, param, null);
	}

	@Override
	public void onFail(String errMsg) {
		call(FAIL, null, errMsg);
	}

	@Override
	public void onFail(JSONObject param, String errMsg) {
		call(FAIL, param, errMsg);
	}

	@Override
	public void onCancel() {
		call(CANCEL, null, null);
	}

	@Override
	public void onNoReadWhiteAccess(JSONObject param, String errMsg) {
		call(NO_READ_WHITE_ACCESS, param, errMsg);
	}

	private void call(int errCode, JSONObject param, String errMsg) {
		// A reply needs the module, identifier and callback id of the original request; without
		// them the result is dropped with only a log line.
		if (null == mParamData || TextUtils.isEmpty(mParamData.module) || TextUtils.isEmpty(mParamData.identifier)) {
			Log.w(JSBridge.TAG, "module or identifier is null!");
			return;
		}
		if (null == mParamData.bridgeParam || TextUtils.isEmpty(mParamData.bridgeParam.callbackID)) {
			Log.w(JSBridge.TAG, "callbackID not exists!");
			return;
		}
		switch (errCode) {
			case OK:
				// An empty message gets a default for its code; for example, onCancel yields
				// {"code":-2,"message":":cancel"} in _errMsg. Any unknown code is forced to -1
				// with the message fail.
				errMsg = TextUtils.isEmpty(errMsg) ? "ok" : errMsg;
				break;
			case FAIL:
				errMsg = TextUtils.isEmpty(errMsg) ? "fail" : errMsg;
				break;
			case CANCEL:
				errMsg = TextUtils.isEmpty(errMsg) ? ":cancel" : errMsg;
				break;
			case NO_READ_WHITE_ACCESS:
				errMsg = TextUtils.isEmpty(errMsg) ? "no_read_white_access" : errMsg;
				break;
			default:
				errCode = FAIL;
				errMsg = TextUtils.isEmpty(errMsg) ? "fail" : errMsg;
				break;
		}
		JSONObject data = new JSONObject();
		try {
			// 框架约定 处理结果写入到_errMsg
			JSONObject errMsgJson = new JSONObject();
			errMsgJson.put("code", errCode);
			errMsgJson.put("message", errMsg);
			// param is changed in place by adding _errMsg, so the plugin's own object gains that
			// key.
			if(param==null){
				param=new JSONObject();
			}
			param.put("_errMsg", errMsgJson);
			data.put("param", param);
			data.put("bridgeParam", mParamData.bridgeParam.toJson());
		} catch (Exception e) {
			Log.e(JSBridge.TAG, "result call exception", e);
		}
		TraceUtil.trace(mTrace, "jsbridge_h5_native_callback", mParamData.toString(), data.toString());
		String callback = TextUtils.isEmpty(mParamData.callback) ? DEFAULT_CALLBACK_FUNC : mParamData.callback;
		String js = String.format("javascript:%s(%s);", callback, data.toString());
		if (null != mLoader) {
			mLoader.loadUrl(js);
		}
	}

}
