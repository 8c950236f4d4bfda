/*
 * Starts a share from a JSON parameter object and reports the outcome to a FinishListener kept in
 * a static field. share first finds an Activity, replacing a BaseApplication context with its top
 * activity. It then either opens the share panel from a "newShare" JSON payload, or checks the
 * legacy title/content/cmd/url fields and navigates to an old-style share route that carries the
 * whole JSON. Panel results come back through mShareResultListener, and old-route results through
 * the static sCallbackListener registered on ShareJump. Because the listener is static, a new
 * share call replaces the listener of an earlier share that is still running.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.fenvolin.compat.BaseApplication;
import com.fenvolin.nav.Nav;
import com.tencent.tauth.UiError;
import com.jalnelix.android.wdb.share.ShareJump;
import com.jalnelix.android.wdb.share.WDBShareManager;
import com.jalnelix.android.wdb.share.bean.ShareDO;
import com.jalnelix.android.wdb.share.interfaces.OnShareCallbackListener;
import com.qualator.framework.annotation.Export;

import java.util.Map;

import org.json.JSONObject;

/**
 * 类描述：分享
 *
 */
@Export
public class ShareUtils {

    /**
     * The type is 3, 4 or 5 for legacy QQ, QZone and Weibo results, or the channel number passed
     * on from the share manager. A cancel arrives as onError with an empty message.
     */
    public interface FinishListener {
        void onComplete(int type);

        void onError(int type, String msg);

        /**
         * 校验错误
         * @param msg
         */
        void onValidationError(String msg);
    }

    public static final int DEF_TYPE = 0;
    /**
     * title, content, link and imgUrl are overwritten by isParamError on every legacy share call.
     */
    public int type = DEF_TYPE;
    public String title;
    public String content_ext;
    public String content;
    public String link;
    public String imgUrl;
    public static FinishListener mFinishListener;
    /**
     * volatile together with the double check in getInstance means a thread never sees a
     * half-built instance.
     */
    public static volatile ShareUtils mInstance;

    public static ShareUtils getInstance() {
        if (mInstance == null) {
            synchronized (ShareUtils.class) {
                if (mInstance == null) {
                    mInstance = new ShareUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * If no Activity can be found, the method returns at once without storing the listener or
     * calling it.
     */
    public void share(final Context context, final JSONObject jsonParas, FinishListener finishListener) {
        Context tempContext = context;
        if (tempContext instanceof Application) {
            if (tempContext instanceof BaseApplication) {
                tempContext = ((BaseApplication) tempContext).getTopicActivity();
            }
        }
        if (!(tempContext instanceof Activity)) {
            return;
        }
        // The listener is stored before either branch, so results from both the panel and the
        // legacy route reach it.
        mFinishListener = finishListener;
        final String newShare = jsonParas.optString("newShare", "");
        if (!TextUtils.isEmpty(newShare)) {
            // If newShare parses to null, the code falls through to the legacy validation below.
            ShareDO shareDO = JSON.parseObject(newShare, ShareDO.class);
            if (shareDO != null) {
                WDBShareManager.getInstance().jumpToSharePanel(tempContext, shareDO, mShareResultListener);
                return;
            }
        }
        // Fails if any of the four fields is empty. For example,
        // {"title":"t","content":"c","cmd":"x"} has no "url", so onValidationError("DATA_ERROR")
        // is called and nothing opens.
        if (isParamError(jsonParas)) {
            mFinishListener.onValidationError("DATA_ERROR");
            return;
        }
        // Registered before navigating, so the old share route reports its results through
        // sCallbackListener.
        ShareJump.setOnShareCallbackListener(sCallbackListener);
        Bundle bundle = new Bundle();
        final String values = jsonParas.toString();
        // The old route receives the complete original JSON as one string, not just the four
        // checked fields.
        bundle.putString("params", values);
        Nav.from(tempContext).withExtras(bundle).toUri("weidianbuyer://wdb/share_old_invoke");
    }

    private boolean isParamError(JSONObject jsonParas) {
        // link comes from the "cmd" key and imgUrl from the "url" key. optString returns an empty
        // string for a missing key, so a missing key fails the check.
        title = jsonParas.optString("title");
        content = jsonParas.optString("content");
        link = jsonParas.optString("cmd");
        imgUrl = jsonParas.optString("url");
        return paramsError(title, content, link, imgUrl);
    }

    private boolean paramsError(String title, String content, String link, String imageUrl) {
        return TextUtils.isEmpty(link) || TextUtils.isEmpty(title)
                || TextUtils.isEmpty(content) || TextUtils.isEmpty(imageUrl);
    }

    // share types: 3 = QQ, 4 = QZone, 5 = Weibo
    public static OnShareCallbackListener sCallbackListener = new OnShareCallbackListener() {

        @Override
        public void onIUiListenerCompleteQQ(Object o) {
            if (mFinishListener != null) {
                mFinishListener.onComplete(3);
            }

        }

        @Override
        public void onIUiListenerErrorQQ(UiError uiError) {
            if (mFinishListener != null) {
                mFinishListener.onError(3, uiError.errorMessage);
            }
        }

        // A QQ cancel is reported as onError with type 3 and an empty message, the same shape used
        // for the other cancels.
        @Override
        public void onIUiListenerCancelQQ() {
            if (mFinishListener != null) {
                mFinishListener.onError(3, "");
            }

        }

        @Override
        public void onIUiListenerCompleteQQZone(Object o) {
            if (mFinishListener != null) {
                mFinishListener.onComplete(4);
            }
        }

        @Override
        public void onIUiListenerErrorQQZone(UiError uiError) {
            if (mFinishListener != null) {
                mFinishListener.onError(4, uiError.errorMessage);
            }
        }

        @Override
        public void onIUiListenerCancelQQZone() {
            if (mFinishListener != null) {
                mFinishListener.onError(4, "");
            }
        }

        @Override
        public void onIUiListenerCompleteWeiBo() {
            if (mFinishListener != null) {
                mFinishListener.onComplete(5);
            }
        }

        // The Weibo error callback has no error details, so the message is always empty.
        @Override
        public void onIUiListenerErrorWeiBo() {
            if (mFinishListener != null) {
                mFinishListener.onError(5, "");
            }
        }

        @Override
        public void onIUiListenerCancelWeiBo() {
            if (mFinishListener != null) {
                mFinishListener.onError(5, "");
            }
        }
    };

    /**
     * An instance field, but it forwards to the static mFinishListener. The channel is passed on
     * unchanged, and the map is ignored.
     */
    private WDBShareManager.ShareResultListener mShareResultListener = new WDBShareManager.ShareResultListener() {

        @Override
        public void onShareComplete(int channel, Map<String, Object> map) {
            if(mFinishListener != null){
                mFinishListener.onComplete(channel);
            }
        }

        @Override
        public void onShareError(int channel, Map<String, Object> map, String message) {
            if(mFinishListener != null){
                mFinishListener.onError(channel, message);
            }
        }

        @Override
        public void onShareCancel(int channel, Map<String, Object> map) {
            if(mFinishListener != null){
                mFinishListener.onError(channel,"");
            }
        }
    };
}
