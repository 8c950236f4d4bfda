/*
 * Opens the native share panel with one poster image supplied by a web page, then reports the
 * share outcome back to that page. handle saves the JS callback and builds the share request. The
 * outcome arrives later as platform_share_success or platform_share_fail messages on the app's
 * message bus, and onShareCallback turns each one into a reply.
 */
package com.jalnelix.android.wdb.webview.plugin.buyer;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.android.wdb.share.WDBShareManager;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.share.bean.panel.SharePosterPanelBean;
import com.jalnelix.android.wdb.share.bean.poster.SharePosterDefault;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Export
public class ImageShareModule extends AbsPlugin {

    /**
     * Holds the callback of the most recent shareImage call; a newer call replaces it. It is
     * cleared after one reply, so later share events do not answer the page again.
     */
    private ICallback mShareCallback;

    /**
     * Sent back as the type field of each reply; the constructor sets it to 0 and nothing here
     * assigns it again.
     */
    private int mShareType;

    public ImageShareModule(Context context) {
        super(context);
        try {
            mShareType = 0;
        } finally {
            // Registering on the message bus is what lets the @WDSubscribe methods below receive
            // share results for this instance.
            WDMessager.getInstance().register(this);
        }
    }

    @Override
    public String module() {
        return "ImageShare";
    }

    @Override
    public List<String> identifiers() {
        List<String> methodName = new ArrayList<>();
        methodName.add("shareImage");
        return methodName;
    }

    @Override
    public void handle(String action, JSONObject data, ICallback call) {

        mShareCallback = call;
        String imgUrl = "";
        try {
            // A missing imgUrl throws and is only logged, so the poster is still built with imgUrl
            // at its initial value.
            imgUrl = data.get("imgUrl").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShareDO shareDO = new ShareDO();
        JSONArray panelList = new JSONArray();

        SharePosterPanelBean panelBean = new SharePosterPanelBean();
        SharePosterPanelBean.PosterPanel postPanel = new SharePosterPanelBean.PosterPanel();
        JSONArray postList = new JSONArray();
        SharePosterDefault sharePosterDefault = new SharePosterDefault();
        SharePosterDefault.DefaultTemplateBean defaultTemplateBean = new SharePosterDefault.DefaultTemplateBean();
        defaultTemplateBean.img = imgUrl;

        sharePosterDefault.content = defaultTemplateBean;
        sharePosterDefault.postType = 0;
        postList.add(sharePosterDefault);
        postPanel.scene = "1_2_7";
        postPanel.postList = postList;
        postPanel.url = "";
        panelBean.content = postPanel;
        // The request holds one panel of type 2, which contains one default poster (postType 0)
        // carrying the image.
        panelBean.panelType = 2;
        panelList.add(panelBean);
        shareDO.panelList = panelList;
        WDBShareManager.jumpToSharePanel(getContext(), shareDO);
    }

    private void onShareCallback(String shareResult, int sharePlatform) {
        if (mShareCallback != null) {

            try {
                JSONObject object = new JSONObject();
                // Replies always go through onSuccess; the page tells the outcomes apart by
                // result, 0 for the success route and -1 for the fail route.
                object.put("result", shareResult);
                object.put("type", sharePlatform);
                mShareCallback.onSuccess(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mShareCallback = null;
        }
    }

    /**
     * 分享成功回调事件
     */
    @WDSubscribe(route = "platform_share_success")
    public void onShareEventSuccess() {
        onShareCallback("0", mShareType);
    }

    /**
     * 分享失败回调事件
     */
    @WDSubscribe(route = "platform_share_fail")
    public void onShareEventFailed() {
        onShareCallback("-1", mShareType);
    }

}
