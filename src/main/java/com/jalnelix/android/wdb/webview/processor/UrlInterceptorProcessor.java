/*
 * Decides whether an http(s) link should skip normal routing and open directly in the built-in
 * WebViewActivity. beforeNavTo passes the intent's data URI to isIntercept, which is also public
 * for direct callers. isIntercept returns true to let navigation continue. It returns false only
 * after it has started WebViewActivity itself, when the urlIntercept query parameter is "0".
 */
package com.jalnelix.android.wdb.webview.processor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.fenvolin.Globals;
import com.fenvolin.nav.Nav;
import com.fenvolin.util.Urls;
import com.qualator.framework.annotation.Export;

/**
 * @Describe 是否拦截URL跳转到原生页面
 */
@Export
public class UrlInterceptorProcessor implements Nav.NavPreprocessor {

    /**
     * Any other value, or no urlIntercept parameter at all, leaves the link to normal routing.
     */
    private static final String INTERCEPT_PARAM = "urlIntercept";
    private static final String DO_NOT_INTERCEPT_TO_NATIVE = "0";

    @Override
    public boolean beforeNavTo(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return true;
        }
        // Here true means continue and false means this processor has already handled the link.
        return isIntercept(uri);
    }


    /**
     * 判断该URL是否要拦截
     *
     * @param uri Target Uri
     * @return true :  表示不拦截，继续执行
     * false: 表示拦截url
     */
    public static boolean isIntercept(@NonNull Uri uri) {
        //1.不是http/https，则继续执行
        if (!isNetworkUri(uri)) {
            return true;
        }

        //2.urlIntercept为0时，使用客户端内置浏览页面打开
        ArrayMap urlParams = Urls.getEncodeParams(uri.toString(), true);
        if (urlParams.containsKey(INTERCEPT_PARAM) && DO_NOT_INTERCEPT_TO_NATIVE.equals(urlParams.get(INTERCEPT_PARAM))) {

            Intent intent = null;
            try {
                intent = new Intent(Globals.getApplication(), Class.forName("com.jalnelix.android.wdb.webview.WebViewActivity"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (intent == null) {
                return true;
            }

            // The original URI is passed on unchanged, urlIntercept parameter included.
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Globals.getApplication().startActivity(intent);
            return false;
        }
        return true;
    }


    private static boolean isNetworkUri(@NonNull Uri uri) {
        final String scheme = getSchemeOrNull(uri);

        // Exact, case-sensitive comparison: only the lower-case schemes http and https count as
        // network links.
        return "https".equals(scheme) || "http".equals(scheme);
    }

    @Nullable
    private static String getSchemeOrNull(@Nullable final Uri uri) {
        return uri == null ? null : uri.getScheme();
    }
}
