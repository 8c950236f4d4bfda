/*
 * Sits between a bridge call and its caller's callback, recording a trace event for each outcome
 * before passing it on. Each outcome maps to a code (0 success, -1 failure, -2 cancel, -3 no
 * access). trace packs that code and a message into an _errMsg object and tags the event as an H5
 * or plugin callback by isCallH5. Unlike ActivityPluginCallback, it keeps its references, so it
 * can forward more than once.
 */
package com.qualator.lib.wdjsbridge.callback;

import android.text.TextUtils;

import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;
import com.qualator.lib.wdjsbridge.model.ParamData;
import com.qualator.lib.wdjsbridge.trace.ITrace;
import com.qualator.lib.wdjsbridge.trace.TraceUtil;

import org.json.JSONObject;

public class CallbackWrapper implements IExtCallback {

    private ParamData mParamData;

    private ICallback mCallback;

    private ITrace mTrace;

    private boolean isCallH5;

    public CallbackWrapper(ParamData paramData, ICallback callback, ITrace trace, boolean isCallH5) {
        mParamData = paramData;
        mCallback = callback;
        mTrace = trace;
        this.isCallH5 = isCallH5;
    }

    public ICallback getCallback() {
        return mCallback;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A null result becomes an empty object. trace then adds _errMsg to this same object, so
        // the callback receives it with that key.
        if (result == null) {
            result = new JSONObject();
        }
        trace(0, result, null);
        if (mCallback != null) {
            mCallback.onSuccess(result);
        }
    }

    @Override
    public void onFail(String errorMsg) {
        // The trace uses "fail" when the message is null or empty, while the callback gets
        // "failed" only for null; an empty message passes through as is.
        trace(-1, null, errorMsg);
        if (mCallback != null) {
            if (errorMsg == null) {
                errorMsg = "failed";
            }
            mCallback.onFail(errorMsg);
        }
    }

    @Override
    public void onFail(JSONObject result, String errorMsg) {
        trace(-1, result, errorMsg);
        // Forwarded only when the wrapped callback implements IExtCallback; otherwise only the
        // trace records the failure.
        if (mCallback instanceof IExtCallback) {
            if (errorMsg == null) {
                errorMsg = "failed";
            }
            ((IExtCallback)mCallback).onFail(result, errorMsg);
        }
    }

    @Override
    public void onCancel() {
        trace(-2, null, null);
        if (mCallback != null) {
            mCallback.onCancel();
        }
    }

    @Override
    public void onNoReadWhiteAccess(JSONObject result, String message) {
        // Mirrors onFail: the trace falls back to ":onNoPhotoAccess" for a null or empty message,
        // and an IExtCallback gets "onNoPhotoAccess" only for null.
        trace(-3, result, message);
        if (mCallback instanceof IExtCallback) {
            if (message == null) {
                message = "onNoPhotoAccess";
            }
            ((IExtCallback)mCallback).onNoReadWhiteAccess(result, message);
        }
    }

    /**
     * Picks a fallback message per code when errorMsg is null or empty. For example, trace(-2,
     * null, null) records code -2 with message ":cancel".
     */
    private void trace(int errorCode, JSONObject response, String errorMsg) {
        String message = "";

        switch (errorCode) {
            case 0:
                message = TextUtils.isEmpty(errorMsg) ? "ok" : errorMsg;
                break;
            case -1:
                message = TextUtils.isEmpty(errorMsg) ? "fail" : errorMsg;
                break;
            case -2:
                message = TextUtils.isEmpty(errorMsg) ? ":cancel" : errorMsg;
                break;
            case -3:
                message = TextUtils.isEmpty(errorMsg) ? ":onNoPhotoAccess" : errorMsg;
                break;
            default:
                errorCode = -1;
                message = TextUtils.isEmpty(errorMsg) ? "fail" : errorMsg;
                break;
        }
        // Any exception while building or sending the trace is swallowed, so the forwarding call
        // after trace still runs.
        try {
            JSONObject errMsgInfo = new JSONObject();
            errMsgInfo.put("code", errorCode);
            errMsgInfo.put("message", message);

            // When a response is given, _errMsg is put into that same object, which changes the
            // caller's JSON.
            JSONObject resultObj = response;
            if(resultObj==null){
                resultObj = new JSONObject();
            }
            resultObj.put("_errMsg", errMsgInfo);

            // The event name tells H5 callbacks from plugin callbacks. Both carry the request's
            // ParamData text and the result with _errMsg.
            if (isCallH5) {
                TraceUtil.trace(mTrace, "jsbridge_native_h5_callback",
                        mParamData.toString(), resultObj.toString());
            } else {
                TraceUtil.trace(mTrace, "jsbridge_native_plugin_callback",
                        mParamData.toString(), resultObj.toString());
            }
        } catch (Exception e) {
        }
    }
}
