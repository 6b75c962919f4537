package com.renletro.service.auth;

import com.renletro.service.utils.HMACHeader;
import com.renletro.utils.text.PasswordHash;
import com.renletro.utils.text.Strings;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * Default user implementation. The secret is kept as its stored hash, checked through the
 * PasswordHash named by the encryption; the API key is kept as Base64 text. An id of 0 means the
 * user is not stored yet.
 */
public class DefaultUser implements User {

  private int id;

  private String loginName;

  private Timestamp createdOn;

  private Timestamp updatedOn;

  private String locale;

  private int role;

  private String secret;

  private String encryption;

  private String homeURL;

  private String apiKey;

  private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;

  /**
   * Atomic so that concurrent increments from parallel logins each count and none is lost.
   */
  private final AtomicInteger loginCount = new AtomicInteger();

  public DefaultUser() {
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public User setId(int id) {
    this.id = id;
    return this;
  }

  @Override
  public Timestamp getCreatedOn() {
    return createdOn;
  }

  @Override
  public User setCreatedOn(Timestamp createdOn) {
    this.createdOn = createdOn;
    return this;
  }

  @Override
  public User setCreatedOn(long createdOn) {
    this.createdOn = new Timestamp(createdOn);
    return this;
  }

  @Override
  public Timestamp getUpdatedOn() {
    return updatedOn;
  }

  @Override
  public User setUpdatedOn(Timestamp updatedOn) {
    this.updatedOn = updatedOn;
    return this;
  }

  @Override
  public User setUpdatedOn(long updatedOn) {
    this.updatedOn = new Timestamp(updatedOn);
    return this;
  }

  @Override
  public User setLocale(String locale) {
    this.locale = locale;
    return this;
  }

  @Override
  public String getLocale() {
    return locale;
  }

  @Override
  public int getRole() {
    return role;
  }

  @Override
  public User setRole(int role) {
    this.role = role;
    return this;
  }

  /**
   * Checks the plain text secret against the stored hash; false when there is no stored secret or
   * the encryption is not a known PasswordHash.
   */
  @Override
  public boolean validateSecret(String secret) {
    final PasswordHash hash = PasswordHash.fromName(encryption);
    if (null == secret || null == hash || !hasValidSecret()) {
      return false;
    }
    // The plain text goes first, the stored hash second.
    return hash.matches(secret, this.secret);
  }

  /**
   * Signs the request with the header's algorithm and this user's API key, and compares the result
   * with the header's signature; false when the user has no API key.
   */
  @Override
  public boolean validateSignature(HttpServletRequest request, HMACHeader credentials) {
    if (null == credentials || null == credentials.getSignature() || Strings.isNull(apiKey)) {
      return false;
    }
    // The key is passed as its stored Base64 text, not as decoded bytes.
    return credentials.getSignature().equals(credentials.getEncryption().createSignature(request, apiKey));
  }

  @Override
  public String getLoginName() {
    return loginName;
  }

  @Override
  public User setLoginName(String loginName) {
    this.loginName = loginName;
    return this;
  }

  @Override
  public String getEncryption() {
    return encryption;
  }

  @Override
  public User setEncryption(String encryption) {
    this.encryption = encryption;
    return this;
  }

  /**
   * Stored by the enum name.
   */
  @Override
  public User setEncryption(PasswordHash encryption) {
    // validateSecret and setSecret(String, String) turn this name back into the PasswordHash with
    // fromName.
    this.encryption = (null == encryption) ? null : encryption.name();
    return this;
  }

  @Override
  public String getHomeURL() {
    return homeURL;
  }

  @Override
  public User setHomeURL(String value) {
    this.homeURL = value;
    return this;
  }

  /**
   * Kept as Base64 text.
   */
  @Override
  public User setAPIKey(byte[] apiKey) {
    this.apiKey = (null == apiKey) ? null : Strings.encodeAsBase64(apiKey);
    return this;
  }

  @Override
  public User setAPIKey(String apiKey) {
    this.apiKey = apiKey;
    return this;
  }

  /**
   * Sets the stored (already hashed) secret.
   */
  @Override
  public User setSecret(String secret) {
    // The encryption is not changed, so the hash must come from the scheme it already names.
    this.secret = secret;
    return this;
  }

  @Override
  public String getSecret() {
    return secret;
  }

  @Override
  public String getAPIKey() {
    return apiKey;
  }

  /**
   * Hashes the plain text secret with the named encryption.
   */
  @Override
  public User setSecret(String secret, String encryption) {
    final PasswordHash hash = PasswordHash.fromName(encryption);
    if (null == hash) {
      // An unknown name fails here with the secret and encryption left unchanged.
      throw new IllegalArgumentException("Unknown password encryption: " + encryption);
    }
    return setSecret(secret, hash);
  }

  /**
   * Hashes the plain text secret with the encryption and keeps both, so the stored hash always
   * matches the scheme used to check it.
   */
  @Override
  public User setSecret(String secret, PasswordHash encryption) {
    // Hashing comes first; if it throws, including on a null encryption, neither field has
    // changed.
    this.secret = encryption.hash(secret);
    this.encryption = encryption.name();
    return this;
  }

  /**
   * In minutes.
   */
  @Override
  public int getSessionTimeout() {
    return sessionTimeout;
  }

  @Override
  public void setSessionTimeout(int timeout) {
    // In minutes, as getSessionTimeout.
    this.sessionTimeout = timeout;
  }

  @Override
  public int getLoginCount() {
    return loginCount.get();
  }

  @Override
  public User setLoginCount(int count) {
    // Replaces the count outright.
    loginCount.set(count);
    return this;
  }

  /**
   * Returns the new count.
   */
  @Override
  public int incrementLoginCount() {
    return loginCount.incrementAndGet();
  }

  @Override
  public boolean hasValidSecret() {
    // A user without a stored secret fails validateSecret and is not active.
    return !Strings.isNull(secret);
  }

  /**
   * A user may be used while it holds a secret.
   */
  @Override
  public boolean isActive() {
    return hasValidSecret();
  }

  @Override
  public String toString() {
    // The secret and API key are left out.
    return "DefaultUser:{id:" + id + ", loginName:" + loginName + ", role:" + role + ", locale:" + locale
        + ", homeURL:" + homeURL + ", encryption:" + encryption + ", loginCount:" + loginCount + ", createdOn:"
        + createdOn + ", updatedOn:" + updatedOn + "}";
  }
}
