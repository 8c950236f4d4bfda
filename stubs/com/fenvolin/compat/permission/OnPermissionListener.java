// Stand-in for the maker's permission helper: the result of a permission request.
package com.fenvolin.compat.permission;

import java.util.List;

public interface OnPermissionListener {

    void onGranted(List<String> perms);

    void onDenied(List<String> perms);
}
