// Stand-in for the maker's permission library: a listener whose refusals do nothing.
package com.fenvolin.lib.wdpermission.vdcommon;

import com.fenvolin.lib.wdpermission.Permission;
import com.fenvolin.lib.wdpermission.RequestListener;
import com.fenvolin.lib.wdpermission.WDPermission;

import java.util.List;

public abstract class VDCommonPDefaultListener implements RequestListener {

    @Override
    public void onPermissionDenied(WDPermission permission, List<Permission> deniedPermissions) {
    }

    @Override
    public void onShowRationale(WDPermission permission, List<Permission> deniedPermissions) {
    }

    @Override
    public void onNeverAskAgain(WDPermission permission, List<Permission> neverAskAgainPermissions) {
    }
}
