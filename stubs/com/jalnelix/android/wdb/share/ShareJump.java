// Stand-in for the buyer app's share-to-app calls: no share apps here, so a share reports failure
// (through WDMessager "platform_share_fail", and to the QQ/QZone/Weibo listener for channels 3, 4
// and 5); saving (channel 7) writes the image to Pictures and reports "platform_share_success".
package com.jalnelix.android.wdb.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.wdb.share.interfaces.OnShareCallbackListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShareJump {

    private static OnShareCallbackListener sListener;
    private static boolean sVideo;

    public static void setOnShareCallbackListener(OnShareCallbackListener listener) {
        sListener = listener;
    }

    public static void setVideo(boolean video) {
        sVideo = video;
    }

    public static void share(Context context, Bitmap source, int channel, String from, String title, String objId) {
        if (channel == 7 && source != null) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, from + "_" + System.currentTimeMillis() + ".png"))) {
                source.compress(Bitmap.CompressFormat.PNG, 100, out);
                WDMessager.getInstance().post("platform_share_success");
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fail(channel);
    }

    public static void share(Context context, String title, String content, String imgUrl, String link, int channel,
                             String from, String extra, String copyText, String video, String music,
                             String miniPath, String miniId, boolean withShareTicket) {
        fail(channel);
    }

    private static void fail(int channel) {
        sVideo = false;
        if (sListener != null && channel == 3) {
            sListener.onIUiListenerErrorQQ(new UiError("no QQ app"));
        } else if (sListener != null && channel == 4) {
            sListener.onIUiListenerErrorQQZone(new UiError("no QQ app"));
        } else if (sListener != null && channel == 5) {
            sListener.onIUiListenerErrorWeiBo();
        }
        WDMessager.getInstance().post("platform_share_fail");
    }
}
