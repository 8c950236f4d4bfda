/*
 * Static helpers for WebView screens: building share-dialog items, normalizing incoming URLs,
 * reading cookies into a map, injecting a JS capability bridge, checking login and installed apps,
 * reading per-URL flags, and clearing WebView data directories. URL query flags are read through
 * Urls.getEncodeParams: allowPeek checks disablePeek, and configWebViewCoreType writes the shared
 * static useX5 from x5webview. Cache clearing starts in clearGPUCacheDir, which picks an up-front
 * pass by Android version and registers a crash callback for a wider pass. Both clearing helpers
 * delete through delFileRecursive and report outcomes via WebViewHookUtil. Many parsing helpers
 * catch exceptions and fall back to the input or a default.
 */
package com.jalnelix.android.wdb.webview.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.fenvolin.compat.KDApplication;
import com.fenvolin.util.Urls;
import com.fenvolin.qualator.buyer.appconfig.ConfigUtil;
import com.fenvolin.qualator.buyer.crash.WDBCrash;
import com.fenvolin.qualator.buyer.login.AuthorityManager;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;
import com.jalnelix.android.wdb.share.view.ShareDialog;
import com.jalnelix.android.wdb.webview.bean.WebLoginCallbackInfo;
import com.jalnelix.login.WdLogin;
import com.qualator.framework.annotation.Export;
import com.qualator.lib.webview.cookie.WDCookieManager;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Export
public final class WebViewUtil {
    /**
     * Query parameter whose value "1" makes allowPeek return false.
     */
    public static final String KEY_DISABLE_PEEK = "disablePeek";
    /**
     * Static and shared by every page; configWebViewCoreType resets it to true on each call before
     * reading the URL.
     */
    public static boolean useX5 = true;
    /**
     * Query parameter whose value "0" makes configWebViewCoreType set useX5 to false.
     */
    private static final String KEY_X5_WEBVIEW = "x5webview";

    /**
     * Only static members, so no instances are created.
     */
    private WebViewUtil() {
    }

    /**
     * With a null or empty list, five default items are shown. Otherwise each code 1 to 7 in the
     * list adds one item, in list order, repeating duplicates and skipping unknown codes. When
     * type is 4, code 1 becomes item 13 and code 2 becomes item 17. Example: list [2, 9, 3] with
     * type 4 gives items 17 and 3.
     */
    public static void shareWebView(Context context, ShareDialog.OnShareListener onShareListener, List<Integer> list, int type) {
        int i = 0;
        List<ShareDialog.ShareItem> shareItems = new ArrayList<>();
        if (list == null || list.size() <= 0) {
            // Type 4 swaps items 1 and 2 for 13 and 17, as in the list branch below.
            if (type != 4) {
                shareItems.add(ShareDialog.getShareItem(1));
                shareItems.add(ShareDialog.getShareItem(2));
            } else {
                shareItems.add(ShareDialog.getShareItem(13));
                shareItems.add(ShareDialog.getShareItem(17));
            }
            shareItems.add(ShareDialog.getShareItem(3));
            shareItems.add(ShareDialog.getShareItem(4));
            shareItems.add(ShareDialog.getShareItem(5));
        } else {
            while (i < list.size()) {
                if (list.get(i) == 1) {
                    if (type != 4) {
                        shareItems.add(ShareDialog.getShareItem(1));
                    } else {
                        shareItems.add(ShareDialog.getShareItem(13));
                    }
                } else if (list.get(i) == 2) {
                    if (type != 4) {
                        shareItems.add(ShareDialog.getShareItem(2));
                    } else {
                        shareItems.add(ShareDialog.getShareItem(17));
                    }
                } else if (list.get(i) == 3) {
                    shareItems.add(ShareDialog.getShareItem(3));
                } else if (list.get(i) == 4) {
                    shareItems.add(ShareDialog.getShareItem(4));
                } else if (list.get(i) == 5) {
                    shareItems.add(ShareDialog.getShareItem(5));
                } else if (list.get(i) == 6) {
                    shareItems.add(ShareDialog.getShareItem(6));
                } else if (list.get(i) == 7) {
                    shareItems.add(ShareDialog.getShareItem(7));
                }
                i++;
            }
        }
        new ShareDialog(context, shareItems.toArray(new ShareDialog.ShareItem[shareItems.size()]), onShareListener, 4).show();
    }

    public static String validateUrl(String url) {
        URI uri;
        boolean needsDecode = true;
        try {
            uri = URI.create(url);
            needsDecode = uri.getScheme() == null;
        } catch (IllegalArgumentException e) {
            LogUtil.getLogger().e("error url:" + url);
        }
        if (needsDecode) {
            return decodeUrl(url);
        }
        return url;
    }

    /**
     * URLDecoder also turns '+' into a space. A malformed '%' escape throws, and the input is then
     * returned unchanged.
     */
    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    public static String trimOldRuleUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (TextUtils.equals(uri.getPath(), "/webview")) {
                // With no query, getQuery returns null, and the resulting exception is caught
                // below, so the original url is returned.
                return uri.getQuery().replaceFirst("url=", "");
            }
        } catch (Exception e) {
            LogUtil.getLogger().e("error url:" + url);
        }
        return url;
    }

    public static void clearCache(WebView webView) {
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    /**
     * Returns null, never an empty map, both for an empty url and when the cookie manager has no
     * usable cookies for it.
     */
    public static HashMap<String, String> getCookies(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HashMap<String, String> cookies = parseCookies(WDCookieManager.getInstance().getCookie(url));
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        return cookies;
    }

    /**
     * Parses a "name=value; name2=value2" header into a map. Example: "a=1; b=; c" gives {a=1,
     * b=""}, because "c" has no '=' and is dropped. When a name repeats, the later value wins.
     */
    private static HashMap<String, String> parseCookies(String cookieString) {
        if (TextUtils.isEmpty(cookieString)) {
            return null;
        }
        int i = 0;
        // Pieces are trimmed first, so the space after each ';' does not become part of a name.
        String[] parts = cookieString.split(";");
        int length = parts.length;
        while (i < length) {
            parts[i] = parts[i].trim();
            i++;
        }
        HashMap<String, String> cookies = new HashMap<>();
        for (i = 0; i < length; i++) {
            if (!TextUtils.isEmpty(parts[i]) && parts[i].contains("=")) {
                // split only at the first '=' so empty values and values containing '=' are kept
                String[] nameValue = parts[i].split("=", 2);
                cookies.put(nameValue[0], nameValue[1]);
            }
        }
        return cookies;
    }

    /**
     * Defines window.KDJSBridge in the page. KDJSBridge.support(n) is true when n falls in any
     * listed "min-max" range or equals a single entry. Example: support(20) matches "19-21", while
     * support(6) matches nothing.
     */
    public static void injectSupportTypeJs(WebView webView) {
        if (webView != null) {
            boolean isWXAppInstalled = isWXAppInstalled(webView.getContext());
            // Entry 68 is listed only when the WX app is installed. A single entry is compared via
            // Number(min_max), which converts a one-element array through its string form, e.g.
            // ["13"] to 13.
            webView.loadUrl("javascript:window.KDJSBridge={};\n" +
                    "KDJSBridge.supportType=[" +
                    "\"0-2\"," +
                    "\"4-5\"," +
                    "\"7-9\"," +
                    "\"13\"," +
                    "\"17\"," +
                    "\"19-21\"," +
                    "\"25\"," +
                    "\"28-30\"," +
                    "\"35-37\"," +
                    "\"39-41\"," +
                    "\"48-52\"," +
                    "\"54-55\"," + (
                    isWXAppInstalled ? "\"68\"," : "") +
                    "\"69-70\"," +
                    "\"400-408\"," + 
                    "\"410\"];\n" + 
                    "KDJSBridge.support=function(ability) {\n" + 
                    "  for(var i=0,length=KDJSBridge.supportType.length;i<length;i++){\n"
                    + "    var min_max = KDJSBridge.supportType[i].split(\"-\");\n" 
                    + "    var min = Number(min_max[0]);\n" 
                    + "    var iAbility = Number(ability);\n" 
                    + "    var spt = false;\n" 
                    + "    if(min_max.length == 2) {\n" 
                    + "      spt = iAbility >= min && iAbility <= Number(min_max[1]);\n" 
                    + "    }else if(min_max.length ==1){\n" 
                    + "      spt = iAbility === Number(min_max); \n" 
                    + "    }\n" 
                    + "    if(spt){\n" 
                    + "      return true;\n" 
                    + "    }\n" 
                    + "  }\n" 
                    + "  return false;\n" 
                    + "}");
            // Runs only when the page already has a URL and the WX app is installed. The page
            // callback is invoked only if window.wxpayCallback exists.
            if (!(TextUtils.isEmpty(webView.getUrl()) || !isWXAppInstalled)) {
                String config = ConfigUtil.getConfig("pay_host", "host");
               
                if (TextUtils.isEmpty(config)) {
                    config = BuyerUrlConfig.host;
                }
                webView.loadUrl("javascript: if(window.wxpayCallback){wxpayCallback()}");
            }
        }
    }

    /**
     * The API object must be registered before isWXAppInstalled is queried.
     */
    public static boolean isWXAppInstalled(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        return api.isWXAppInstalled();
    }

    /**
     * True when at least one activity can handle the intent. The query goes through the
     * PrivacyProxyCall proxy rather than the PackageManager directly.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return PrivacyProxyCall.Proxy.queryIntentActivities(context.getPackageManager(), intent, PackageManager.GET_ACTIVITIES).size() > 0;
    }

    /**
     * When the user is logged out, any callback info is stored on WdLogin before the login page
     * opens. The false result tells the caller to stop.
     */
    public static boolean checkLogin(Context context, WebLoginCallbackInfo info) {
        if (AuthorityManager.isLogin(context)) {
            return true;
        }
        if (info != null) {
            WdLogin.getInstance().setParams(info);
        }
        WdLogin.getInstance().jumpToLoginPage(context);
        return false;
    }

    /**
     * Returns the major version of the "com.google.android.webview" package: "120.0.6099.43" gives
     * 120. An empty versionName gives 0. A missing package or a non-numeric first part throws and
     * falls back to the "com.android.webview" package.
     */
    public static int getChromeVersionNumber(Context context) {
        int version = 0;
        try {
            String versionName = PrivacyProxyCall.Proxy.getPackageInfo(context.getPackageManager(), "com.google.android.webview", 0).versionName;
            if (!TextUtils.isEmpty(versionName)) {
                version = Integer.parseInt(versionName.split("\\.")[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            version = getChromeVersionNumberCompat(context);
        }
        return version;
    }

    /**
     * Parses the first space-separated token of that package's versionName. The token must be a
     * plain integer, or the exception is caught and 0 is returned.
     */
    private static int getChromeVersionNumberCompat(Context context) {
        int version = 0;
        try {
            String versionName = PrivacyProxyCall.Proxy.getPackageInfo(context.getPackageManager(), "com.android.webview", 0).versionName;
            if (!TextUtils.isEmpty(versionName)) {
                version = Integer.parseInt(versionName.split(" ")[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * True when the activity is among the last k launched activities. With 5 entries and k=2,
     * entries 3 and 4 are checked. A k above the size scans the whole list. A k of 0 gives an
     * empty range, and a negative k throws inside the try; both return false. So does any
     * application that is not a KDApplication.
     */
    public static <T extends Activity> boolean isWebPageTopK(T activity, int k) {
        boolean found = false;
        try {
            Application application = activity.getApplication();
            if (application instanceof KDApplication) {
                int startIndex;
                List launchedActivityList = ((KDApplication) application).getLaunchedActivityList();
                // k is reused here as the first index of the last-k window. A negative result
                // means k exceeded the list size and is clamped to 0.
                k = launchedActivityList.size() - k;
                if (k >= 0) {
                    startIndex = k;
                } else {
                    startIndex = 0;
                }
                List<WeakReference> subList = launchedActivityList.subList(startIndex, launchedActivityList.size());
                if (subList != null && subList.size() > 0) {
                    for (WeakReference weakReference : subList) {
                        // Matches by reference. Entries whose activity has been collected return
                        // null and never match.
                        if (weakReference.get() == activity) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Returns false only when the disablePeek parameter is exactly "1". Example: "?disablePeek=1"
     * gives false, while "?disablePeek=true", a missing parameter or a parse error gives true.
     */
    public static boolean allowPeek(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap encodeParams = Urls.getEncodeParams(uri.toString(), true);
                    if (!(encodeParams.isEmpty() || encodeParams.get(KEY_DISABLE_PEEK) == null || !"1".equals(encodeParams.get(KEY_DISABLE_PEEK)))) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Only "x5webview=0" in the URL turns useX5 off. Any other value, a missing parameter or an
     * exception leaves it true.
     */
    public static void configWebViewCoreType(String url) {
        useX5 = true;
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    ArrayMap encodeParams = Urls.getEncodeParams(uri.toString(), true);
                    if (!(encodeParams.isEmpty() || encodeParams.get(KEY_X5_WEBVIEW) == null || !"0".equals(encodeParams.get(KEY_X5_WEBVIEW)))) {
                        useX5 = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearGPUCacheDir(final Application application,
                                        final boolean clearOnCrash) {
        clearGPUCacheDir(application, clearOnCrash, false);
    }

    /**
     * Below Android P, WebView data is always cleared up front. Above P, it is cleared only when
     * clearOnBigP is set. At exactly P, neither branch runs. The crash callback is registered in
     * every case and does nothing unless clearOnCrash is set.
     */
    public static void clearGPUCacheDir(final Application application, final boolean clearOnCrash
            , final boolean clearOnBigP) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.e("WebViewInitializer", "samller Android P , clearWebViewCacheDir:begin!");
            try {
                // false keeps directories containing "x5webview".
                clearWebViewCacheForAll(application, false);
            } catch (Exception e) {
                e.printStackTrace();
                WebViewHookUtil.reportWebViewIssue("clearWebViewCacheDir", "error", e.getLocalizedMessage(),
                        "type", "0");
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && clearOnBigP) {
            Log.e("WebViewInitializer", "bigger Android P ,clearWebViewCacheDir:begin!");
            try {
                clearWebViewCacheForAll(application, false);
                WebViewHookUtil.reportWebViewIssue("clearWebViewCacheDir", "success", "type", "1");
            } catch (Exception e) {
                e.printStackTrace();
                WebViewHookUtil.reportWebViewIssue("clearWebViewCacheDir", "error", e.getLocalizedMessage(),
                        "type", "1");
            }
        }

        WDBCrash.setWebViewCrashCallback(new WDBCrash.IWebViewCrashCallback() {
            @Override
            public void onWebViewCrashed(boolean mainProc, boolean foreground, String url,
                                         String sampletstr, String stacktrace, String errorType) {
                if (!clearOnCrash) {
                    return;
                }

                try {
                    // After a crash, the x5webview directories are cleared too, and then the cache
                    // directory.
                    clearWebViewCacheForAll(application, true);
                    clearWebViewCacheInCacheDir(application);
                } catch (Exception e) {
                    e.printStackTrace();
                    WebViewHookUtil.reportWebViewIssue("clearWebViewCacheDir", "error", e.getLocalizedMessage()
                            , "type", "1");
                }
            }
        });
    }

    /**
     * Deletes cache-dir entries whose absolute path, lower-cased, contains "webview" but not
     * "tbs". It returns true at the first entry that ends up empty or gone, and skips any later
     * entries. It returns false when nothing matched or every attempt left files, and true when
     * there is no cache directory.
     */
    private static boolean clearWebViewCacheInCacheDir(Context context) {
        //清理cache/ 下面带有webview 但是不包含tbs的文件夹
        File cache = context.getCacheDir();
        if (cache == null || !cache.exists()) {
            return true;
        }

        File[] files = cache.listFiles();
        if (files == null) {
            return true;
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (!TextUtils.isEmpty(path) && path.toLowerCase().contains("webview")
                    && !path.toLowerCase().contains("tbs")) {
                delFileRecursive(file);
                //检查是否删除干净
                if (file.listFiles() == null || file.listFiles().length == 0) {
                    Log.e("WebViewInitializer", "clearWebViewCacheDir2:delete result:success");
                    WebViewHookUtil.reportWebViewIssue("CleanCacheWebViewCache", "result", "true");
                    return true;
                }
                StringBuilder builder = new StringBuilder();
                File[] children = file.listFiles();
                for (File child : children) {
                    builder.append(child.getName()).append(";");
                }
                Log.e("WebViewInitializer", "clearWebViewCacheDir2:delete "
                        + "result:failed     files:" + builder.toString());
                WebViewHookUtil.reportWebViewIssue("CleanCacheWebViewCache", "result", "false", "files",
                        builder.toString());
            }
        }
        return false;
    }


    /**
     * Works on the parent of getFilesDir, the app's data directory, with the same name rule and
     * early return as the cache-dir pass. When isx5clear is false, a folder like "app_x5webview"
     * is skipped, while "app_webview" is deleted. Paths containing "tbs" are never touched.
     */
    private static boolean clearWebViewCacheForAll(Context context, boolean isx5clear) {
        File filesFolder = context.getFilesDir();
        if (filesFolder != null && filesFolder.getParent() != null) {
            //删除应用数据目录下目录名带有webview但不是tbs的文件夹
            File dataFolder = new File(filesFolder.getParent());
            if (!dataFolder.exists() || !dataFolder.isDirectory()) {
                return false;
            }

            //清理目录 移除不带有tbs的，非x5清理时保留x5webview
            File[] datafiles = dataFolder.listFiles();
            if (datafiles != null) {

                for (File file : datafiles) {
                    String path = file.getAbsolutePath();
                    if (!TextUtils.isEmpty(path) && path.toLowerCase().contains("webview")
                            && !path.toLowerCase().contains("tbs")) {

                        if (!isx5clear && path.toLowerCase().contains("x5webview")) {
                            continue;
                        }
                        delFileRecursive(file);

                        //检查是否删除干净
                        if (file.listFiles() == null || file.listFiles().length == 0) {
                            Log.e("WebViewInitializer", "clearWebViewCacheDir1:delete "
                                    + "result:success");
                            WebViewHookUtil.reportWebViewIssue("CleanAppWebViewCache", "result", "true");
                            return true;
                        }

                        StringBuilder builder = new StringBuilder();
                        File[] children = file.listFiles();
                        for (File child : children) {
                            builder.append(child.getName()).append(";");
                        }
                        Log.e("WebViewInitializer", "clearWebViewCacheDir1:delete "
                                + "result:failed     files:" + builder.toString());
                        WebViewHookUtil.reportWebViewIssue("CleanAppWebViewCache", "result", "false",
                                "files", builder.toString());
                    }
                }
            }
        }
        return false;
    }


    /**
     * A directory is deleted after its contents.
     */
    public static void delFileRecursive(File file) {
        // A path that does not exist is ignored. Only files and empty directories log their delete
        // result; the final delete of a non-empty directory is unlogged and fails if any child
        // remains.
        if (file.exists()) {
            if (file.isFile()) {
                boolean delres = file.delete();
                Log.e("WebViewInitializer", "clearGPUCacheDir:delete:" + file.getPath()
                        + " result:" + delres);
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    boolean delres = file.delete();
                    Log.e("WebViewInitializer", "clearGPUCacheDir:delete:" + file.getPath()
                            + " result:" + delres);
                } else {
                    for (File f : files) {
                        delFileRecursive(f);
                    }
                    file.delete();
                }
            }
        }
    }


}
