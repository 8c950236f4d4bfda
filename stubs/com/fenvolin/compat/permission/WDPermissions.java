// Stand-in for the maker's permission helper: checks the permissions with Android and reports at
// once, granted when all are held, otherwise denied with those missing.
package com.fenvolin.compat.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WDPermissions {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private OnPermissionListener listener;

    private WDPermissions(Activity activity) {
        this.activity = activity;
    }

    public static WDPermissions init(Activity activity) {
        return new WDPermissions(activity);
    }

    public WDPermissions withPermission(String permission) {
        permissions.add(permission);
        return this;
    }

    public WDPermissions withPermissions(String[] permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public WDPermissions setPermissionListener(OnPermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public void request() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onGranted(permissions);
        } else {
            listener.onDenied(denied);
        }
    }
}
