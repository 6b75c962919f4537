/*
 * Declares a user account: id, timestamps, locale, role, login name, password encryption, home
 * URL, API key and secret, session timeout and login count. It also declares checks for a plain
 * secret and for an HMAC-signed request. Most setters return the user so calls can be chained, and
 * the timestamp setters accept either a Timestamp or a long.
 */
package com.renletro.service.auth;

import com.renletro.service.utils.HMACHeader;
import com.renletro.utils.data.Token;
import com.renletro.utils.text.PasswordHash;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

public interface User {
  public static final int GENERATED_PASSWORD_LENGTH = 10;
  /**
   * Shared token generator, built with the generated password length of 10.
   */
  public static final Token TOKENS = new Token(GENERATED_PASSWORD_LENGTH);
  
  public static final int DEFAULT_SESSION_TIMEOUT = 30;
  
  public int getId();

  public User setId(int id);

  public Timestamp getCreatedOn();

  public User setCreatedOn(Timestamp createdOn);
  
  public User setCreatedOn(long createdOn);

  public Timestamp getUpdatedOn();

  public User setUpdatedOn(Timestamp updatedOn);

  public User setUpdatedOn(long updatedOn);
  
  public User setLocale(String locale);
    
  public String getLocale();
  
  /**
   * This role id is the value RestRealm.authorised compares against a realm's role list.
   */
  public int getRole();
  
  public User setRole(int role);
  
  public boolean validateSecret(String secret);

  public boolean validateSignature(HttpServletRequest request, HMACHeader credentials);
  
  public String getLoginName();

  public User setLoginName(String loginName);

  public String getEncryption();

  public User setEncryption(String encryption);
  
  public User setEncryption(PasswordHash encryption);

  public String getHomeURL();

  public User setHomeURL(String value);

  public User setAPIKey(byte[] apiKey);
  
  public User setAPIKey(String apiKey);

  public User setSecret(String secret);
  
  public String getSecret();

  public String getAPIKey();

  public User setSecret(String secret, String encryption);
  
  public User setSecret(String secret, PasswordHash encryption);

  public int getSessionTimeout();

  public void setSessionTimeout(int timeout);

  public int getLoginCount();  
  
  public User setLoginCount(int count);
  
  public int incrementLoginCount();

  public boolean hasValidSecret();
  
  public boolean isActive();
}
