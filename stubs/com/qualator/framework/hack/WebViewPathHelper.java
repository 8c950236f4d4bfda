// Stand-in for the maker's plugin framework: the APK path of the system's current WebView package
// (null when there is none).
package com.qualator.framework.hack;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

public class WebViewPathHelper {

    public static String getChromeResourcesPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null || info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
    }
}
