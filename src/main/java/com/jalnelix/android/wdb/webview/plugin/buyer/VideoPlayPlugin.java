/*
 * Plays a video in WebViewVideoPlayer for a page's videoPlay action and reports back when the
 * player returns. playVideo reads the url, title and options, stores the callback, and starts the
 * player for a result with request code 8000. onActivityResult, received through IActivityPlugin,
 * matches that code and answers the stored callback with the position or the error message. Only
 * one request is tracked, since a new call replaces the field.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnelix.android.wdb.webview.video.WebViewVideoPlayer;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.IActivityPlugin;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class VideoPlayPlugin extends AbsPlugin implements IActivityPlugin {

    private ICallback callback;

    public VideoPlayPlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<String>();
        list.add("videoPlay");
        return list;
    }

    @Override
    public void handle(String action, JSONObject params, ICallback callback) {
        if ("videoPlay".equals(action)) {
            playVideo(params, callback);
        }
    }

    private void playVideo(JSONObject params, ICallback callback) {
        final String url = params.optString("url", "");
        final String title = params.optString("title", "");
        // An empty or missing url fails at once, before the field is set, so an earlier pending
        // call keeps its callback.
        if (TextUtils.isEmpty(url)) {
            callback.onFail("url is empty");
            return;
        }
        // 倍速播放标记，默认值0
        final int speedPlay = params.optInt("speedPlay", 0);

        // 视频屏幕方向，默认值1
        final int screenOrientation = params.optInt("orientation", 1);

        // 初始播放位置 默认：0
        final long initPlayTime = params.optLong("position", 0);
        this.callback = callback;
        Intent intent = WebViewVideoPlayer.getStartIntent(getActivity(), Uri.parse(url), title, screenOrientation, speedPlay, initPlayTime);
        getActivity().startActivityForResult(intent, 8000);
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code or request code leaves the stored callback unanswered.
        if (resultCode == Activity.RESULT_OK && requestCode == 8000) {
            boolean playSuccess = data.getBooleanExtra("playSuccess", false);
            String errorMsg = data.getStringExtra("errorMsg");
            long currentPosition = data.getLongExtra("currentPosition", 0);
            // On success the page gets {"currentPosition": n}, with 0 if the extra is absent.
            // Otherwise onFail gets errorMsg, which is null when the extra was not set.
            if (playSuccess) {
                JSONObject params = new JSONObject();
                try {
                    params.put("currentPosition", currentPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(params);
            } else {
                callback.onFail(errorMsg);
            }
        }
    }
}
