// Stand-in for the maker's support library (com.renletro.utils): random tokens from a secure random source.
package com.renletro.utils.data;

import java.security.SecureRandom;

/**
 * Makes random tokens: next() takes length bytes from a SecureRandom and turns them into text with
 * toChars, by default one character per byte from [a-z0-9] ([A-Za-z0-9] when case sensitive).
 * Safe to share between threads.
 */
public class Token {

  private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
  private static final char[] MIXED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

  private final SecureRandom random = new SecureRandom();
  private final int length;
  private final boolean caseSensitive;

  public Token(int length) {
    this(length, false);
  }

  public Token(int length, boolean caseSensitive) {
    if (length < 1) {
      throw new IllegalArgumentException("Token length must be positive: " + length);
    }
    this.length = length;
    this.caseSensitive = caseSensitive;
  }

  /** A new random token. */
  public String next() {
    byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    return toChars(bytes);
  }

  /** The number of random bytes behind each token (and the token's length with the default toChars). */
  public int length() {
    return length;
  }

  /** One character per byte. */
  protected String toChars(byte[] inputBytes) {
    char[] alphabet = caseSensitive ? MIXED : LOWER;
    char[] chars = new char[inputBytes.length];
    for (int i = 0; i < inputBytes.length; i++) {
      chars[i] = alphabet[(inputBytes[i] & 0xff) % alphabet.length];
    }
    return new String(chars);
  }
}
