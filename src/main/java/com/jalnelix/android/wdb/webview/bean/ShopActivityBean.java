/*
 * Serializable holder of four public string fields about a shop, each null until set.
 */
package com.jalnelix.android.wdb.webview.bean;

import java.io.Serializable;

public class ShopActivityBean implements Serializable {

    public String shopUrl;
    public String shopLogo;
    public String shopName;
    public String bgImgUrl;

}
