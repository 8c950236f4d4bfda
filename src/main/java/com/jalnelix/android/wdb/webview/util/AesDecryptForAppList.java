/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing the ciphertext
 * around as Base64 text. Both methods build the key from the UTF-8 bytes of keyStr and build the
 * IV the same way. That is why decrypt(k, encrypt(k, s)) gives back s. Failures are logged and
 * produce a null result instead of an exception.
 */
package com.jalnelix.android.wdb.webview.util;

import android.util.Log;

import com.geili.fenvolin.util.Base64;
import com.qualator.framework.annotation.Export;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description: AES加密解密类
 */
@Export
public class AesDecryptForAppList {
    private static final String CHARSET = "UTF-8";
    /**
     * Java中支持的AES/CBC/PKCS7Padding 和 AES/CBC/PKCS5Padding两个模式。
     * 这是因为通常在Java中，PKCS5和PKCS7的具体实现是一样的。
     */
    private static final String KEY_ALGIROTHM = "AES";
    private static final String CIPHER_ALGIROTHM = "AES/CBC/PKCS5Padding";

    public static String encrypt(String keyStr, String encryptContent) {
        String encryptStr = null;
        try {
            Log.i("AesDecryptForAppList", "=========||encryptContent:{}||========");
            // AES accepts only 16, 24 or 32 key bytes; any other UTF-8 length of keyStr makes init
            // throw, and the method returns null.
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(CHARSET), KEY_ALGIROTHM);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGIROTHM);
            // A fresh block-size array, 16 bytes for AES; decrypt builds its IV identically, and
            // the round trip depends on that.
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParamsSpec);
            byte[] encryptedBytes = cipher.doFinal(encryptContent.getBytes(CHARSET));
            // Output is Base64 of the ciphertext, whose length is always a multiple of 16 bytes: 5
            // input bytes give 16, and 16 give 32.
            encryptStr = com.geili.fenvolin.util.Base64.encode(encryptedBytes);
        } catch (Exception e) {
            Log.e("AesDecryptForAppList", "AES加密失败,content is:{}." + e);
        }
        return encryptStr;
    }

    public static String decrypt(String keyStr, String encryptContent) {
        // Decoding runs before the try block, so anything it throws reaches the caller instead of
        // producing null.
        byte[] decodeBytes = Base64.decode(encryptContent);
        String content = null;
        try {
            Log.i("AesDecryptForAppList", "=========||decryptContent:{}||========" + encryptContent);
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(CHARSET), KEY_ALGIROTHM);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGIROTHM);
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParamsSpec);
            // A wrong key or altered input usually fails the padding check here and yields null.
            byte[] decryptedBytes = cipher.doFinal(decodeBytes);
            content = new String(decryptedBytes, CHARSET);
        } catch (Exception e) {
            Log.e("AesDecryptForAppList", "AES解密失败,encrypted:{}." + encryptContent + e);
        }
        return content;
    }

}
