/*
 * Hashes the configured key with SHA-256 over its UTF-8 bytes and writes the 32 digest bytes as 64
 * lowercase hex characters. Both checked exceptions are rethrown unchecked.
 */
package com.tormerio.commons.connection.request;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns the configured HashKey into the key SignedRequest signs with: its SHA-256, as lowercase hex.
 */
public class KeyHasher {

    public static String hash(String key) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // %02x pads to two digits and formats a Byte as unsigned, so a byte of 10 gives
                // "0a" and a byte of -1 gives "ff".
                hash.append(String.format("%02x", bytes[i]));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
