/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string, and carries the
 * ciphertext as uppercase hex. getRawKey builds a 128-bit key: from a double SHA-1 digest on API
 * 17 and above, or from a seeded SHA1PRNG driving a KeyGenerator below that. The "AES"
 * transformation leaves mode and padding to the provider's defaults, so both sides must use the
 * same defaults.
 */
package com.belrino.tiger.utils;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
  private final static String HEX = "0123456789ABCDEF";

  private static void appendHex(StringBuffer sb, byte b) {
    // Writes the high nibble first; masking with 0x0f drops sign extension, so byte -1 becomes
    // "FF".
    sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
  }

  public static String decrypt(String seed, String encrypted)
      throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // The seed string is turned into bytes with the platform charset, so both sides must produce
    // the same seed bytes.
    byte[] rawKey = getRawKey(seed.getBytes());
    byte[] enc = toByte(encrypted);
    byte[] result = decrypt(rawKey, enc);
    // The decrypted bytes are turned into a String with the platform default charset.
    return new String(result);
  }

  private static byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    byte[] decrypted = cipher.doFinal(encrypted);
    return decrypted;
  }

  public static String encrypt(String seed, String cleartext) throws InvalidKeyException,
      NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    byte[] rawKey = getRawKey(seed.getBytes());
    byte[] result = encrypt(rawKey, cleartext.getBytes());
    return toHex(result);
  }

  private static byte[] encrypt(byte[] raw, byte[] clear) throws InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    byte[] encrypted = cipher.doFinal(clear);
    return encrypted;
  }

  private static byte[] getRawKey(byte[] seed) throws NoSuchAlgorithmException,
      NoSuchProviderException {
    // Used only below API 17; the other branch returns before it is touched.
    SecureRandom sr = null;
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    if (Build.VERSION.SDK_INT >= 17) {
      // The key SUN's SHA1PRNG gives for this seed (that provider is absent on Android):
      // its first output block, SHA-1 of SHA-1 of the seed, cut to 128 bits.
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      return Arrays.copyOf(sha.digest(sha.digest(seed)), 128 / 8);
    } else {
      sr = SecureRandom.getInstance("SHA1PRNG");
    }
    // Seeding before the generator is used makes the key depend on the seed.
    sr.setSeed(seed);
    kgen.init(128, sr);
    SecretKey skey = kgen.generateKey();
    byte[] raw = skey.getEncoded();
    return raw;
  }


  private static byte[] toByte(String hexString) {
    // An odd final character is ignored; non-hex pairs throw NumberFormatException, and "FF"
    // parses to 255, which byteValue turns into -1.
    int len = hexString.length()/2;
    byte[] result = new byte[len];
    for (int i = 0; i < len; i++)
      result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
    return result;
  }

  private static String toHex(byte[] buf) {
    // A null buffer gives an empty string.
    if (buf == null)
      return "";
    StringBuffer result = new StringBuffer(2*buf.length);
    for (int i = 0; i < buf.length; i++) {
      appendHex(result, buf[i]);
    }
    return result.toString();
  }


}
