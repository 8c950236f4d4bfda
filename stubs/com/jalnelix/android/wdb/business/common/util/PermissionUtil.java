// Stand-in for the buyer app's permission helper: whether the permission of a type is held (1
// location, 2 camera, 3 storage, 4 contacts, 5 microphone; any other type is not); with force a
// missing one is asked for through Android's dialog, and the answer is whether it is held now.
package com.jalnelix.android.wdb.business.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    private static final String[] TYPES = {null, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO};

    public static boolean checkPermission(Activity activity, int type, boolean force) {
        if (type <= 0 || type >= TYPES.length) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, TYPES[type]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (force) {
            ActivityCompat.requestPermissions(activity, new String[]{TYPES[type]}, type);
        }
        return false;
    }
}
