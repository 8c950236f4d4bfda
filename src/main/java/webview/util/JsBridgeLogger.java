/*
 * Writes bridge diagnostics through Log.e under an empty log tag. The caller's tag and message are
 * joined with no separator, and a call where both are empty logs nothing.
 */
package webview.util;

import android.text.TextUtils;
import android.util.Log;

public class JsBridgeLogger {

    public static void logMessage(String message){
        logWithTag(null, message);
    }

    public static  void logWithTag(String tag, String message){
        if(TextUtils.isEmpty(tag) && TextUtils.isEmpty(message))
            return;
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(tag)){
            sb.append(tag);
            sb.append("");
        }
        if(!TextUtils.isEmpty(message)){
            sb.append(message);
        }
        Log.e("",sb.toString());
    }
}
