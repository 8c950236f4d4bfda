// Stand-in for the maker's plugin framework: the running Application.
package com.qualator.framework;

import android.app.Application;

import com.fenvolin.Globals;

public class Framework {

    public static Application app() {
        return Globals.getApplication();
    }
}
