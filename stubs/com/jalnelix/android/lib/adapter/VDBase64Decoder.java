// Stand-in for the maker's Base64 adapter: the decoded bytes, or null for text that is not Base64.
package com.jalnelix.android.lib.adapter;

import android.util.Base64;

public class VDBase64Decoder {

    public byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
