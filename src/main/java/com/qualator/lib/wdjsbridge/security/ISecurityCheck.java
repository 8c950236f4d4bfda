/*
 * Supplies the allowlist settings that SecurityCheckUtil.isLegalAccess reads on every check.
 */
package com.qualator.lib.wdjsbridge.security;

import android.util.Pair;

/*
 * 白名单配置: first 是否开启校验, second 允许调用的页面 URL 正则
 */
public interface ISecurityCheck {

    Pair<Boolean, String> getWhiteDomainConfig();
}
