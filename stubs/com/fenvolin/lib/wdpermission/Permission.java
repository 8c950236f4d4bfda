// Stand-in for the maker's permission library: one permission by name.
package com.fenvolin.lib.wdpermission;

public class Permission {

    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}
