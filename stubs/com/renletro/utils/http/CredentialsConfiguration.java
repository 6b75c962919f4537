// Stand-in for the maker's support library (com.renletro.utils.http): the credentials a service uses to call others.
package com.renletro.utils.http;

import java.util.Map;
import java.util.TreeMap;

import com.renletro.utils.app.Configuration;

/**
 * Named credentials held as properties {@code credentials.NAME.user}, {@code credentials.NAME.password},
 * and optionally {@code credentials.NAME.realm} and {@code credentials.NAME.scheme}.
 */
public class CredentialsConfiguration extends Configuration {

  private static final long serialVersionUID = 1L;

  public static final String PREFIX = "credentials.";
  public static final String USER = ".user";
  public static final String PASSWORD = ".password";
  public static final String REALM = ".realm";
  public static final String SCHEME = ".scheme";

  public CredentialsConfiguration(Configuration config) {
    super(config);
  }

  /** The credentials by name; an entry needs at least a user. */
  public Map<String, Credentials> getCredentialsMap() {
    Map<String, Credentials> map = new TreeMap<String, Credentials>();
    for (String key : getNames()) {
      if (key.startsWith(PREFIX) && key.endsWith(USER) && key.length() > PREFIX.length() + USER.length()) {
        String name = key.substring(PREFIX.length(), key.length() - USER.length());
        String base = PREFIX + name;
        String user = getProperty(key);
        if (null != user && 0 != user.length()) {
          map.put(name, new Credentials(user, getProperty(base + PASSWORD, ""),
              getProperty(base + REALM), getProperty(base + SCHEME)));
        }
      }
    }
    return map;
  }
}
