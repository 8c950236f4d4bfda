// Stand-in for the maker's upload library: the kind of file uploaded.
package com.jalnelix.android.lib.protocol.upload;

public enum UploadFileType {
    IMAGE
}
