/*
 * Describes one commodity that the cart holds: its id, name, price strings and stock limit, plus a
 * mutable count of units added.
 */
package com.jalnelix.android.wdb.webview.bean.cart;

public interface ICartModelItem {

    String getCommodityId();

    String getCommodityName();

    String getCommodityPrice();

    String getCommodityOriginalPrice();

    String getFormatPrice();

    int getAddCartCount();

    boolean hasStockLimit();

    int getStock();

    void setAddCartCount(int count);

}
