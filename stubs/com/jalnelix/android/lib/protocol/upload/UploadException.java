// Stand-in for the maker's upload library: a failed upload (server code, or HTTP status, or -1 for
// a network failure).
package com.jalnelix.android.lib.protocol.upload;

import java.io.File;

public class UploadException extends Exception {

    private final int code;
    private final String traceId;
    private final File currentFile;

    UploadException(int code, String message, String traceId, File currentFile) {
        super(message);
        this.code = code;
        this.traceId = traceId;
        this.currentFile = currentFile;
    }

    public int getCode() {
        return code;
    }

    public String getTraceId() {
        return traceId;
    }

    public File getCurrentFile() {
        return currentFile;
    }
}
