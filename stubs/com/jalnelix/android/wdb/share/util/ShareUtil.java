// Stand-in for the buyer app's share tools: the share analytics keys and saving a picture as a
// JPEG file in the public Pictures folder (a sub-folder named by the caller), announced to the
// media scanner.
package com.jalnelix.android.wdb.share.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareUtil {

    public static final String APP_SHARE_LOG_VALUE = "app_share";
    public static final String APP_SHARE_LOG_KEY_FROM = "from";
    public static final String APP_SHARE_LOG_KEY_CHANNEL = "channel";
    public static final String QRCODE_LOG = "qrcode";

    /** Throws when the picture can't be written (no bitmap, no storage). */
    public static void savePictureBitmap(Context context, Bitmap bitmap, String folder, String name, String description)
            throws IOException {
        if (bitmap == null) {
            throw new IOException("no picture to save");
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        File file = new File(dir, name + "_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("can't write " + file);
            }
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
