// Stand-in for the maker's upload library: turns a file into the one uploaded (e.g. compressed),
// then cleans up after the upload.
package com.jalnelix.android.lib.protocol.upload;

import java.io.File;

public interface FileTransformer {

    File transform(File source);

    void cleanup(File source, File transformed);
}
