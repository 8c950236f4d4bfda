// Stand-in for the buyer app's config agent: one value of an entry of the local settings file.
package com.fenvolin.qualator.buyer.appconfig;

public class ConfigAgent {

    public static String getConfigParams(String key, String name) {
        return ConfigUtil.getConfig(key, name);
    }
}
