// Stand-in for the maker's plugin framework: the ART dex2oat switch (kept as a flag; there is no
// hook into the runtime here) and whether the VM is ART.
package com.qualator.framework.util;

public class ARTRuntimeUtil {

    private static boolean sDex2oatEnabled = true;

    public static boolean isDex2oatEnabled() {
        return sDex2oatEnabled;
    }

    public static void setIsDex2oatEnabled(boolean enabled) {
        sDex2oatEnabled = enabled;
    }

    public static boolean isVMArt() {
        String version = System.getProperty("java.vm.version");
        return version != null && version.startsWith("2");
    }
}
