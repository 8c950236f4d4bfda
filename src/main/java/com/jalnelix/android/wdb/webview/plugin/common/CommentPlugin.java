/*
 * Opens the comment editor or the feed comment list through RouteUtils and passes the page's
 * activity result back to JavaScript. handle stores the latest callback in a field, and the route
 * starts a page with request code 6001 for the editor or 6002 for the list. onActivityResult later
 * turns the returned extra into a reply shaped as {"code", "result"} through sendResult. Only one
 * callback is kept, so a second call before the first page returns replaces the earlier callback,
 * and the earlier call gets no reply. The soft keyboard is hidden after each reply.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.jalnelix.android.wdb.route.RouteUtils;
import com.jalnelix.android.wdb.webview.plugin.ActivityAwarePlugin;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 打开评论页
 */
@JSBridgeInject
public class CommentPlugin extends ActivityAwarePlugin implements IActivityPlugin {

    /**
     * Set on every handle call and read by sendResult and openCommentList; it stays null until the
     * first call.
     */
    private ICallback callback;

    public CommentPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("invokeCommentForCallback");
        identifiers.add("invokeCommentListForCallback");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        this.callback = callback;
        if ("invokeCommentForCallback".equals(identifier)) {
            openCommentEditor(param);
        } else if ("invokeCommentListForCallback".equals(identifier)) {
            openCommentList(param);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        JSONObject result = new JSONObject();
        // Only the two request codes issued by this plugin are handled; other results are ignored.
        if (requestCode == 6001 || requestCode == 6002) {// 评论页、评论列表页
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    sendResult(-1, result);
                } else {
                    // A successful result carries a map under "arg_flutter_result", and its
                    // entries become the reply's "result" with code 0. For example, a returned map
                    // {"text":"hi"} gives {"code":0,"result":{"text":"hi"}}. Cancellation, a
                    // missing intent, a non-map extra or a conversion error all give code -1 with
                    // an empty result.
                    Serializable serializableResult = data.getSerializableExtra("arg_flutter_result");
                    if (serializableResult instanceof Map) {
                        try {
                            sendResult(0, toJsonObject((Map<String, String>) serializableResult));
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendResult(-1, result);
                        }
                    } else {
                        sendResult(-1, result);
                    }
                }
            } else {
                sendResult(-1, result);
            }
        }
    }


    private void openCommentEditor(JSONObject param) {
        String placeholder = param.optString("placeholder", "");

        // 3 is only the initial capacity; the map grows to hold every key copied from the
        // parameter.
        Map<String, String> args = new HashMap<>(3);

        try {
            // Every parameter key is passed to the editor route in its string form. If reading a
            // key throws, the loop stops and the keys copied so far are kept.
            Iterator<String> it = param.keys();
            String key;
            while (it.hasNext()) {
                key = it.next();
                args.put(key, param.get(key).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These three entries are written after the copy, so they override parameters of the same
        // name; placeholder becomes "" when the page sent none.
        args.put("placeholder", placeholder);
        args.put("transparent", "1");
        args.put("transitionType", "3");
        RouteUtils.route(getActivity(), RouteUtils.getRouteURL("dynamic/comment_send", args),
                6001);
    }

    private void openCommentList(JSONObject param) {
        String feedId = param.optString("feedId", "");
        String authorId = param.optString("authorId", "");
        String circleId = param.optString("circleId", "");

        // feedId is required: without it the call fails at once and no page opens, while circleId
        // and authorId may be empty.
        if (TextUtils.isEmpty(feedId)) {
            if (callback != null) {
                callback.onFail("feedId is empty");
            }
            return;
        }
        Map<String, String> args = new HashMap<>(5);
        args.put("circleId", circleId);
        args.put("feedId", feedId);
        args.put("authorId", authorId);
        args.put("transparent", "1");
        args.put("transitionType", "3");
        RouteUtils.route(getActivity(), RouteUtils.getRouteURL("dynamic/feed_comment_list", args),
                6002);
    }

    private void sendResult(int code, JSONObject result) {
        // With no stored callback the method returns before hiding the keyboard.
        if (callback == null) {
            return;
        }
        try {
            JSONObject finalResult = new JSONObject();
            finalResult.put("code", code);
            finalResult.put("result", result);
            if (this.callback != null) {
                this.callback.onSuccess(finalResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.callback != null) {
                this.callback.onFail("");
            }
        }

        // Runs after both the success reply and the failure reply.
        this.hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Reads InputMethodManager's private mService and mClient fields by reflection, then
            // invokes the service's hideSoftInput with the client, flag 0 and no ResultReceiver.
            // If mService is null nothing is hidden. If any reflective step throws, the public
            // hideSoftInputFromWindow is used with the activity's decor view token.
            Field mServiceField = imm.getClass().getDeclaredField("mService");
            mServiceField.setAccessible(true);
            Object mService = mServiceField.get(imm);


            Field mClientField = imm.getClass().getDeclaredField("mClient");
            mClientField.setAccessible(true);
            Object mClient = mClientField.get(imm);


            if (mService != null) {
                Method declaredMethod = mService.getClass().getDeclaredMethod("hideSoftInput",
                        Class.forName("com.android.internal.view.IInputMethodClient"), int.class, ResultReceiver.class);
                declaredMethod.setAccessible(true);
                declaredMethod.invoke(mService, mClient, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private JSONObject toJsonObject(Map<String, String> map) throws Exception {
        // A null or empty map gives an empty JSON object rather than null.
        if (map == null || map.size() == 0) {
            return new JSONObject();
        }
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;

    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

}
