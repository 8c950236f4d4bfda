// Stand-in for the maker's permission library: the outcome of a request.
package com.fenvolin.lib.wdpermission;

import java.util.List;

public interface RequestListener {

    void onPermissionGranted();

    void onPermissionDenied(WDPermission permission, List<Permission> deniedPermissions);

    void onShowRationale(WDPermission permission, List<Permission> deniedPermissions);

    void onNeverAskAgain(WDPermission permission, List<Permission> neverAskAgainPermissions);
}
