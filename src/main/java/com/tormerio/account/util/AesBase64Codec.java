/*
 * Turns strings into Base64 text of their AES-encrypted UTF-8 bytes and back, using AesCipher with
 * the fixed key below; either direction returns null on any failure.
 */
package com.tormerio.account.util;

import android.util.Base64;

public class AesBase64Codec {

    /**
     * AesCipher only accepts a key exactly 16 characters long; any other length makes it return
     * null.
     */
    private static final String HS_AES_KEY = "YOUR_AES_KEY_16B";
    
    public static String encrypt(String plainText) {
        String base64Ret = null;
        try {
            byte[] ret = AesCipher.encrypt(plainText.getBytes("utf-8"), HS_AES_KEY);
            // DEFAULT inserts line breaks in the output; decoding with DEFAULT accepts them.
            byte[] base64 = Base64.encode(ret, Base64.DEFAULT);
            base64Ret = new String(base64, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Ret;
    }

    public static String decrypt(String base64Text) {
        String plainText = null;

        try {
            byte[] base64Bytes = Base64.decode(base64Text, Base64.DEFAULT);
            byte[] plainTextBytes = AesCipher.decrypt(base64Bytes, HS_AES_KEY);
            plainText = new String(plainTextBytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainText;
    }
}
