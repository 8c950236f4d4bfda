// Stand-in for the maker's image-compress library: one source file, its options and output path.
package com.jalnelix.android.lib.imagecompress.base.request;

import java.io.File;

public class CompressRequest {

    public final File source;
    public CompressOptions options;
    public String outPath;
    public boolean overwrite;

    private CompressRequest(File source) {
        this.source = source;
    }

    public static CompressRequest from(File source) {
        return new CompressRequest(source);
    }

    public CompressRequest setCompressOptions(CompressOptions options) {
        this.options = options;
        return this;
    }

    public CompressRequest setOutPath(String outPath, boolean overwrite) {
        this.outPath = outPath;
        this.overwrite = overwrite;
        return this;
    }
}
