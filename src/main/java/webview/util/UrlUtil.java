/*
 * Strips the fragment to make a page key: null gives "" and "a#b#c" gives "a".
 */
package webview.util;

/**
 * url工具
 */

public class UrlUtil {

    /**
     * The url without its fragment: a fragment change stays on the same page.
     */
    public static String pageKey(String url) {
        if (url == null) {
            return "";
        }
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
}
