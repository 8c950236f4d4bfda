// Stand-in for the buyer app's login-status notice: keeps the last status and logs each notice.
package com.fenvolin.qualator.buyer.util;

import android.util.Log;

public class LoginStatusNotificationCenter {

    public enum STATUS {
        LOGOUT_STATUS
    }

    private static final LoginStatusNotificationCenter INSTANCE = new LoginStatusNotificationCenter();
    private STATUS status;

    public static LoginStatusNotificationCenter getInstance() {
        return INSTANCE;
    }

    public void notify(STATUS status) {
        this.status = status;
        Log.i("LoginStatus", String.valueOf(status));
    }
}
