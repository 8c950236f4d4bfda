// Stand-in for the maker's upload library: the outcome of a batch upload (stops at the first failure).
package com.jalnelix.android.lib.protocol.upload;

import java.io.File;
import java.util.List;

public interface WDUploadBatchCallback {

    void onBatchSuccess(List<File> files, List<UploadResult> results);

    void onBatchError(List<File> files, File currentFile, UploadException e);

    void onBatchFinish(List<File> files);
}
