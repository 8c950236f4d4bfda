// Stand-in for the maker's upload library: bytes sent so far.
package com.jalnelix.android.lib.protocol.upload;

public interface WDUploadProgressListener {

    void onProgress(long uploadedLength, long totalLength, float percent);
}
