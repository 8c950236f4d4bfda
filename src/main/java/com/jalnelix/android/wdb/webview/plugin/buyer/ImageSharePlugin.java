/*
 * Exposes a "shareImage" bridge call that takes an image URL from the page, wraps it in a
 * one-poster share panel and opens the share panel through WDBShareManager. The callback of the
 * latest call is kept in a field. The share listener reads that field, reports one result with the
 * channel as "type", and then clears it, so any later listener event sends nothing.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.jalnelix.android.wdb.share.WDBShareManager;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.share.bean.panel.SharePosterPanelBean;
import com.jalnelix.android.wdb.share.bean.poster.SharePosterDefault;
import com.qualator.lib.wdjsbridge.annotation.JSBridgeInject;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@JSBridgeInject
public class ImageSharePlugin extends AbsPlugin {

    /**
     * Pending page callback. Each handle call overwrites it, so if two shares overlap, only the
     * later call can get a result.
     */
    private ICallback callback;

    /**
     * One shared listener instance is passed on every handle call. All three outcomes go through
     * sendShareResult, so they share its once-only rule.
     */
    private WDBShareManager.ShareResultListener shareListener = new WDBShareManager.ShareResultListener() {
        @Override
        public void onShareComplete(int channel, Map<String, Object> map) {
            // "0" means completed. Error and cancel both send "-1", so the page cannot tell them
            // apart; the channel is passed through as "type".
            sendShareResult("0", channel);
        }

        @Override
        public void onShareError(int channel, Map<String, Object> map, String s) {
            sendShareResult("-1", channel);
        }

        @Override
        public void onShareCancel(int channel, Map<String, Object> map) {
            sendShareResult("-1", channel);
        }
    };

    public ImageSharePlugin(Context context) {
        super(context);
    }

    @Override
    public List<String> identifiers() {
        List<String> list = new ArrayList<>();
        list.add("shareImage");
        return list;
    }

    @Override
    public void handle(String s, JSONObject params, ICallback callback) {
        // Stored before the panel opens, because the listener may fire at any later time and needs
        // this call's callback.
        this.callback = callback;
        String imageUrl = "";
        try {
            // A missing "imgUrl" key or null params throws here and is caught. The URL stays
            // empty, and the panel still opens with an empty image.
            imageUrl = params.get("imgUrl").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ShareDO shareDO = new ShareDO();
        SharePosterPanelBean.PosterPanel posterPanel;

        SharePosterPanelBean panelBean = new SharePosterPanelBean();

        // Nests the URL three levels deep: a default template holds the image, that template is
        // the only poster in postList, and that panel is the only entry in shareDO.panelList.
        posterPanel = new SharePosterPanelBean.PosterPanel();
        JSONArray posterArray = new JSONArray();
        // 海报默认模板
        SharePosterDefault.DefaultTemplateBean defaultTemplateBean = new SharePosterDefault.DefaultTemplateBean();
        defaultTemplateBean.img = imageUrl;
        SharePosterDefault sharePosterDefault = new SharePosterDefault();
        sharePosterDefault.content = defaultTemplateBean;
        sharePosterDefault.postType = 0;
        posterArray.add(sharePosterDefault);

        posterPanel.scene = "1_2_7";
        posterPanel.postList = posterArray;
        posterPanel.url = "";

        panelBean.content = posterPanel;
        panelBean.panelType = 2;

        JSONArray panelArray = new JSONArray();
        panelArray.add(panelBean);
        shareDO.panelList = panelArray;

        WDBShareManager.getInstance().jumpToSharePanel(getContext(), shareDO, shareListener);
    }

    private void sendShareResult(String result, int shareType) {
        // Nothing to answer when no call is pending or a result was already sent.
        if (callback == null) {
            return;
        }
        JSONObject callbackObj = new JSONObject();
        try {
            callbackObj.put("result", result);
            callbackObj.put("type", shareType);
            callback.onSuccess(callbackObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared even when building the JSON failed, so each handle call is answered at most
        // once.
        callback = null;
    }

    @Override
    public String module() {
        return "ImageShare";
    }
}
