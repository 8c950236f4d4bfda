// Stand-in for the maker's account library: nobody is signed in, so the sign-in info is empty.
package com.jalnelix.android.lib.wdaccount.export;

import com.jalnelix.android.lib.wdaccount.core.model.ACLoginInfo;

public class ACHelper {

    public static boolean isLogin() {
        return false;
    }

    public static ACLoginInfo loadLoginInfo() {
        return new ACLoginInfo();
    }
}
