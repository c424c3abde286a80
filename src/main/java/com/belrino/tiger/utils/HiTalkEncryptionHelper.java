/*
 * Helpers for AES encryption of strings with a 16-character key, Base64 text encoding, gzip
 * compression for uploads, a SHA-1 digest and a character filter. encrypt and decrypt are
 * inverses. encrptUpload encrypts, then gzips, then Base64-encodes, and decryptUpload undoes those
 * steps in reverse order. Every cipher method returns null instead of throwing when the key is
 * null or not exactly 16 characters long.
 */
package com.belrino.tiger.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HiTalkEncryptionHelper {

    /*
     * SHA-1 digest of the UTF-8 bytes of the string
     */
    public static byte[] SHA1(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] byteUtf8 = s.getBytes("utf-8");
        digest.update(byteUtf8, 0, byteUtf8.length);
        // Returns the 20 raw digest bytes, not a hex string.
        return digest.digest();
    }

    /*
     * Decrypt key length must be 16
     */
    public static String decrypt(String sSrc, String sKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String res = null;
        // Length is checked in chars, but getBytes below uses the platform charset, so a key with
        // non-ASCII chars can give a byte count other than 16. That changes the AES key size or
        // makes init throw InvalidKeyException.
        if (sKey == null || sKey.length() != 16) {
            return res;
        }

        byte[] raw = sKey.getBytes();
        SecretKeySpec sKeySpec = new SecretKeySpec(raw, "AES");
        // Plain 'AES' leaves mode and padding to the provider default, so whoever produced the
        // input must use the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
        // Base64.DEFAULT accepts the line breaks that encodeToString inserts, so output from
        // encrypt decodes here. A wrong key or altered input can throw BadPaddingException.
        byte[] decrypted = cipher.doFinal(Base64.decode(sSrc,Base64.DEFAULT));
        res = new String(decrypted, "utf-8");

        return res;
    }

    /*
     * Base64-decodes, decompresses, then AES-decrypts; key length must be 16
     */
    public static String decryptUpload(String sSrc, String sKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String res = null;
        if (sKey == null || sKey.length() != 16) {
            return res;
        }
        // Reverses encrptUpload: Base64 decode, then gunzip, then decrypt.
        byte[] sSrcByte = Base64.decode(sSrc,Base64.DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // unzip

        ByteArrayInputStream bais = new ByteArrayInputStream(sSrcByte);
        // Input that is not gzip data makes this constructor throw an IOException.
        GZIPInputStream gunzip = new GZIPInputStream(bais);
        byte[] buffer = new byte[1024];
        int offset;
        // read returns -1 at end of stream; each chunk of up to 1024 bytes is appended to out.
        while ((offset = gunzip.read(buffer)) >= 0) {
            out.write(buffer, 0, offset);
        }
        gunzip.close();
        bais.close();

        byte[] raw = sKey.getBytes();
        SecretKeySpec sKeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
        byte[] decrypted = cipher.doFinal(out.toByteArray());
        out.close();
        res = new String(decrypted, "utf-8");

        return res;
    }

    /*
     * AES encryption, gzip compression of the uploaded data
     */
    public static String encrptUpload(String sSrc, String sKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String res = null;
        /*
         * Key length, Must be 16
         */
        if (sKey == null || sKey.length() != 16) {
            return res;
        }

        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // Encryption comes before compression, so gzip works on the ciphertext.
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(encrypted);
        // close writes the gzip trailer, so out.toByteArray must come after it to hold the
        // complete stream.
        gzip.close();

        // With Base64.DEFAULT the text has a line break every 76 characters and one at the end.
        res = Base64.encodeToString(out.toByteArray(),Base64.DEFAULT);
        out.close();

        return res;
    }

    /*
     * AES-encrypts and Base64-encodes; key length must be 16
     */
    public static String encrypt(String sSrc, String sKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String res = null;
        if (sKey == null || sKey.length() != 16) {
            return res;
        }

        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));
        // Uses the same Base64 flags that decrypt decodes with, so the pair round-trips.
        res = Base64.encodeToString(encrypted,Base64.DEFAULT);

        return res;
    }

    /*
     * Returns every other character, starting with the first
     */
    public static String getOddChars(String s) {
        StringBuilder builder = new StringBuilder();
        // Example: 'abcde' gives 'ace', and an empty string gives an empty string.
        for (int i = 0; i < s.length(); i += 2) {
            builder.append(s.charAt(i));
        }
        return builder.toString();
    }
}
