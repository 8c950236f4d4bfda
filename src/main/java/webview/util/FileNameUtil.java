/*
 * Turns a url into a cache file name: the MD5 digest in hex, or the decimal string hash if hashing
 * fails.
 */
package webview.util;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 由url生成缓存文件名
 */

public class FileNameUtil {

    /**
     * The MD5 of the url in hex, so each url has its own file.
     */
    public static String fromUrl(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes("UTF-8"));
            // %032x keeps leading zeros, so every name has 32 hex digits; signum 1 keeps the
            // number positive.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            return String.valueOf(String.valueOf(url).hashCode());
        }
    }
}
