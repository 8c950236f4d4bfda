/*
 * Decides whether a URL is opened inside the app or handed to an outside browser, mainly so APK
 * downloads are not run in the in-app web view. shouldHandleDownloadInternal checks a download's
 * MIME type directly. processCheck handles links: non-http(s) and trusted URLs go straight to
 * callback.processInternal, and other URLs get a network request whose content-type header chooses
 * between processInternal and processExternal. Each result is passed to the optional
 * IResponsePostProcessor as a safe or unsafe flag, and APK hits are recorded as tracking events.
 * The shorter processCheck overloads supply DefaultResponseCallback and/or a null post-processor.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.util.WDUrlCheck;
import com.qualator.lib.webview.util.WDWebUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 类描述：
 * 1）进行第三方域名的校验；
 * 2）针对下载行为下载 apk  短中长连接  跳转 market/浏览器
 *
 */
@Export
public class WDBUrlCheckUtils {
    private static final String DOWNLOAD_SOURCE_WEBVIEW = "webview";
    private static final String DOWNLOAD_SOURCE_QRCODE = "qrcode";


    //不准从网页中进行apk的下载
    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    //非白名单域名下载引导
    private static final int UT_UNSAFE_DOWNLOAD_EVENT_ID = 3506;
    /**
     * In seconds, and applied only to the connect phase; the client's other timeouts keep their
     * defaults.
     */
    private static final int CONNECT_TIMEOUT = 2;

    /**
     * 判断是否要拦截下载
     *
     * @param context
     * @param url
     * @param mimetype
     * @return
     */
    public static boolean shouldHandleDownloadInternal(Context context, String url, String mimetype) {
        // A trusted URL is always handled in the app, whatever its MIME type.
        if (WDUrlCheck.isTrustUrl(url)) {
            return true;
        }
        boolean shouldHandle = true;
        // An exact string match, so a type with parameters such as "; charset=..." does not count
        // as an APK.
        if (!TextUtils.isEmpty(mimetype) && mimetype.equals(MIME_TYPE_APK)) {
            // The APK is opened outside the app and logged with the webview source. The method
            // then returns false so the caller does not download it in the app.
            loadUrlExternal(context, url);
            WDUT.commitEvent(new TraceInfo.TraceBuilder().setEventId(UT_UNSAFE_DOWNLOAD_EVENT_ID)
                    .setArg1(url)
                    .setArg2(DOWNLOAD_SOURCE_WEBVIEW));
            shouldHandle = false;
        }
        return shouldHandle;
    }

    /**
     * 给外部使用，当可以访问网络时
     *
     * @param context
     * @param url
     */
    public static void processCheck(Context context, final String url) {
        processCheck(context, url, new DefaultResponseCallback(context), null);
    }

    /**
     * @param context
     * @param url
     * @param iResponseCallback
     */
    public static void processCheck(Context context, final String url, IResponseCallback iResponseCallback) {
        processCheck(context, url, iResponseCallback, null);
    }

    /**
     * @param context
     * @param url
     * @param responsePostProcessor
     */
    public static void processCheck(Context context, final String url, IResponsePostProcessor responsePostProcessor) {
        processCheck(context, url, new DefaultResponseCallback(context), responsePostProcessor);
    }

    /**
     * @param context 上下文
     * @param url     入参校验
     */
    public static void processCheck(final Context context, final String url, final IResponseCallback callback, final IResponsePostProcessor postProcessor) {
        // An empty URL or a null callback returns without calling the post-processor either.
        if (TextUtils.isEmpty(url) || callback == null) {
            return;
        }
        //处理微店固定内部链接 只关注scheme为http、https的规则
        Uri uri = Uri.parse(url);
        // Links with other schemes, such as app-internal ones, are handled in the app and reported
        // as safe without any network call.
        if (!isNetworkUri(uri)) {
            callback.processInternal(url);
            if (postProcessor != null) {
                postProcessor.postProcess(true);
            }
            return;
        }
        //获取纯链接
        final String pureUrl = WDWebUtils.getPureUrl(url);
        //第一步 进行url白名单的校验
        if (WDUrlCheck.isTrustUrl(pureUrl)) {
            callback.processInternal(url);
            if (postProcessor != null) {
                postProcessor.postProcess(true);
            }
            return;
        }
        //第二步 获取url header 校验是否是 application/vnd.android.package-archive
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();
        // The request is asynchronous, so the callback and post-processor run on OkHttp's worker
        // thread, not on the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is treated as unsafe and the URL is opened outside the app.
                callback.processExternal(url);
                if (postProcessor != null) {
                    postProcessor.postProcess(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The header must equal the APK type exactly. A match is opened outside the app
                // and recorded with the qrcode source; any other response is handled in the app.
                if (response != null && response.headers() != null && !TextUtils.isEmpty(response.header("content-type")) &&
                        response.header("content-type").equals(MIME_TYPE_APK)) {
                    callback.processExternal(url);
                    if (postProcessor != null) {
                        postProcessor.postProcess(false);
                    }
                    WDUT.commitEvent(new TraceInfo.TraceBuilder().setEventId(UT_UNSAFE_DOWNLOAD_EVENT_ID)
                            .setArg1(url)
                            .setArg2(DOWNLOAD_SOURCE_QRCODE));
                } else {
                    callback.processInternal(url);
                    if (postProcessor != null) {
                        postProcessor.postProcess(true);
                    }
                }
                // Closes the response once the result has been handled, releasing its body and
                // connection.
                response.close();
            }
        });
    }

    //打开浏览器，否则是市场
    public static void loadUrlExternal(final Context context, String url) {
        // Uses the stock browser activity when it resolves. Otherwise it starts the plain VIEW
        // intent and the system picks a handler. Any exception, such as no matching activity, is
        // printed and swallowed.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            if (!hasAndroidDefaultBrowser(context, intent)) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides checking, this starts the stock browser when it resolves, and true means it was
     * launched.
     */
    private static boolean hasAndroidDefaultBrowser(final Context context, Intent intent) {
        Intent browserIntent = new Intent(intent);
        browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        final PackageManager packageManager = context.getPackageManager();
        final ResolveInfo resolveInfo = packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            context.startActivity(browserIntent);
            return true;
        }

        return false;
    }

    /**
     * 判断scheme是否是https/http
     *
     * @param uri 需要判断的uri
     * @return true 是，false 否
     */
    private static boolean isNetworkUri(Uri uri) {
        final String scheme = getSchemeOrNull(uri);
        return "https".equals(scheme) || "http".equals(scheme);
    }

    /**
     * 获取scheme
     *
     * @param uri 需要解析的uri
     * @return scheme或者null
     */
    private static String getSchemeOrNull(Uri uri) {
        // A null Uri gives a null scheme, which isNetworkUri treats as not http(s).
        return (uri == null) ? null : uri.getScheme();
    }


    @Export
    public interface IResponseCallback {
        void processInternal(String url);

        void processExternal(String url);
    }

    /**
     * Handles in-app results by routing through Nav and outside results through loadUrlExternal,
     * both with the context given at construction.
     */
    @Export
    public static class DefaultResponseCallback implements IResponseCallback {
        private Context mContext;

        public DefaultResponseCallback(Context context) {
            mContext = context;
        }

        @Override
        public void processInternal(String url) {
            Nav.from(mContext).toUri(url);
        }

        @Override
        public void processExternal(String url) {
            loadUrlExternal(mContext, url);
        }
    }

    @Export
    public interface IResponsePostProcessor {
        /**
         * Called with true when the URL was handled in the app and false when it was sent outside.
         */
        void postProcess(boolean isSafe);
    }
}
