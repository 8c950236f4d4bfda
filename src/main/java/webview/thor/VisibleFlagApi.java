/*
 * Declares a matched pair of ThorApi calls in the ares scope that set and cancel a visible flag.
 * Each sends a RecommendVisibleRequest and receives a BoolResult through its ThorCallback.
 */
package webview.thor;

import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.wdb.webview.BoolResult;
import com.jalnelix.android.wdb.webview.bean.RecommendVisibleRequest;

public interface VisibleFlagApi {

    @ThorApi(name = "config.setVisibleFlag", scope = "ares", version = "1.0")
    void setVisibleFlag(RecommendVisibleRequest recVisReq, ThorCallback<BoolResult> result);

    @ThorApi(name = "config.cancelVisibleFlag", scope = "ares", version = "1.0")
    void cancelVisibleFlag(RecommendVisibleRequest recVisReq, ThorCallback<BoolResult> result);
}
