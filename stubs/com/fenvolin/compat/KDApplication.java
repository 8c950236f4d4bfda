// Stand-in for the maker's app Application: the list of started activities, oldest first.
package com.fenvolin.compat;

import java.util.List;

public class KDApplication extends BaseApplication {

    public List getLaunchedActivityList() {
        return activities;
    }
}
