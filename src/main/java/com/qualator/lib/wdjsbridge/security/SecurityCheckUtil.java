/*
 * Decides whether a page URL may call the bridge, using the configured allowlist pattern.
 */
package com.qualator.lib.wdjsbridge.security;

import android.text.TextUtils;
import android.util.Pair;

import java.util.regex.Pattern;

public class SecurityCheckUtil {

    /**
     * 没有校验器、未开启校验或未配置正则时允许; 否则页面 URL 须匹配白名单正则
     */
    public static boolean isLegalAccess(ISecurityCheck securityCheck, String url) {
        if (securityCheck == null) {
            return true;
        }
        Pair<Boolean, String> config = securityCheck.getWhiteDomainConfig();
        if (config == null || !Boolean.TRUE.equals(config.first) || TextUtils.isEmpty(config.second)) {
            return true;
        }
        // find accepts a match anywhere in the URL unless the pattern is anchored with ^ and $;
        // the pattern is compiled anew on every call.
        return url != null && Pattern.compile(config.second).matcher(url).find();
    }
}
