// Stand-in for the maker's file helpers: whether a path lies in the app's own storage.
package com.fenvolin.util;

import android.content.Context;

import java.io.File;

public class FilePathUtil {

    public static boolean isPrivateFile(Context context, String path) {
        if (path == null) {
            return false;
        }
        File external = context.getExternalFilesDir(null);
        return path.startsWith(context.getFilesDir().getParent())
                || (external != null && path.startsWith(external.getParent()));
    }
}
