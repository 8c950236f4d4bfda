// Stand-in for the buyer app's path helpers: folder and name of a path, and the file path of a
// media store entry.
package com.jalnelix.android.wdb.business.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class PathUtil {

    public static String getPicDir(String path) {
        return new File(path).getParentFile().getName();
    }

    public static String getNameFormPath(String path) {
        return new File(path).getName();
    }

    public static String getPicturePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.toString();
        } catch (Exception e) {
            return uri.toString();
        }
    }
}
