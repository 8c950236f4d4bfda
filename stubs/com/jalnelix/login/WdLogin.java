// Stand-in for the maker's sign-in library: nobody is signed in; the login page is asked for
// with an ACTION_VIEW of weidianbuyer://wdb/login in this app, which opens if a screen takes it.
package com.jalnelix.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WdLogin {

    private static final WdLogin INSTANCE = new WdLogin();
    private Object params;

    public static WdLogin getInstance() {
        return INSTANCE;
    }

    public boolean isLogin() {
        return false;
    }

    public String getUserId() {
        return "";
    }

    public String getSellerId() {
        return "";
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public void jumpToLoginPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weidianbuyer://wdb/login"))
                .setPackage(context.getPackageName());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
