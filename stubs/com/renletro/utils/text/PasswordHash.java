// Stand-in for the maker's support library (com.renletro.utils.text): password hashing schemes (BCrypt via jbcrypt).
package com.renletro.utils.text;

/**
 * A password hashing scheme, stored by its name.
 */
public enum PasswordHash {

  BCrypt {
    @Override
    public String hash(String plain) {
      return org.mindrot.jbcrypt.BCrypt.hashpw(plain, org.mindrot.jbcrypt.BCrypt.gensalt());
    }

    @Override
    public boolean matches(String plain, String stored) {
      if (null == plain || null == stored) return false;
      try {
        return org.mindrot.jbcrypt.BCrypt.checkpw(plain, stored);
      } catch (IllegalArgumentException notBCrypt) {
        return false;
      }
    }
  };

  /** The stored form of a plain password. */
  public abstract String hash(String plain);

  /** True when the plain password gives the stored hash. */
  public abstract boolean matches(String plain, String stored);

  /** The scheme of that name, or null for null or an unknown name. */
  public static PasswordHash fromName(String name) {
    if (null == name) return null;
    for (PasswordHash hash : values()) {
      if (hash.name().equalsIgnoreCase(name.trim())) return hash;
    }
    return null;
  }
}
