// Stand-in for the maker's image-compress library: options for JPEG output.
package com.jalnelix.android.lib.imagecompress.jpeg;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.imagecompress.base.request.CompressOptions;

public class JpegCompressOptions extends CompressOptions {

    @Override
    public Bitmap.CompressFormat format() {
        return Bitmap.CompressFormat.JPEG;
    }

    public static class Builder extends CompressOptions.Builder {
        @Override
        public CompressOptions build() {
            JpegCompressOptions options = new JpegCompressOptions();
            options.maxFileSize = maxFileSize;
            options.maxWidth = maxWidth;
            options.maxHeight = maxHeight;
            return options;
        }
    }
}
