// Stand-in for the maker's media library: the kind of asset to pick.
package com.jalnelix.android.lib.media.base;

public enum WDMediaAssetType {
    IMAGE
}
