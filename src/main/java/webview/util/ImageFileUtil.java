/*
 * Creates temporary image files in a cache directory. It also re-encodes a decoded image as JPEG
 * at falling quality until the bytes fit a limit, and returns them as unwrapped base64.
 */
package webview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 临时图片文件与JPEG转base64
 */

public class ImageFileUtil {

    /**
     * A new empty file in the external cache (the cache when there is none), or null.
     */
    public static File createTempImageFile(Context context, String suffix) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        try {
            // The "img_" prefix plus random digits and the suffix keeps names unique within the
            // directory.
            return File.createTempFile("img_", suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image as JPEG in base64; the quality drops by the scale until it fits in maxLength.
     */
    public static String toJpegBase64(String path, double scale, int maxLength) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // An unreadable path gives an empty string, not null.
            return "";
        }
        int quality = 100;
        byte[] bytes;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            // Quality falls by at least one each round: with scale 0.8 it goes 100, 80, 64; with
            // scale 1 it goes 100, 99, 98. The loop stops at quality 0, so the last bytes may
            // still exceed maxLength.
            quality = Math.min(quality - 1, (int) (quality * scale));
        } while (bytes.length > maxLength && quality > 0);
        bitmap.recycle();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
