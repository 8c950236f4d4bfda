/*
 * Process-wide singleton that keeps string-keyed status callbacks and weakly held clear listeners.
 * clearAll reports result 0 to every stored callback, empties the map, then notifies the listeners
 * that are still reachable.
 */
package webview.cache;

import android.util.SparseArray;

import webview.callback.StatusCallback;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebCacheManager {

    private static final WebCacheManager INSTANCE = new WebCacheManager();

    public static final WebCacheManager getInstance(){
        return INSTANCE;
    }

    /**
     * LinkedHashMap keeps insertion order, so clearAll calls the callbacks in the order they were
     * added.
     */
    private Map<String, StatusCallback> statusCallbacks = new LinkedHashMap<>();
    private SparseArray<WeakReference<ClearListener>> listeners = new SparseArray<>();

    private WebCacheManager(){

    }

    public void clearAll(){
        // With an empty map nothing happens, and listeners are not notified either.
        if(statusCallbacks.size() > 0){
            for(Map.Entry<String, StatusCallback> entry: statusCallbacks.entrySet()){
                entry.getValue().onResult(0);
            }
            statusCallbacks.clear();
            notifyListeners();
        }
    }

    private void notifyListeners(){
        for(int i=0, len = listeners.size(); i < len; i++){
            // The weak reference may already be cleared; such entries are skipped but stay in the
            // array.
            ClearListener clearListener = listeners.valueAt(i).get();
            if(clearListener != null){
                clearListener.onCleared();
            }
        }
    }


    public interface ClearListener{
        void onCleared();
    }

}
