// Stand-in for the maker's upload library: the outcome of a single-file upload.
package com.jalnelix.android.lib.protocol.upload;

import java.io.File;

public interface WDUploadCallback {

    void onSuccess(File file, UploadResult result);

    void onError(File file, UploadException e);

    void onFinish(File file);
}
