/*
 * Passes a plugin's outcome to the caller's callback once. Every outcome method forwards and then
 * clears both the callback and the plugin, so later calls reach nothing. Within this class the
 * plugin is only read by getPlugin, which returns null after the first outcome.
 */
package com.qualator.lib.wdjsbridge.callback;

import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.interfaces.IExtCallback;

import org.json.JSONObject;

public class ActivityPluginCallback implements IExtCallback {

    private IActivityPlugin mPlugin;

    private ICallback mCallback;

    public ActivityPluginCallback(IActivityPlugin plugin, ICallback callback) {
        mPlugin = plugin;
        mCallback = callback;
    }

    public IActivityPlugin getPlugin() {
        return mPlugin;
    }

    public ICallback getCallback() {
        return mCallback;
    }

    @Override
    public void onSuccess(JSONObject result) {
        if (mCallback != null) {
            mCallback.onSuccess(result);
        }
        // Cleared even when the callback was already null, so at most one outcome is ever
        // delivered.
        mCallback = null;
        mPlugin = null;
    }

    @Override
    public void onFail(String errorMsg) {
        if (mCallback != null) {
            mCallback.onFail(errorMsg);
        }
        mCallback = null;
        mPlugin = null;
    }

    @Override
    public void onFail(JSONObject result, String errorMsg) {
        // Extended outcomes reach only a callback that implements IExtCallback. A plain ICallback
        // gets nothing, yet the references are still cleared.
        if (mCallback instanceof IExtCallback) {
            ((IExtCallback)mCallback).onFail(result, errorMsg);
        }
        mCallback = null;
        mPlugin = null;
    }

    @Override
    public void onNoReadWhiteAccess(JSONObject result, String message) {
        if (mCallback instanceof IExtCallback) {
            ((IExtCallback)mCallback).onNoReadWhiteAccess(result, message);
        }
        mCallback = null;
        mPlugin = null;
    }

    @Override
    public void onCancel() {
        if (mCallback != null) {
            mCallback.onCancel();
        }
        mCallback = null;
        mPlugin = null;
    }
}
