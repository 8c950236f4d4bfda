/*
 * Stores JS bridge callbacks by a string id, so one can be put once and taken back out by remove;
 * null or empty ids are ignored on both calls.
 */
package com.jalnelix.android.wdb.webview.cache;

import android.text.TextUtils;

import com.qualator.framework.annotation.Export;
import com.qualator.lib.wdjsbridge.interfaces.ICallback;

import java.util.HashMap;
import java.util.Map;

@Export
public class InterceptCallbackManager {

    /**
     * A plain HashMap with no locking; a second put with the same id replaces the earlier
     * callback.
     */
    private Map<String, ICallback> callbacks =new HashMap<>();

    public void put(String ucid, ICallback callback){
        if(!TextUtils.isEmpty(ucid))
            callbacks.put(ucid,callback);
    }

    public ICallback remove(String ucid){
        if(TextUtils.isEmpty(ucid))
            return null;
        return callbacks.remove(ucid);
    }

}
