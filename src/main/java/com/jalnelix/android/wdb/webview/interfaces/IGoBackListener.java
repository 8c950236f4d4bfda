/*
 * Single hook asked during back handling; a true answer leads the host to finish the screen.
 */
package com.jalnelix.android.wdb.webview.interfaces;

import com.qualator.framework.annotation.Export;

@Export
public interface IGoBackListener {
    /**
     * 当前页面是否不存在回退历史
     *
     * @return true表示回退到了第一个页面, 不能继续回退, 将会退出当前Activity，返回false表示不处理
     */
    boolean toFinish();
}
