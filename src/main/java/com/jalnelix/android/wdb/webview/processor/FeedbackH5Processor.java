/*
 * Redirects navigation aimed at the app's native feedback-list link to the H5 feedback page shown
 * in WebViewActivity. As a Nav preprocessor, beforeNavTo checks the intent's data URI. On a match,
 * isInterceptorToFeedbackH5 starts WebViewActivity with the address from convert and returns true.
 * beforeNavTo flips that to false, so the original navigation stops. convert picks the page
 * address from the current EnvController environment.
 */
package com.jalnelix.android.wdb.webview.processor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.fenvolin.env.EnvController;
import com.fenvolin.nav.Nav;
import com.qualator.framework.annotation.Export;

/**
 * 意见反馈页面跳转修改，由原生页面修改为H5页面
 */

@Export
public class FeedbackH5Processor implements Nav.NavPreprocessor {

    /**
     * Matched by prefix, not equality, so a link with extra path or query after it still counts.
     */
    private static final String NATIVE_FEEDBACK_LIST = "examplebuyer://feedback.example/feedback_list";


    public static boolean isFeedbackH5(String url) {
        return !TextUtils.isEmpty(url)
                && url.startsWith(NATIVE_FEEDBACK_LIST);
    }

    /**
     * 转换意见反馈原生H5地址
     */
    public static String convert(String url) {
        // Any URL without the prefix comes back unchanged. A matching one is replaced entirely, so
        // feedback_list?from=x loses its query and becomes the fixed H5 address.
        String convertedUrl = url;

        if (url.startsWith(NATIVE_FEEDBACK_LIST)) {

            // Daily and Pre each get their own host; every other environment falls through to the
            // last address.
            if (EnvController.getInstance().getCurrentEnv() == EnvController.Env.Daily) {
                convertedUrl = "https://h5.daily.shop.example/m/h5-feedback/?showTitle=0&transparentStatusBar=1#/";
            } else if (EnvController.getInstance().getCurrentEnv() == EnvController.Env.Pre) {
                convertedUrl = "https://h5.pre.shop.example/m/h5-feedback/?showTitle=0&transparentStatusBar=1#/";
            } else {
                convertedUrl = "https://h5.shop.example/m/h5-feedback/?showTitle=0&transparentStatusBar=1#/";
            }

        }
        return convertedUrl;
    }

    @Override
    public boolean beforeNavTo(Intent intent) {
        Uri uri = intent.getData();
        // A null or empty data URI leaves nothing to inspect, so navigation continues with true.
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return true;
        }

        return !isInterceptorToFeedbackH5(uri);
    }

    private boolean isInterceptorToFeedbackH5(Uri uri) {
        //如果是意见反馈原生H5，则做跳转拦截处理
        if (isFeedbackH5(uri.toString())) {

            Intent intent = null;
            try {
                // The activity class is loaded by name at run time; a ClassNotFoundException
                // leaves intent null.
                intent = new Intent(Globals.getApplication(), Class.forName("com.jalnelix.android.wdb.webview.WebViewActivity"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if(intent == null){
                // This returns true without starting anything, so the original navigation is
                // stopped even when the class can't be loaded.
                return true;
            }

            intent.setData(Uri.parse(convert(uri.toString())));
            // Needed because the activity is started from the application context rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Globals.getApplication().startActivity(intent);
            return true;
        }

        return false;
    }
}
