// Stand-in for the maker's image-compress library: decodes the image, scales it down to the
// maximum width/height, then lowers the quality until it fits the maximum file size (Bitmap.compress).
package com.jalnelix.android.lib.imagecompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnelix.android.lib.imagecompress.base.request.CompressOptions;
import com.jalnelix.android.lib.imagecompress.base.request.CompressRequest;
import com.jalnelix.android.lib.imagecompress.base.result.CompressResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class VDImageCompress {

    private CompressRequest request;

    public static VDImageCompress with(Context context) {
        return new VDImageCompress();
    }

    public VDImageCompress addRequest(CompressRequest request) {
        this.request = request;
        return this;
    }

    public CompressResult compressSingleSync() {
        CompressOptions options = request.options;
        File out = new File(request.outPath);
        Bitmap bitmap = BitmapFactory.decodeFile(request.source.getAbsolutePath());
        if (bitmap == null || (out.exists() && !request.overwrite)) {
            return new CompressResult(null);
        }
        float scale = 1f;
        if (options.maxWidth > 0 && bitmap.getWidth() > options.maxWidth) {
            scale = (float) options.maxWidth / bitmap.getWidth();
        }
        if (options.maxHeight > 0 && bitmap.getHeight() * scale > options.maxHeight) {
            scale = (float) options.maxHeight / bitmap.getHeight();
        }
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        do {
            bytes.reset();
            bitmap.compress(options.format(), quality, bytes);
            quality -= 10;
        } while (options.maxFileSize > 0 && bytes.size() > options.maxFileSize && quality > 0);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bytes.writeTo(fos);
            return new CompressResult(out.getAbsolutePath());
        } catch (Exception e) {
            return new CompressResult(null);
        }
    }
}
