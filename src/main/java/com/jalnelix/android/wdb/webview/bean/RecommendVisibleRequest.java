/*
 * Serializable request that carries one integer flag and nothing else.
 */
package com.jalnelix.android.wdb.webview.bean;

import java.io.Serializable;

public class RecommendVisibleRequest implements Serializable {

    public int flag;          //标志位

}
