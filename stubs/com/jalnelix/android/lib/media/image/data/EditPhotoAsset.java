// Stand-in for the maker's media library: a picked photo; this stand-in neither edits nor crops,
// so only the raw path is set.
package com.jalnelix.android.lib.media.image.data;

import com.jalnelix.android.lib.media.base.AssetInterface;

public class EditPhotoAsset implements AssetInterface {

    private final String rawPath;

    public EditPhotoAsset(String rawPath) {
        this.rawPath = rawPath;
    }

    public String getNewLocalPath() {
        return null;
    }

    public String getCropPath() {
        return null;
    }

    public String getRawPath() {
        return rawPath;
    }
}
