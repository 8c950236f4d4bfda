// Stand-in for the maker's remote config center: values come from the local settings file
// app_config.json (a JSON object) in the app's files folder, read on each call.
package com.qualator.configcenter;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.Globals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigCenter {

    private static final ConfigCenter INSTANCE = new ConfigCenter();

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    public <T> T getConfigSync(Context context, String key, Class<T> clazz) {
        File file = new File(context.getFilesDir(), "app_config.json");
        try {
            JSONObject config = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return config == null ? null : config.getObject(key, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public <T> T getConfigSync(String key, Class<T> clazz) {
        return getConfigSync(Globals.getApplication(), key, clazz);
    }
}
