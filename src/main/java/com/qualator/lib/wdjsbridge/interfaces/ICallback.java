/*
 * The three outcomes a plugin reports; onFail may receive a null message.
 */
package com.qualator.lib.wdjsbridge.interfaces;

import org.json.JSONObject;

/*
 * 插件处理结果回调
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail(String errMsg);

    void onCancel();
}
