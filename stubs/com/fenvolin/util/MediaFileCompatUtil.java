// Stand-in for the maker's media store helpers: a new image entry under Pictures/<dir>.
package com.fenvolin.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public class MediaFileCompatUtil {

    public static class Create {

        public static Uri createImageContentUriInPictures(Context context, String dir, String name) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + dir);
            values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
