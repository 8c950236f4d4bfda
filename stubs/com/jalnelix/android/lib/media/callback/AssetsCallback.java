// Stand-in for the maker's media library: the outcome of a pick.
package com.jalnelix.android.lib.media.callback;

import com.jalnelix.android.lib.media.base.AssetInterface;

import java.util.List;

public interface AssetsCallback {

    void onResult(List<AssetInterface> assets);

    void onFailed(int errorCode, String errorMsg);

    void onCancel();
}
