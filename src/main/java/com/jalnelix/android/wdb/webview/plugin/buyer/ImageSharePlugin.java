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

/**
 * Opens the share panel with one poster built from imgUrl and reports the outcome to the caller of
 * the latest shareImage call.
 */
@JSBridgeInject
public class ImageSharePlugin extends AbsPlugin {

    /**
     * Only the latest call's callback is kept. A second shareImage before the first result
     * replaces it, and sendShareResult clears it so each result is delivered at most once.
     */
    private ICallback callback;

    private WDBShareManager.ShareResultListener shareListener = new WDBShareManager.ShareResultListener() {
        @Override
        public void onShareComplete(int i, Map<String, Object> map) {
            // "0" means completed. Error and cancel both send "-1", so the page cannot tell them
            // apart; the int is passed through as "type".
            sendShareResult("0", i);
        }

        @Override
        public void onShareError(int i, Map<String, Object> map, String s) {
            sendShareResult("-1", i);
        }

        @Override
        public void onShareCancel(int i, Map<String, Object> map) {
            sendShareResult("-1", i);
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
        this.callback = callback;
        String imageUrl = "";
        try {
            // JSONObject.get throws when imgUrl is absent. The exception is swallowed and the
            // poster is built with an empty image URL.
            imageUrl = params.get("imgUrl").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ShareDO shareDO = new ShareDO();
        SharePosterPanelBean.PosterPanel posterPanel;

        SharePosterPanelBean panelBean = new SharePosterPanelBean();

        posterPanel = new SharePosterPanelBean.PosterPanel();
        JSONArray posterArray = new JSONArray();
        // 海报默认模板
        SharePosterDefault.DefaultTemplateBean content3 = new SharePosterDefault.DefaultTemplateBean();
        content3.img = imageUrl;
        SharePosterDefault default3 = new SharePosterDefault();
        default3.content = content3;
        default3.postType = 0;
        posterArray.add(default3);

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

    /**
     * Does nothing once callback is null, so listener events after the first delivered result are
     * dropped.
     */
    private void sendShareResult(String result, int shareType) {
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
        callback = null;
    }

    @Override
    public String module() {
        return "ImageShare";
    }
}
