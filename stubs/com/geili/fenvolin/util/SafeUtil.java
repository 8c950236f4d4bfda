// Stand-in for the maker's request-encryption library: its keys are not to be had, so the
// request is only encoded (Base64, no line breaks); the key id is carried beside it by the caller.
package com.geili.fenvolin.util;

import android.content.Context;

public class SafeUtil {

    public static String doEncryptRequestData(Context context, byte[] data, String keyId) {
        return Base64.encode(data);
    }
}
