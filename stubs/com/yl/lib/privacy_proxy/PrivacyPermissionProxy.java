// Stand-in for the privacy proxy library (com.yl.lib.privacy_proxy): permission requests pass
// through to the Android call they name.
package com.yl.lib.privacy_proxy;

import android.app.Activity;

public class PrivacyPermissionProxy {

    public static class Proxy {

        public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
