// Stand-in for the maker's image-compress library: where the compressed image went, if anywhere.
package com.jalnelix.android.lib.imagecompress.base.result;

public class CompressResult {

    private final String outputPath;

    public CompressResult(String outputPath) {
        this.outputPath = outputPath;
    }

    public boolean isSuccess() {
        return outputPath != null;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
