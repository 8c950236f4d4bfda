/*
 * Handles three bridge calls on local notifications, each keyed by a business "identifier":
 * register, check and delete. Registering needs notifications enabled. It then runs checks in a
 * fixed order: list present, system able to register, identifier non-empty, no existing
 * registration, 1 to 10 items, and each item in the future with a title, content and link. The
 * first failure is reported as result 1 with an error_type code. On success the setting is saved,
 * the next push is computed and result 0 is sent. Only then is the data enriched and sent to
 * tracking. Check and delete read and remove the stored setting through LocalPushManager.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.wdb.business.common.util.BizNotificationUtil;
import com.jalnelix.android.wdb.business.tool.NotificationsUtils;
import com.jalnelix.android.wdb.push.local.LocalPushManager;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file：LocalPushPlugin.java
 * @desc：买家端本地PUSH插件
 */
@JSBridgeInject
public class LocalPushPlugin extends AbsPlugin {

    /**
     * Codes sent as "error_type" next to result 1. The page compares these numbers, so their
     * values must stay fixed.
     */
    private static final int ERROR_PUSH_SIZE_FAIL = 1;
    private static final int ERROR_PUSH_ID_INVALID = 2;
    private static final int ERROR_SCENE_ID_EXISTED = 3;
    private static final int ERROR_PARAMS_INVALID = 4;
    private static final int ERROR_PUSH_SYS_UNABLE = 7;

    public LocalPushPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("localPush");
        list.add("checkLocalPush");
        list.add("delLocalPush");
        return list;
    }

    @Override
    public void handle(String action, JSONObject jsonObject, ICallback callback) {
        // An action not listed here falls through with no callback at all.
        if ("localPush".equals(action)) {
            if (NotificationsUtils.isNotificationEnabled(getContext())) {
                try {
                    addLocalPush(getContext(), jsonObject, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Catches anything addLocalPush throws, such as a JSONException when a list
                    // entry is not an object, and reports it through onFail.
                    callback.onFail("JSBridge调用异常：" + e.getMessage());
                }
            } else {
                // Casts the plugin context to Activity. A context of another type makes this cast
                // throw out of handle before onFail is called.
                BizNotificationUtil.showTipDialog((Activity) getContext());
                callback.onFail("未开启通知栏");
            }

        } else if ("checkLocalPush".equals(action)) {
            queryLocalPush(jsonObject, callback);

        } else if ("delLocalPush".equals(action)) {
            deleteLocalPush(jsonObject, callback);
        }
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    /**
     * 添加本地push
     */
    private void addLocalPush(Context context, JSONObject jsonObject, ICallback callback) throws JSONException {
        // A missing list, or a "pushDOList" value that is not an array, fails through onFail
        // rather than as a result object, so the page gets no error_type.
        if (jsonObject == null || !jsonObject.has("pushDOList") || jsonObject.optJSONArray("pushDOList") == null) {
            callback.onFail("参数非法，未包含push 列表");
            return;
        }

        if (!LocalPushManager.enableLocalPush(context)) {
            sendPushResult(1, ERROR_PUSH_SYS_UNABLE, "无法注册通知", callback);
            return;
        }

        String identifier = jsonObject.optString("identifier");
        if (TextUtils.isEmpty(identifier)) {
            sendPushResult(1, ERROR_PUSH_ID_INVALID, "业务ID为空", callback);
            return;
        }

        // A true answer from checkAndHealthDetect for this identifier ends the call with code 3.
        // Nothing is saved.
        if (LocalPushManager.checkAndHealthDetect(context, identifier)) {
            sendPushResult(1, ERROR_SCENE_ID_EXISTED, "业务ID已有注册内容，无法继续注册新的通知", callback);
            return;
        }

        JSONArray pushDOList = jsonObject.optJSONArray("pushDOList");
        // Accepts 1 to 10 entries. For example, 0 or 11 entries give code 1.
        if (pushDOList.length() > 10 || pushDOList.length() < 1) {
            sendPushResult(1, ERROR_PUSH_SIZE_FAIL, "push列表长度非法", callback);
            return;
        }

        // Every entry is checked before anything is saved, so one bad entry leaves storage
        // untouched.
        for (int i = 0; i < pushDOList.length(); i++) {
            if (!isPushDataValid(pushDOList.getJSONObject(i))) {
                sendPushResult(1, ERROR_PARAMS_INVALID, "通知个体校验失败", callback);
                return;
            }
        }

        // The setting is saved before calculateNextPush runs, and success is sent before tracking.
        // Errors inside prepareLocalPushData therefore cannot change the answer the page gets.
        LocalPushManager.savePushSetting(identifier, jsonObject, context);
        LocalPushManager.calculateNextPush(context);
        sendSuccessResult(callback);
        prepareLocalPushData(jsonObject);
    }

    /**
     * 为每条通知补充description和route_data字段后上报埋点
     */
    private void prepareLocalPushData(JSONObject jsonObject) {
        // Changes the request object in place. It copies "content" to "description" and "link" to
        // "route_data" in each item, skipping empty values, then sends the whole object as the
        // "localpush_set" event.
        JSONArray pushDOList = jsonObject.optJSONArray("pushDOList");
        if (pushDOList == null || pushDOList.length() == 0) {
            return;
        }
        JSONObject pushItem;
        for (int i = 0; i < pushDOList.length(); i++) {
            try {
                pushItem = pushDOList.getJSONObject(i);
                if (pushItem == null) {
                    continue;
                }
                String description = pushItem.optString("content");
                String route_data = pushItem.optString("link");

                if (!TextUtils.isEmpty(description)) {
                    pushItem.put("description", description);
                }

                if (!TextUtils.isEmpty(route_data)) {
                    pushItem.put("route_data", route_data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        WDUT.trackClickEvent("localpush_set",jsonObject);
    }


    /**
     * 判断推送维度的有效性
     */
    private boolean isPushDataValid(JSONObject pushObj) {
        // A missing or non-numeric "timeStamp" gives 0, which is always in the past. The check is
        // a strict greater-than in milliseconds, so a time equal to now still passes.
        long targetTime = pushObj.optLong("timeStamp");
        if (System.currentTimeMillis() > targetTime) {
            return false;
        }

        String title = pushObj.optString("title");
        String content = pushObj.optString("content");
        String link = pushObj.optString("link");
        // The non-short-circuit | evaluates all three checks. An empty value in any one field
        // rejects the item.
        if (TextUtils.isEmpty(title) | TextUtils.isEmpty(content) | TextUtils.isEmpty(link)) {
            return false;
        }
        return true;
    }

    /**
     * Failures reach the page through onSuccess with result 1. onFail is used only when the JSON
     * cannot be built.
     */
    private void sendPushResult(int result, int errorType, String desc, ICallback callback) {
        JSONObject callBackOBj = new JSONObject();
        try {
            callBackOBj.put("result", result);
            callBackOBj.put("error_type", errorType);
            callBackOBj.put("desc", desc);
            callback.onSuccess(callBackOBj);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail("JSBridge调用异常：" + e.getMessage());
        }
    }

    private void sendSuccessResult(ICallback callback) {
        JSONObject callBackOBj = new JSONObject();
        try {
            callBackOBj.put("result", 0);
            callback.onSuccess(callBackOBj);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail("JSBridge调用异常：" + e.getMessage());
        }
    }

    /**
     * Result 1 without an error_type. queryLocalPush uses it for an empty identifier and for a
     * registration still pending.
     */
    private void sendDisabledResult(ICallback callback) {
        JSONObject callBackOBj = new JSONObject();
        try {
            callBackOBj.put("result", 1);
            callback.onSuccess(callBackOBj);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail("JSBridge调用异常：" + e.getMessage());
        }
    }

    /**
     * 查询本地push是否已经存在
     */
    private void queryLocalPush(JSONObject jsonObject, ICallback callback) {
        // Result 1 means either the identifier is empty or a stored list exists whose last item is
        // not marked "hasShow". Every other case answers 0: nothing stored, no list, last item
        // shown, or stored text that fails to parse.
        String identifier = jsonObject.optString("identifier");
        if (TextUtils.isEmpty(identifier)) {
            sendDisabledResult(callback);
            return;
        }

        String pushContent = LocalPushManager.getPushSetting(identifier, getContext());
        if (TextUtils.isEmpty(pushContent)) {
            sendSuccessResult(callback);
            return;
        }
        try {
            JSONObject contentObj = new JSONObject(pushContent);
            JSONArray pushArray = contentObj.optJSONArray("pushDOList");
            if (pushArray == null) {
                sendSuccessResult(callback);
                return;
            }
            boolean hasShowPre = false;
            // Each pass overwrites the flag, so only the last item's "hasShow" counts. An empty
            // array leaves it false, which leads to result 1.
            for (int i = 0; i < pushArray.length(); i++) {
                hasShowPre = pushArray.getJSONObject(i).optBoolean("hasShow");
            }

            //存在但是已经无效
            if (hasShowPre) {
                sendSuccessResult(callback);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            sendSuccessResult(callback);
            return;
        }

        sendDisabledResult(callback);
    }

    /**
     * 删除本地push记录
     */
    private void deleteLocalPush(JSONObject params, ICallback callback) {
        // An empty or missing identifier is still passed to deletePushSetting. The page always
        // gets result 0.
        String identifier = params.optString("identifier");
        LocalPushManager.deletePushSetting(identifier, getContext());
        sendSuccessResult(callback);
    }
}
