/*
 * Picks the directory for JS bridge cache files. When external storage is mounted it uses
 * jsbridge_cache under the app's external cache, or under a path built from the external storage
 * root if that cache is unavailable. Otherwise it uses the internal cache dir. A missing directory
 * is created with mkdir, but the File is returned whether or not creation succeeded.
 */
package webview.util;

import android.content.Context;
import android.os.Environment;

import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.File;

/**
 * 获取jsbridge缓存文件目录
 *
 */

public class CacheDirProvider {

    private static boolean isExternalStorageMounted(Context ctx) {
        if (ctx == null) return false;
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getJsBridgeCacheDir(Context ctx) {
        File file;
        if (isExternalStorageMounted(ctx)) {
            // external storage
            file = ctx.getExternalCacheDir();
            if (file == null) {
                file = new File(PrivacyProxyCall.Proxy.getExternalStorageDirectory(), "Android/data/" + ctx.getPackageName() + "/cache");
            }
            file = new File(file, "jsbridge_cache");
            if (!file.exists()) {
                // mkdir creates only the last path segment, so it fails when the fallback parent
                // path does not exist yet.
                if (!file.mkdir()) {
                    JsBridgeLogger.logMessage("getAppCacheDir fail ,the reason is sdCard unknown exception !");
                }
            }
            return file;
        }
        JsBridgeLogger.logMessage("getAppCacheDir fail ,the reason is sdCard unknown exception !");
        // internal storage
        file = new File(ctx.getCacheDir(), "jsbridge_cache");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }
}
