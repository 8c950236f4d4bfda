// Stand-in for the image-chooser library's settings and camera entry: the select settings are
// kept for ImageGridActivity (the system picker has its own look and thumbnails); takePicture asks the camera app for a picture into a new file in the
// cache, shared through the app's FileProvider.
package com.jalnelix.imagechooser.imageChooser;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.jalnelix.imagechooser.imageChooser.loader.WdImageLoader;

import java.io.File;

public class ImagePicker {

    private static final ImagePicker INSTANCE = new ImagePicker();

    private boolean multiMode;
    private int selectLimit = 9;
    private boolean limited;
    private File takeImageFile;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public void setThemeColor(int themeColor) {
    }

    public void setImageLoader(WdImageLoader imageLoader) {
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    public boolean isLimited() {
        return limited;
    }

    public void takePicture(Activity activity, int requestCode) {
        File dir = new File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        takeImageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".webview.provider", takeImageFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public File getTakeImageFile() {
        return takeImageFile;
    }
}
