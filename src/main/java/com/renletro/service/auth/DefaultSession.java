package com.renletro.service.auth;

import java.sql.Timestamp;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Default session implementation. The session timeout is in minutes: a new session, or one whose
 * timeout is set or expiry extended, expires that many minutes after its last update.
 */
public class DefaultSession implements Session {

  private final String id;

  private int user;

  private Timestamp createdOn;

  private Timestamp expiresOn;

  private Timestamp updatedOn;

  /**
   * Field initialisers run before the constructor body, so the extendExpiry call there already
   * sees this default.
   */
  private long sessionTimeout = User.DEFAULT_SESSION_TIMEOUT;

  private String ip;

  private String agent = "";

  /**
   * Creates a new session with a new random id, starting now.
   */
  public DefaultSession() {
    this(UUID.randomUUID().toString());
  }

  /**
   * Creates the session with this id, starting now; a session read from storage then sets its own
   * timestamps.
   */
  public DefaultSession(String id) {
    this.id = id;
    this.createdOn = new Timestamp(System.currentTimeMillis());
    extendExpiry();
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getUser() {
    return user;
  }

  @Override
  public Session setUser(int userId) {
    this.user = userId;
    return this;
  }

  @Override
  public Timestamp getCreatedOn() {
    return createdOn;
  }

  @Override
  public Session setCreatedOn(Timestamp createdOn) {
    this.createdOn = createdOn;
    return this;
  }

  @Override
  public Timestamp getExpiresOn() {
    return expiresOn;
  }

  /**
   * The time left until expiry, 0 once expired.
   */
  @Override
  public long getExpiresIn(TimeUnit unit) {
    final long left = expiresOn.getTime() - System.currentTimeMillis();
    // Negative time left is clamped to 0, and convert truncates: 90 seconds left, asked in
    // MINUTES, gives 1.
    return unit.convert(Math.max(0L, left), TimeUnit.MILLISECONDS);
  }

  @Override
  public Session setExpiresOn(Timestamp expiresOn) {
    this.expiresOn = expiresOn;
    return this;
  }

  @Override
  public Timestamp getUpdatedOn() {
    return updatedOn;
  }

  @Override
  public Session setUpdatedOn(Timestamp updatedOn) {
    this.updatedOn = updatedOn;
    return this;
  }

  @Override
  public long getSessionTimeout() {
    return sessionTimeout;
  }

  /**
   * Sets the timeout in minutes and restarts the expiry from now.
   */
  @Override
  public void setSessionTimeout(long timeout) {
    this.sessionTimeout = timeout;
    // Restarts the clock from now, not from createdOn or the last update.
    extendExpiry();
  }

  /**
   * Marks the session updated now and moves its expiry to the timeout from now.
   */
  @Override
  public Timestamp extendExpiry() {
    final long now = System.currentTimeMillis();
    this.updatedOn = new Timestamp(now);
    // E.g. a timeout of 30 puts expiresOn 1,800,000 ms after now.
    this.expiresOn = new Timestamp(now + TimeUnit.MINUTES.toMillis(sessionTimeout));
    return expiresOn;
  }

  @Override
  public boolean expired() {
    // Strictly later: at the very millisecond of expiresOn the session is not yet expired, though
    // getExpiresIn already reports 0.
    return expiresOn.getTime() < System.currentTimeMillis();
  }

  @Override
  public void setIP(String ip) {
    this.ip = ip;
  }

  /**
   * A null agent is kept as "".
   */
  @Override
  public void setAgent(String agent) {
    this.agent = (null == agent) ? "" : agent;
  }

  @Override
  public String getIP() {
    return ip;
  }

  @Override
  public String getAgent() {
    return agent;
  }

  @Override
  public String toString() {
    // The agent is not included.
    return "DefaultSession:{id:" + id + ", user:" + user + ", createdOn:" + createdOn + ", updatedOn:" + updatedOn
        + ", expiresOn:" + expiresOn + ", timeout:" + sessionTimeout + ", ip:" + ip + "}";
  }
}
