package com.renletro.service.auth;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.text.PasswordHash;

import java.sql.Timestamp;

/**
 * A request to register a new user, identified by a token; once actioned it is linked to the user
 * created for it. The mutators return the registration for chaining.
 */
public interface Registration extends ToJSON {

  /**
   * A token is assigned from User.TOKENS when none is set.
   */
  public String getToken();

  public Registration setToken(String token);

  public String getApplication();

  public Registration setApplication(String application);

  /**
   * isValid depends only on this.
   */
  public String getLoginName();

  public Registration setLoginName(String loginName);

  public String getContactName();

  public Registration setContactName(String contactName);

  public String getEmail();

  public Registration setEmail(String email);

  /**
   * The secret as stored, i.e. hashed once it has been set with its encryption.
   */
  public String getSecret();

  /**
   * Sets the secret as given, with no hashing.
   */
  public Registration setSecret(String secret);

  /**
   * Hashes the plain text secret with the encryption and keeps both.
   */
  public Registration setSecret(String secret, PasswordHash encryption);

  public PasswordHash getEncryption();

  /**
   * Setting it alone does not rehash a secret already set.
   */
  public Registration setEncryption(PasswordHash encryption);

  public String getPublicDNS();

  public Registration setPublicDNS(String dns);

  public String getLocale();

  public Registration setLocale(String locale);

  public String getTimeZone();

  public Registration setTimeZone(String timeZone);

  /**
   * Never null; a registration not yet linked to a stored user holds a new, unsaved one.
   */
  public User getUser();

  /**
   * A null user makes getUser supply a new, unsaved one.
   */
  public Registration setUser(User user);

  /**
   * The token of the password reset linked to this registration, if any.
   */
  public String getPasswordReset();

  public Registration setPasswordReset(String token);

  public Timestamp getCreatedOn();

  public Registration setCreatedOn(Timestamp createdOn);

  public Timestamp getUpdatedOn();

  public Registration setUpdatedOn(Timestamp updatedOn);

  public Timestamp getSentOn();

  public Registration setSentOn(Timestamp sentOn);

  /**
   * May be null when there are no details; getDetail then returns null.
   */
  public Configuration getDetails();

  public Registration setDetails(Configuration details);

  public String getDetail(String name);

  /**
   * The detail as an int, or the default when it is missing or not a number.
   */
  public int getDetailAsInt(String name, int defaultValue);

  /**
   * True when the registration names a login.
   */
  public boolean isValid();

  /**
   * True when a user can be created at once, i.e. the registration holds a secret.
   */
  public boolean isActionable();

  /**
   * True when the secret was generated, so the user must choose a password through a reset.
   */
  public boolean shouldReset();

  /**
   * Sets a random secret, hashed with the encryption (BCrypt when none is set).
   */
  public Registration generateSecret();
}
