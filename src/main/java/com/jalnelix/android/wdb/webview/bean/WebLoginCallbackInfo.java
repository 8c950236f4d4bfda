/*
 * Serializable holder of public string fields for a web login callback, plus two channel code
 * constants.
 */
package com.jalnelix.android.wdb.webview.bean;

import java.io.Serializable;

public class WebLoginCallbackInfo implements Serializable {

    /**
     * A fixed serialVersionUID lets streams written before a compatible field change still
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    public static final String LOGIN_CHANNEL_HZ = "HZ";
    public static final String LOGIN_CHANNEL_BJ = "BJ";


    public String callbackFunc;
    public String callbackUrl;
    public String platform;
    public String url;
    public String action;
    public String type;
    public String extparam;

    public String id;
    public String title;
    public String channel;

}
