// Stand-in for the buyer app's sign-in check: asks the sign-in stand-in (never signed in).
package com.fenvolin.qualator.buyer.login;

import android.content.Context;

import com.jalnelix.login.WdLogin;

public class AuthorityManager {

    public static boolean isLogin(Context context) {
        return WdLogin.getInstance().isLogin();
    }
}
