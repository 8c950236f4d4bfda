// Stand-in for the maker's config library (ConfigMap): reads the settings file
// `configmap.properties` from the class path; a missing file or key gives the default.
package com.jalnelix.android.lib.configmap;

import java.io.InputStream;
import java.util.Properties;

public class ConfigMap {

    private static final ConfigMap DEFAULT = new ConfigMap("configmap.properties");

    private final Properties properties = new Properties();

    private ConfigMap(String file) {
        try (InputStream in = ConfigMap.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ConfigMap getDefault() {
        return DEFAULT;
    }

    public boolean isFastApp() {
        return Boolean.parseBoolean(properties.getProperty("fast_app", "false"));
    }
}
