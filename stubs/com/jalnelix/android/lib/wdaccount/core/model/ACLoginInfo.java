// Stand-in for the maker's account library: the sign-in info, empty since nobody is signed in.
package com.jalnelix.android.lib.wdaccount.core.model;

public class ACLoginInfo {

    public String getCookie() {
        return null;
    }

    public String getLoginToken() {
        return null;
    }

    public String getUid() {
        return null;
    }
}
