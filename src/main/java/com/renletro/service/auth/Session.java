/*
 * Declares a login session: its id, owning user id, creation, update and expiry timestamps,
 * timeout, client IP and agent. Most setters return the session so calls can be chained, and there
 * are methods to extend the expiry and test whether it has passed.
 */
package com.renletro.service.auth;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

public interface Session {

  public String getId();

  public int getUser();

  public Session setUser(int userId);

  public Timestamp getCreatedOn();

  public Session setCreatedOn(Timestamp createdOn);

  public Timestamp getExpiresOn();

  public long getExpiresIn(TimeUnit unit);

  public Session setExpiresOn(Timestamp expiresOn);

  public Timestamp getUpdatedOn();

  public Session setUpdatedOn(Timestamp updatedOn);

  public long getSessionTimeout();

  public void setSessionTimeout(long timeout);

  public Timestamp extendExpiry();

  public boolean expired();

  public void setIP(String ip);

  public void setAgent(String agent);

  public String getIP();

  public String getAgent();

}
