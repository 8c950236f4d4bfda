/*
 * Static image helpers: EXIF-based rotation of photos, file name extraction, removal of MediaStore
 * image rows, JPEG recompression with optional downscaling, and a temp directory under the
 * external cache. Each method stands alone and keeps no state;
 * ImageDownloadUtils.createLocalTmpFile takes its directory from getTempImageDir.
 */
package com.jalnelix.android.wdb.webview.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenvolin.Globals;
import com.qualator.framework.annotation.Export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description: 与图片有关的工具类
 */

@Export
public class ImageUtils {

    /**
     * 纠正拍照bitmap角度错误
     * @param path
     * @param bitmap
     * @return
     */
    private static Bitmap ratingImage(String path, Bitmap bitmap) {
        // Combines the two public steps: it reads the file's EXIF angle and returns a rotated copy
        // of the bitmap.
        int angle = readPictureDegree(path);  //获取原图片的角度
        return rotatingImageView(angle, bitmap);  //讲原图片的角度赋值给现在的图片
    }

    /**
     * 纠正拍照bitmap角度错误
     * @param angle
     * @param bitmap
     * @return
     */
    public static Bitmap rotatingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);//对matrix进行旋转
        // 创建新的图片
        System.out.println("angle2=" + angle);
        // The rotation is applied while copying the full bitmap with filtering; 90 or 270 degrees
        // swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 获取照片的角度
     * @param path
     * @return
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);//文件路径下的exif文件
            // A missing orientation reads as normal, and mirrored orientations match no case, so,
            // like a read failure, they give 0.
            int orietation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orietation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 提取传递路径中的文件名称
     * @param path
     * @return
     */
    public static String getFileName(String path) {
        // "a/b/c.jpg" gives "c.jpg", "a/b/" gives "", and a name with no slash gives null.
        int idx = path.lastIndexOf("/");
        if (idx != -1) {
            return path.substring(idx + 1, path.length());
        }
        return null;
    }

    /**
     * 删除系统缓存图片
     * @param context
     * @param filePath
     */
    public static void deleteImageThumb(Context context, String filePath) {
        if (context == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        // Removes only the MediaStore rows whose DATA column equals filePath exactly.
        context.getContentResolver().delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{filePath});
    }

    /**
     * 压缩图片: scaled down to maxWidth when it is set and smaller than the image, written as a
     * JPEG at quality
     */
    public static void compressFile(String srcPath, String dstPath, int quality, int maxWidth) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return;
        }
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            // Keeps the aspect ratio: 4000x3000 with maxWidth 1080 gives 1080x810. The floor of 1
            // covers very wide images, where 5000x2 at width 100 would compute 0.
            int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        // A failed decode has already returned without writing dstPath, and a write failure is
        // only printed, so both end with nothing for the caller to check.
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取临时缓存文件路径
     */
    public static File getTempImageDir(){
        return getTempImageDir(null);
    }

    /**
     * 获取临时缓存文件路径
     */
    public static File getTempImageDir(Context context){
        // A null context falls back to the application context.
        if ( context == null ) {
            context = Globals.getApplication();
        }

        File externalAppDir = context.getExternalCacheDir();

        // Creation results are not checked here; createLocalTmpFile checks the directory again and
        // calls mkdirs.
        if(externalAppDir != null && !externalAppDir.exists()) {
            externalAppDir.mkdir();
        }

        File dir = new File(externalAppDir, "kd_image_temp");
        if(!dir.exists()){
            dir.mkdir();
        }
        return dir;
    }
}
