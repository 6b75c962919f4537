// Stand-in for the maker's support library (com.renletro.utils.http): a user name and password for a realm.
package com.renletro.utils.http;

import com.renletro.utils.text.Strings;

import java.io.Serializable;

/**
 * A user name, password, optional realm and optional authentication scheme. Credentials sort by
 * realm first (no realm first), then user name, scheme and password, so one realm's entries sit
 * together.
 */
public class Credentials implements Comparable<Credentials>, Serializable {

  private static final long serialVersionUID = 1L;

  private final String username;
  private final String password;
  private final String realm;
  private final String scheme;

  public Credentials(String username, String password, String realm) {
    this(username, password, realm, null);
  }

  public Credentials(String username, String password, String realm, String scheme) {
    this.username = username;
    this.password = password;
    this.realm = realm;
    this.scheme = scheme;
  }

  public String username() {
    return username;
  }

  public String realm() {
    return realm;
  }

  public String scheme() {
    return scheme;
  }

  public String getPassword() {
    return password;
  }

  /**
   * True when other has the same user name and password; realm and scheme are not compared. False
   * for null.
   */
  public boolean authenticate(Credentials other) {
    return null != other && null != username && null != password
        && username.equals(other.username) && password.equals(other.password);
  }

  /**
   * Splits "DOMAIN\\user" into { "DOMAIN", "user" }; a name without a domain gives { null, name }.
   */
  public static String[] splitDomain(String adUsername) {
    if (null == adUsername) {
      return new String[] { null, null };
    }
    int slash = adUsername.indexOf('\\');
    if (-1 == slash) {
      return new String[] { null, adUsername };
    }
    return new String[] { adUsername.substring(0, slash), adUsername.substring(slash + 1) };
  }

  @Override
  public int compareTo(Credentials o) {
    int c = Strings.compare(realm, o.realm);
    if (0 == c) c = Strings.compare(username, o.username);
    if (0 == c) c = Strings.compare(scheme, o.scheme);
    if (0 == c) c = Strings.compare(password, o.password);
    return c;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Credentials && 0 == compareTo((Credentials) o);
  }

  @Override
  public int hashCode() {
    int h = 17;
    h = 31 * h + (null == realm ? 0 : realm.hashCode());
    h = 31 * h + (null == username ? 0 : username.hashCode());
    h = 31 * h + (null == scheme ? 0 : scheme.hashCode());
    h = 31 * h + (null == password ? 0 : password.hashCode());
    return h;
  }

  /** Names the user, realm and scheme, never the password. */
  @Override
  public String toString() {
    return "Credentials[user=" + username + ", realm=" + realm + (null == scheme ? "" : ", scheme=" + scheme) + "]";
  }
}
