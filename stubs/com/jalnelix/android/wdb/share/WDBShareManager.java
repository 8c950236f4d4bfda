// Stand-in for the buyer app's share panel: lists the channels of the panels' "scene" values
// (e.g. "1_2_7"); the channel the user picks is reported as done, closing it as cancelled.
package com.jalnelix.android.wdb.share;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.wdb.share.bean.ShareDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDBShareManager {

    private static final WDBShareManager INSTANCE = new WDBShareManager();

    public interface ShareResultListener {
        void onShareComplete(int channel, Map<String, Object> map);

        void onShareError(int channel, Map<String, Object> map, String message);

        void onShareCancel(int channel, Map<String, Object> map);
    }

    public static WDBShareManager getInstance() {
        return INSTANCE;
    }

    public static void jumpToSharePanel(Context context, ShareDO shareDO) {
        INSTANCE.jumpToSharePanel(context, shareDO, null);
    }

    public void jumpToSharePanel(Context context, ShareDO shareDO, final ShareResultListener listener) {
        final List<Integer> channels = new ArrayList<>();
        for (Object panel : shareDO.panelList == null ? new ArrayList<>() : shareDO.panelList) {
            JSONObject content = ((JSONObject) JSON.toJSON(panel)).getJSONObject("content");
            String scene = content == null ? null : content.getString("scene");
            for (String channel : scene == null ? new String[0] : scene.split("_")) {
                channels.add(Integer.parseInt(channel.trim()));
            }
        }
        String[] names = new String[channels.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "channel " + channels.get(i);
        }
        final Map<String, Object> result = new HashMap<>();
        new AlertDialog.Builder(context)
                .setItems(names, (d, which) -> {
                    if (listener != null) {
                        listener.onShareComplete(channels.get(which), result);
                    }
                })
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onShareCancel(0, result);
                    }
                }).show();
    }
}
