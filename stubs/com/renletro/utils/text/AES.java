// Stand-in for the maker's support library (com.renletro.utils.text): AES-GCM encryption with a given key, as Base64 text.
package com.renletro.utils.text;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM/NoPadding with a random 12-byte IV for every message. The output is the Base64 of
 * IV + ciphertext (with its 16-byte tag).
 */
public class AES implements Cypher {

  static final int IV_LENGTH = 12;
  static final int TAG_BITS = 128;
  static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKey key;

  /**
   * @param key a 16, 24 or 32 byte AES key
   */
  public AES(byte[] key) {
    if (null == key || (16 != key.length && 24 != key.length && 32 != key.length))
      throw new IllegalArgumentException("An AES key must be 16, 24 or 32 bytes long");
    this.key = new SecretKeySpec(key, "AES");
  }

  @Override
  public String encrypt(String plainText) {
    if (null == plainText) return null;
    return Strings.encodeAsBase64(seal(key, new byte[0], plainText));
  }

  @Override
  public String decrypt(String encryptedText) {
    if (null == encryptedText) return null;
    return open(key, Strings.decodeFromBase64(encryptedText), 0);
  }

  /** prefix + IV + ciphertext of the UTF-8 text. */
  static byte[] seal(SecretKey key, byte[] prefix, String plainText) {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] sealed = cipher.doFinal(plainText.getBytes(Strings.UTF8_CHARACTERSET));
      return ByteBuffer.allocate(prefix.length + iv.length + sealed.length).put(prefix).put(iv).put(sealed).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("AES encryption failed: " + e, e);
    }
  }

  /** Reads IV + ciphertext starting at offset and gives the plain text back. */
  static String open(SecretKey key, byte[] data, int offset) {
    if (data.length < offset + IV_LENGTH + TAG_BITS / 8)
      throw new IllegalArgumentException("Not an encrypted text: too short");
    byte[] iv = Arrays.copyOfRange(data, offset, offset + IV_LENGTH);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] plain = cipher.doFinal(data, offset + IV_LENGTH, data.length - offset - IV_LENGTH);
      return new String(plain, Strings.UTF8_CHARACTERSET);
    } catch (AEADBadTagException e) {
      throw new IllegalArgumentException("Not an encrypted text, or encrypted with another key", e);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("AES decryption failed: " + e, e);
    }
  }
}
