// Stand-in for the maker's media library: a picked asset.
package com.jalnelix.android.lib.media.base;

public interface AssetInterface {
}
