// Stand-in for the maker's URL helpers: the query parameters of a URL, decoded when asked.
package com.fenvolin.util;

import android.net.Uri;

import androidx.collection.ArrayMap;

public class Urls {

    public static ArrayMap<String, String> getEncodeParams(String url) {
        return getEncodeParams(url, false);
    }

    public static ArrayMap<String, String> getEncodeParams(String url, boolean decode) {
        ArrayMap<String, String> params = new ArrayMap<>();
        String query = Uri.parse(url).getEncodedQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                params.put(decode ? Uri.decode(key) : key, decode ? Uri.decode(value) : value);
            }
        }
        return params;
    }
}
