// Stand-in for the maker's download library: progress and outcome of a (multi-part) download.
package com.jalnelix.android.lib.protocol.download;

import java.io.File;

public interface WDMultiDownloadCallback {

    void onPartDownloadProgress(int partIndex, long progress, long total, float speedKbSeconds, long speedBytesSeconds);

    void onDownloadProgress(int completeCount, int count, float speedKbSeconds, long speedBytesSeconds);

    void onSuccess(File targetFile, long contentLength);

    void onFail(Throwable error);

    void onPartFail(int partIndex, Throwable e);

    void onPartSuccess(int partIndex, File targetFile, long targetStartPos, long targetEndPos);
}
