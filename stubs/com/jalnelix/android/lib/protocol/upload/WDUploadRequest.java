// Stand-in for the maker's upload library: what to upload, where to (scope, flags) and whom to tell.
package com.jalnelix.android.lib.protocol.upload;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class WDUploadRequest {

    String scope;
    UploadFileType fileType = UploadFileType.IMAGE;
    boolean forceUnAdjust;
    boolean forcePrivate;
    boolean callbackOnUI;
    List<File> files = Collections.emptyList();
    FileTransformer transformer;
    WDUploadCallback callback;
    WDUploadBatchCallback batchCallback;
    WDUploadProgressListener progress;

    public WDUploadRequest context(Context context) {
        return this;
    }

    public WDUploadRequest scope(String scope) {
        this.scope = scope;
        return this;
    }

    public WDUploadRequest fileType(UploadFileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public WDUploadRequest forceUnAdjust(boolean forceUnAdjust) {
        this.forceUnAdjust = forceUnAdjust;
        return this;
    }

    public WDUploadRequest forcePrivate(boolean forcePrivate) {
        this.forcePrivate = forcePrivate;
        return this;
    }

    public WDUploadRequest callbackOnUI(boolean callbackOnUI) {
        this.callbackOnUI = callbackOnUI;
        return this;
    }

    public WDUploadRequest file(File file) {
        this.files = Collections.singletonList(file);
        return this;
    }

    public WDUploadRequest files(List<File> files) {
        this.files = files;
        return this;
    }

    public WDUploadRequest transformer(FileTransformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public WDUploadRequest callback(WDUploadCallback callback) {
        this.callback = callback;
        return this;
    }

    public WDUploadRequest batchCallback(WDUploadBatchCallback batchCallback) {
        this.batchCallback = batchCallback;
        return this;
    }

    public WDUploadRequest progress(WDUploadProgressListener progress) {
        this.progress = progress;
        return this;
    }
}
