// Stand-in for the maker's config map: the texts of the empty/error view.
package com.jalnelix.android.lib.configmap;

public class EmptyViewConfig {

    private static final EmptyViewConfig CONFIG = new EmptyViewConfig();

    public String networkErrorText = "网络不给力，请检查网络设置";
    public String networkErrorButtonText = "重新加载";
    public String requestErrorText = "页面加载失败";
    public String requestErrorButtonText = "重试";

    public static EmptyViewConfig getConfig() {
        return CONFIG;
    }
}
