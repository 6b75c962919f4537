// Stand-in for the maker's support library (com.renletro.utils.text): text encryption, with NONE as the identity.
package com.renletro.utils.text;

/**
 * Encrypts text to printable text and back.
 */
public interface Cypher {

  /** No encryption: both directions give the text back unchanged. */
  Cypher NONE = new Cypher() {
    @Override
    public String encrypt(String plainText) {
      return plainText;
    }

    @Override
    public String decrypt(String encryptedText) {
      return encryptedText;
    }

    @Override
    public String toString() {
      return "Cypher.NONE";
    }
  };

  String encrypt(String plainText);

  String decrypt(String encryptedText);
}
