// Stand-in for the buyer app's share library: copying a link to the clipboard and saving a
// picture from its URL into the public Pictures folder.
package com.jalnelix.android.wdb.share;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.business.tool.ImageSaveUtil;

import java.io.File;

public class WdShare {

    private static final WdShare INSTANCE = new WdShare();

    public static WdShare getInstance() {
        return INSTANCE;
    }

    public void shareToCopyUrl(Context context, String text) {
        AppUtil.copyToClipboard(text);
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
    }

    /** folder: under Pictures; callback may be null (the outcome is then shown as a toast). */
    public void savePicture(final Context context, String url, String folder, final ImageSaveUtil.DownloadCallback callback, String title) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        String path = new File(dir, (title == null ? "" : title) + System.currentTimeMillis() + ".jpg").getPath();
        ImageSaveUtil.downloadImageAsync(context, url, path, true, callback != null ? callback : new ImageSaveUtil.DownloadCallback() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onSuccess(String fileName) {
                Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
