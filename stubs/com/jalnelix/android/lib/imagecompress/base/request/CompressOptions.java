// Stand-in for the maker's image-compress library: size limits (0 = no limit) and the output format.
package com.jalnelix.android.lib.imagecompress.base.request;

import android.graphics.Bitmap;

public abstract class CompressOptions {

    public int maxFileSize;
    public int maxWidth;
    public int maxHeight;

    public abstract Bitmap.CompressFormat format();

    public abstract static class Builder {
        protected int maxFileSize;
        protected int maxWidth;
        protected int maxHeight;

        public Builder maxFileSize(int bytes) {
            maxFileSize = bytes;
            return this;
        }

        public Builder maxWidth(int width) {
            maxWidth = width;
            return this;
        }

        public Builder maxHeight(int height) {
            maxHeight = height;
            return this;
        }

        public abstract CompressOptions build();
    }
}
