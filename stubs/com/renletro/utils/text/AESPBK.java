// Stand-in for the maker's support library (com.renletro.utils.text): AES-GCM encryption with a key derived from a password (PBKDF2), as Base64 text.
package com.renletro.utils.text;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives a 256-bit AES key from a password with PBKDF2WithHmacSHA256. Each instance draws a random
 * 16-byte salt; the output is the Base64 of salt + IV + ciphertext, so any instance holding the same
 * password can decrypt it, also after a restart.
 */
public class AESPBK implements Cypher {

  private static final int SALT_LENGTH = 16;
  private static final int ITERATIONS = 65536;
  private static final int KEY_BITS = 256;

  private final char[] password;
  private final byte[] salt = new byte[SALT_LENGTH];
  private final SecretKey key;

  public AESPBK(char[] password) {
    if (null == password || 0 == password.length)
      throw new IllegalArgumentException("An AES password must not be empty");
    this.password = password.clone();
    AES.RANDOM.nextBytes(salt);
    this.key = derive(salt);
  }

  @Override
  public String encrypt(String plainText) {
    if (null == plainText) return null;
    return Strings.encodeAsBase64(AES.seal(key, salt, plainText));
  }

  @Override
  public String decrypt(String encryptedText) {
    if (null == encryptedText) return null;
    byte[] data = Strings.decodeFromBase64(encryptedText);
    if (data.length < SALT_LENGTH)
      throw new IllegalArgumentException("Not an encrypted text: too short");
    byte[] used = Arrays.copyOf(data, SALT_LENGTH);
    SecretKey derived = Arrays.equals(salt, used) ? key : derive(used);
    return AES.open(derived, data, SALT_LENGTH);
  }

  private SecretKey derive(byte[] withSalt) {
    PBEKeySpec spec = new PBEKeySpec(password, withSalt, ITERATIONS, KEY_BITS);
    try {
      byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return new SecretKeySpec(raw, "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("AES key derivation failed: " + e, e);
    } finally {
      spec.clearPassword();
    }
  }
}
