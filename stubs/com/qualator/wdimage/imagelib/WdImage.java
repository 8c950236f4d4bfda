// Stand-in for the maker's image library (wdimage): the bitmap format images are decoded into.
package com.qualator.wdimage.imagelib;

import android.graphics.Bitmap;

public class WdImage {

    private static final WdImage INSTANCE = new WdImage();

    private final Bitmap.Config imgFormat = Bitmap.Config.ARGB_8888;

    public static WdImage getInstance() {
        return INSTANCE;
    }

    public Bitmap.Config getImgFormat() {
        return imgFormat;
    }
}
