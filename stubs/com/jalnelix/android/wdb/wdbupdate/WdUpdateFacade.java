// Stand-in for the buyer app's download service: fetches the URL over HTTP (okhttp) into the
// app's Download folder in the background.
package com.jalnelix.android.wdb.wdbupdate;

import android.net.Uri;
import android.os.Environment;

import com.fenvolin.Globals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WdUpdateFacade {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void downloadFile(String url) {
        final File dir = Globals.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String name = Uri.parse(url).getLastPathSegment();
        final File file = new File(dir, name == null ? String.valueOf(System.currentTimeMillis()) : name);
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        dir.mkdirs();
                        Files.copy(r.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        });
    }
}
