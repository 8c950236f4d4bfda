/*
 * Lets web pages control their hosting screen: going back in web history, closing the page,
 * setting the title and opening another page through Nav. handle sends each identifier to one
 * private method. Every close goes through finishActivity. It finishes the plugin's context when
 * that is an Activity, and otherwise the activity given by the application. The web loader and JS
 * bridge come from the constructor and may be null, in which case the calls that depend on them
 * skip their work.
 */
package com.jalnelix.android.wdb.webview.plugin.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;

import com.fenvolin.Globals;
import com.fenvolin.compat.BaseApplication;
import com.fenvolin.nav.Nav;
import com.jalnelix.android.wdb.webview.WDBJSBridge;
import com.jalnelix.android.wdb.webview.interfaces.IWebLoader;
import com.jalnelix.android.wdb.webview.util.CommonUtils;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;
import com.qualator.lib.wdjsbridge.plugin.AbsPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能描述: 网页操作扩展
 */
public class WebPagePlugin extends AbsPlugin {

    /**
     * Nullable per the constructor; goBack sends no callback at all when it is null.
     */
    private IWebLoader mWebLoader;
    private WDBJSBridge mWDBJSBridge;

    public WebPagePlugin(Context context, @Nullable IWebLoader webLoader, WDBJSBridge jsBridge) {
        super(context);
        this.mWebLoader = webLoader;
        this.mWDBJSBridge = jsBridge;
    }

    @Override
    public String module() {
        return "WDJSBridge";
    }

    @Override
    public List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        identifiers.add("goBack");
        identifiers.add("popWebView");
        identifiers.add("setPageTitle");
        identifiers.add("webPageBack");
        identifiers.add("popOpenPage");
        return identifiers;
    }

    @Override
    public void handle(String identifier, JSONObject param, ICallback callback) {
        if ("goBack".equals(identifier)) {
            goBack(param, callback);
        } else if ("popWebView".equals(identifier)) {
            popWebView(param, callback);
        } else if ("setPageTitle".equals(identifier)) {
            setPageTitle(param, callback);
        } else if ("webPageBack".equals(identifier)) {
            webPageBack(param, callback);
        } else if ("popOpenPage".equals(identifier)) {
            popOpenPage(param, callback);
        }
    }

    /**
     * Prefers web history: when the loader can go back it does, otherwise the whole page is
     * closed. Only a failed close reports onFail, with the matching message.
     */
    private void goBack(JSONObject param, ICallback callback) {
        JSONObject object = new JSONObject();
        boolean isOperateSuccess;
        String message;
        if (mWebLoader != null) {
            if (mWebLoader.canGoBack()) {
                mWebLoader.goBack();
                message = "success";
                isOperateSuccess = true;
            } else {
                //关闭web页，回退至前一个页面。
                if (finishActivity(getContext())) {
                    message = "Cannot go back,just finish the page";
                    isOperateSuccess = true;
                } else {
                    message = "Cannot go back,and not support finish page";
                    isOperateSuccess = false;
                }
            }

            if (isOperateSuccess) {
                callback.onSuccess(object);
            } else {
                callback.onFail(message);
            }
        }
    }

    private void popWebView(JSONObject param, ICallback callback) {
        JSONObject object = new JSONObject();
        boolean isOperateSuccess;
        String message;
        //关闭当前web页,回退至前一个界面。
        if (finishActivity(getContext())) {
            message = "success";
            isOperateSuccess = true;
        } else {
            message = "Not support";
            isOperateSuccess = false;
        }

        if (isOperateSuccess) {
            callback.onSuccess(object);
        } else {
            callback.onFail(message);
        }
    }

    private void setPageTitle(JSONObject param, ICallback callback) {
        JSONObject object = new JSONObject();
        String message = "title is null or param invalid!";
        boolean isSet = false;
        try {
            // The title is handled by the bridge's title change listener, which gets the raw
            // parameters and returns whether it applied them. A missing bridge or listener leaves
            // isSet false.
            if (mWDBJSBridge != null && mWDBJSBridge.getTitleChangeListener() != null) {
                isSet = mWDBJSBridge.getTitleChangeListener().onTitleChange(param);
                if (isSet) message = "";
            }
            // On success the page receives {"result": true}; on failure only the message string is
            // sent.
            object.putOpt("result", isSet);
            if (isSet) {
                callback.onSuccess(object);
            } else {
                callback.onFail(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void webPageBack(JSONObject param, ICallback callback) {
        //客户端不做处理。
    }

    /**
     * 打开指定格式页面
     *
     * @param param    网页端传的参数
     * @param callback 回调
     */
    private void popOpenPage(JSONObject param, ICallback callback) {
        try {
            String page = param.optString("page");
            JSONObject params = param.optJSONObject("params");
            Bundle bundle = CommonUtils.parseJSONObjToBundle(params);
            // page is the navigation target. params, if present, is turned into a Bundle of
            // extras, and the boolean from toUri decides whether the current page closes.
            boolean isUriEnable = Nav.from(getContext()).withExtras(bundle).toUri(page);
            //只有跳转成功时才关闭当前页面。
            if (isUriEnable) {
                finishActivity(getContext());
            }
            //now do nothing callback
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭Activity。
     *
     * @param context 上下文
     * @return 关闭结果
     */
    private static boolean finishActivity(Context context) {
        // Starts as true and becomes false only when the context is not an Activity and the
        // application is not a BaseApplication. In the BaseApplication case, the activity from
        // getTopicActivity is the one finished.
        boolean isSuccess = true;
        if (context instanceof Activity) {
            ((Activity) context).finish();
        } else {
            Application application = Globals.getApplication();
            if (application instanceof BaseApplication) {
                ((BaseApplication) application).getTopicActivity().finish();
            } else {
                isSuccess = false;
            }
        }
        return isSuccess;
    }


}
