/*
 * Declares two ThorApi-annotated calls: one that takes no arguments and returns nothing, and one
 * that delivers a fastjson JSONObject through a ThorCallback.
 */
package webview.thor;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;

public interface InnerApi {

    @ThorApi(name = "InnerApi.closeSession", scope = "", version = "1.0")
    void closeSession();

    @ThorApi(name = "InnerApi.getDialogStatus", scope = "", version = "1.0")
    void getDialogStatus(ThorCallback<JSONObject> callback);
}
