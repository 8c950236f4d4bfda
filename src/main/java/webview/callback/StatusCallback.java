/*
 * A single integer result; WebCacheManager.clearAll passes 0.
 */
package webview.callback;

public interface StatusCallback {
    void onResult(int clearResult);
}
