package com.renletro.service.auth;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.Token;
import com.renletro.utils.http.ETag;
import com.renletro.utils.json.ToJSON;

import java.sql.Timestamp;

/**
 * A request to reset a user's password, identified by a token that is sent to the user by email;
 * the mutators return the reset for chaining.
 */
public interface PasswordReset extends ToJSON, ETag {
  /**
   * Reset tokens are 32 lowercase letters or digits.
   */
  public static final int TOKEN_LENGTH = 32;
  /**
   * One generator shared by every reset, producing tokens of TOKEN_LENGTH.
   */
  public static final Token TOKENS = new Token(TOKEN_LENGTH);

  /**
   * True while the reset has been neither used nor expired.
   */
  public boolean isActive();

  public User getUser();

  public PasswordReset setUser(User user);

  public String getEmail();

  /**
   * DefaultPasswordResetHandler sets this to the user's login name.
   */
  public PasswordReset setEmail(String email);

  public String getApplication();

  public PasswordReset setApplication(String application);

  public String getContactName();

  public PasswordReset setContactName(String contactName);

  public String getPublicDNS();

  public PasswordReset setPublicDNS(String dns);

  public String getLocale();

  public PasswordReset setLocale(String locale);

  /**
   * A token is assigned from TOKENS when none is set.
   */
  public String getToken();

  public PasswordReset setToken(String token);

  public Configuration getDetails();

  public String getDetail(String name);

  public PasswordReset setDetails(Configuration properties);

  public PasswordReset setDetail(String name, String value);

  public Timestamp getCreatedOn();

  public PasswordReset setCreatedOn(Timestamp createdOn);

  public Timestamp getSentOn();

  public PasswordReset setSentOn(Timestamp sentOn);

  public Timestamp getResetOn();

  public PasswordReset setResetOn(Timestamp resetOn);

  public Timestamp getExpiredOn();

  public PasswordReset setExpiredOn(Timestamp expiredOn);
}
