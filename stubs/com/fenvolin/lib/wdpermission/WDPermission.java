// Stand-in for the maker's permission library: checks the permissions with Android and reports at
// once: granted, or the missing ones (as a rationale case when Android says to explain them).
package com.fenvolin.lib.wdpermission;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class WDPermission {

    private final FragmentActivity activity;

    public WDPermission(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(RequestListener listener, String[] permissions) {
        List<Permission> denied = new ArrayList<>();
        boolean rationale = false;
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                denied.add(new Permission(permission));
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else if (rationale) {
            listener.onShowRationale(this, denied);
        } else {
            listener.onPermissionDenied(this, denied);
        }
    }
}
