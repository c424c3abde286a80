/*
 * Encrypts or decrypts a byte array with AES, using the UTF-8 bytes of a 16-character string as
 * the key. Both methods apply the same checks: a null key, or a key of any other length, returns
 * null without touching the cipher. Cipher errors are thrown to the caller.
 */
package com.tormerio.account.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密算法工具类
 */
public class AesCipher {
    public static byte[] encrypt(byte[] content, String pwd) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] ret = null;
        // Length counts characters, not bytes. Sixteen ASCII characters give a 16-byte AES-128
        // key, but non-ASCII characters encode to more bytes, and any total other than 16, 24 or
        // 32 makes init throw InvalidKeyException.
        if (pwd != null && pwd.length() == 16) {
            byte[] rawKey = pwd.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            // The bare "AES" name leaves mode and padding to the provider's default; decrypt uses
            // the same name so the bytes round-trip.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            ret = cipher.doFinal(content);
        }
        return ret;
    }

    public static byte[] decrypt(byte[] content, String pwd) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] ret = null;
        if (pwd != null && pwd.length() == 16) {
            byte[] rawKey = pwd.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // doFinal can throw BadPaddingException when the content was not produced with this
            // key.
            ret = cipher.doFinal(content);
        }
        return ret;
    }
}
