// Stand-in for the maker's environment switch: "env" of the local settings file (Daily or Pre);
// none means the production environment.
package com.fenvolin.env;

import com.qualator.configcenter.ConfigCenter;

public class EnvController {

    private static final EnvController INSTANCE = new EnvController();

    public enum Env {
        Daily, Pre
    }

    public static EnvController getInstance() {
        return INSTANCE;
    }

    public Env getCurrentEnv() {
        String env = ConfigCenter.getInstance().getConfigSync("env", String.class);
        for (Env e : Env.values()) {
            if (e.name().equals(env)) {
                return e;
            }
        }
        return null;
    }
}
