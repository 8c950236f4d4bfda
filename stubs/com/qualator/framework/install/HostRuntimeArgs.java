// Stand-in for the maker's plugin framework: the host's Application.
package com.qualator.framework.install;

import android.app.Application;

import com.fenvolin.Globals;

public class HostRuntimeArgs {

    public static Application mApplication = Globals.getApplication();
}
