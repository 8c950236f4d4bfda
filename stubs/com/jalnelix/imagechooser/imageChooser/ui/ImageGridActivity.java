// Stand-in for the image-chooser library's grid screen: the user picks images with the system
// picker (several in multi mode, at most the select limit when limited); they are copied into the
// cache and answered with result code 1004, "extra_result_items" and "isOrigin" false. A cancel
// finishes without a result.
package com.jalnelix.imagechooser.imageChooser.ui;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnelix.imagechooser.imageChooser.ImagePicker;
import com.jalnelix.imagechooser.imageChooser.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageGridActivity extends AppCompatActivity {

    private static final int REQUEST_PICK = 1;
    private static final int RESULT_CODE_ITEMS = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, ImagePicker.getInstance().isMultiMode());
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ImagePicker picker = ImagePicker.getInstance();
        File dir = new File(getCacheDir(), "image_chooser");
        dir.mkdirs();
        ArrayList<ImageItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            if (picker.isLimited() && items.size() >= picker.getSelectLimit()) {
                break;
            }
            File file = new File(dir, "pick_" + System.currentTimeMillis() + "_" + items.size());
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                continue;
            }
            ImageItem item = new ImageItem();
            item.path = file.getPath();
            items.add(item);
        }
        setResult(RESULT_CODE_ITEMS, new Intent().putExtra("extra_result_items", items).putExtra("isOrigin", false));
        finish();
    }
}
