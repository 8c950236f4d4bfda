/*
 * Checks whether a URL equals the single whitelisted URL that FileUtil stores under the key
 * "is_glory_url".
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.qualator.buyer.util.FileUtil;
import com.qualator.framework.annotation.Export;

@Export
public class WhiteListUtil {

    /**
     * 是否是白名单里的url
     *
     * @return true :白名单里的url,false:非白名单里的url
     */
    public static boolean isInWhiteList(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String whiteUrl = FileUtil.loadString(context,
                "is_glory_url");
        if (!TextUtils.isEmpty(whiteUrl)
                && TextUtils.equals(whiteUrl, url)) {
            return true;
        }
        return false;
    }
}
