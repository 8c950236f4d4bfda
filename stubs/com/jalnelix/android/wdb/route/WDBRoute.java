// Stand-in for the buyer app's routes to its scanner and cashier. The scanner is asked for with
// weidianbuyer://wdb/qrcode (for a result: "qr_code_result", or a cancel); the cashier with
// weidianbuyer://wdb/pay and the pay extras. Without a cashier screen nothing is paid: the pay
// result broadcast (action_sdk_pay_result) reports it at once.
package com.jalnelix.android.wdb.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.nav.Nav;

public class WDBRoute {

    private static final String TAG = "WDBRoute";
    // The cashier's code for a paid order is 10000; this one says nothing was paid.
    private static final int UNPAID = -1;

    public static void qrCode(Context context, int requestCode) {
        if (!(context instanceof Activity)
                || !RouteUtils.route((Activity) context, "weidianbuyer://wdb/qrcode", requestCode)) {
            Log.w(TAG, "no scanner screen: nothing scanned");
        }
    }

    public static void pay(Context context, Bundle params) {
        if (Nav.from(context).withExtras(params).toUri("weidianbuyer://wdb/pay")) {
            return;
        }
        Log.w(TAG, "no cashier screen: unpaid");
        Intent result = new Intent("action_sdk_pay_result").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("resultCode", UNPAID)
                .putExtra("params", "{\"resultCode\":" + UNPAID + "}");
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }
}
