package com.evdemex.util.CryptoLE;

import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts, decrypts and hashes assessment data. The cipher is RC4 keyed with the MD5 digest
 * of the key string's UTF-8 bytes; a hash is the MD5 of the encrypted bytes in upper-case hex.
 *
 * Every caller passes true, false for the two trailing flags (the key is digested, the data is
 * raw bytes, not hex text); that is the one form implemented here.
 */
public class Crypto
{
  /**
   * Hashes are upper-case, but checkHash compares ignoring case.
   */
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  public Crypto()
  {
  }

  /**
   * Encrypts text, taken as bytes in the given encoding. Returns null on failure.
   */
  public byte[] encrypt(String key, String text, String encoding, boolean digestKey, boolean hexData)
  {
    try
    {
      // A null key or text, or an unknown encoding, throws inside the try and so returns null.
      return rc4(key, text.getBytes(encoding));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Checks the hash of the encrypted data, decrypts it and decodes the text in the given
   * encoding. Returns null when the check or the decryption fails.
   */
  public String checkHashAndDecrypt(String key, String hash, byte[] data, String encoding, boolean digestKey, boolean hexData)
  {
    byte[] plain = checkHashAndDecrypt(key, hash, data, digestKey, hexData);
    try
    {
      return plain == null ? null : new String(plain, encoding);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Checks the hash of the encrypted data (a null hash skips the check) and decrypts it.
   * Returns null when the check or the decryption fails.
   */
  public byte[] checkHashAndDecrypt(String key, String hash, byte[] data, boolean digestKey, boolean hexData)
  {
    // The hash covers the encrypted bytes, so it is checked on the data as received, before
    // decrypting.
    if (hash != null && !checkHash(hash, data))
      return null;
    try
    {
      return rc4(key, data);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * RC4 is symmetric: the same call encrypts and decrypts.
   */
  private static byte[] rc4(String key, byte[] data) throws Exception
  {
    // MD5 always gives 16 bytes, so the RC4 key is 128 bits whatever the length of the key string.
    byte[] keyDigest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("ARCFOUR");
    // A new cipher is made for each call, so every message starts the keystream from its start.
    // This is why one call can decrypt what another encrypted.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyDigest, "ARCFOUR"));
    return cipher.doFinal(data);
  }

  /**
   * Returns the MD5 of the data in upper-case hex, or null when the data is null.
   */
  public static String generateHash(byte[] data)
  {
    if (data == null)
      return null;
    try
    {
      return byteArrayToHexString(MessageDigest.getInstance("MD5").digest(data));
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static boolean checkHash(String hash, byte[] data)
  {
    String actual = generateHash(data);
    // A null hash or null data gives false rather than an exception.
    return hash != null && actual != null && hash.equalsIgnoreCase(actual);
  }

  public static String byteArrayToHexString(byte[] data)
  {
    if (data == null)
      return null;
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++)
    {
      // The mask keeps negative bytes in range: for the byte -1, (-1 >> 4) is still -1, and & 0x0F
      // turns it into 15, so the byte becomes "FF".
      sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
    }
    return sb.toString();
  }
}
