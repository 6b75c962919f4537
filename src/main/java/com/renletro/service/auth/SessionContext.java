/*
 * Holds the in-memory cache of live sessions and their users for a secured REST service, along
 * with realms loaded from the database and the email templates. Each session is cached under its
 * id in two maps, one for the Session and one for its User, and each user is also cached by user
 * id. addUser fills all three maps and removeSession clears all three. initialise must run before
 * realms or templates are used: it loads realms first, then builds templates from configuration.
 * Database access for users, sessions and realms goes through the service's DataSource.
 */
package com.renletro.service.auth;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.SecuredService;
import com.renletro.service.RESTServiceContext;
import com.renletro.service.dao.ProvidesDatabase;
import com.renletro.service.dao.auth.DefaultSessions;
import com.renletro.service.dao.auth.DefaultURLRealms;
import com.renletro.service.dao.auth.DefaultUsers;
import com.renletro.service.dao.auth.Sessions;
import com.renletro.service.dao.auth.Users;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.jdbc.error.SQLError;
import com.renletro.utils.monitor.HasStats;
import com.renletro.utils.monitor.IntegerStat;
import com.renletro.utils.monitor.Stat;
import com.renletro.utils.text.EmailTemplates;
import com.renletro.utils.text.Strings;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionContext extends RESTServiceContext implements ProvidesDatabase {
  private static final Logger logger = LogManager.getLogger(SessionContext.class);

  private static final long serialVersionUID = 1L;

  /**
   * These maps are transient, so Java serialization of the context does not carry them.
   */
  protected transient ConcurrentHashMap<String,Session> sessions = new ConcurrentHashMap<String,Session>();
  protected transient ConcurrentHashMap<String,User> users       = new ConcurrentHashMap<String,User>();
  protected transient ConcurrentHashMap<Integer,User> userLookup = new ConcurrentHashMap<Integer,User>();
  protected transient List<RestRealm> realms;
  protected transient SecuredService service;  
  private transient EmailTemplates emailTemplates;
  
  public SessionContext(SecuredService context) {
    super(context);
    service = context;
  }
  
  public void initialise() throws ConfigurationException {
    // Read user realms
    loadRealms();
    // Initialise Email template processing
    initialiseEmailTemplates();
  }
  
  private void initialiseEmailTemplates() throws ConfigurationException {
    logger.info("Initialising Email templates...");
    emailTemplates = new EmailTemplates(getConfiguration());
  }
  
  public Session getSession(String sessionId) {
    return sessions.get(sessionId);
  }
  
  public User getUser(String sessionId) {
    return users.get(sessionId);
  }
  
  public User getUser(int user) {
    return userLookup.get(user);
  }
  
  public User findUserByName(String username) {
    if(null == Strings.emptyToNull(username)) return null;
    for(User u:users.values()) {
      if(username.equalsIgnoreCase(u.getLoginName())) return u;
    }
    return null;
  }
  /**
   * Scans every cached session belonging to the given user id and returns the first one that has
   * not expired. An expired match resets found to null and the scan continues, so null means the
   * user has no live session.
   */
  public Session findSessionForUser(User user) {
    if(null == user) return null;
    Session found = null;
    for(Map.Entry<String,User> e:users.entrySet()) {
      if(user.getId() != e.getValue().getId()) continue;
      found = sessions.get(e.getKey());
      if(null != found) {
        if(!found.expired()) break;
      }
      found = null;
    }
    return found;
  }

  /**
   * Realms are tried in the order loadRealms returned them, and the first whose method and URL
   * test passes wins. If no realms are loaded or none match, the permissive RestRealm.ALLOW is
   * returned.
   */
  public RestRealm getRealm(HttpServletRequest request) {
    final String method = request.getMethod();
    final String url = request.getRequestURI();
    if(null != realms) {
      for(RestRealm r:realms) {
        if(r.isMemberOf(method, url)) return r;
      }
    }
    return RestRealm.ALLOW;
  }
  
  public void loadRealms() {
    DefaultURLRealms dao = new DefaultURLRealms(getDataSource());
    try {
      realms = dao.loadRealms();
    } catch (SQLException e) {
      // The SQL failure is rethrown unchecked, so initialise does not declare SQLException.
      throw new RenletroRuntimeException("Failed to load Realms: " + e, e);
    }
  }
  
  public SecuredService getService() { return service; }
  
  public Session removeSession(final String sessionId) {
    final Session s = sessions.remove(sessionId);
    final User u = users.remove(sessionId);
    if(null != u) userLookup.remove(u.getId());
    return s;
  }
  
  /**
   * Loads the session's user from the database by its user id before caching both; a SQLException
   * is rethrown unchecked.
   */
  public void addSession(Session session) {
    Users dao = createUsersDAO();
    User user = null;
    try {
      user = dao.getById(session.getUser());      
      addUser(session, user);
    } catch (SQLException e) {
      throw new RenletroRuntimeException("Failed to load User: " + e, e);
    }    
  }
    
  public void addUser(Session session, User user) {
    sessions.put(session.getId(), session);
    users.put(session.getId(), user);
    userLookup.put(user.getId(), user);
    logger.debug("Added user={} and session={} to active users cache", user.getId(), session.getId());
  }
  
  /**
   * Deletes expired sessions in the database first, ignoring SQL failures, then evicts expired
   * sessions from the in-memory cache.
   */
  public void cleanSessions() {
    Sessions dao = createSessionsDAO();
    try {
      final int effected = dao.clean();
      if(0 != effected && logger.isInfoEnabled()) logger.info("Deleted " + effected + " expired sessions");
    }catch(SQLException suppress) { }
    
    // The current time is truncated to whole seconds before it is compared with each expiry; for
    // example, 12345 ms becomes 12000 ms.
    final Timestamp now = new Timestamp((System.currentTimeMillis() / 1000L) * 1000L);
    // Expired sessions are gathered first and then removed through removeSession, so the user maps
    // are cleared along with the session map.
    ArrayList<Session> expired = new ArrayList<Session>(sessions.size());
    for(Session s:sessions.values()) {
      if(s.getExpiresOn().before(now)) {
        expired.add(s);
      }
    }
    for(Session session:expired) removeSession(session.getId());
  }
  
  @Override
  public DataSource getDataSource() {
    return this.service.getDataSource();
  }

  @Override
  public SQLError getDataSourceError(final SQLException e) {
    return this.service.getDataSourceError(e);
  }
  
  public Users createUsersDAO() {
    return new DefaultUsers(getDataSource());
  }
  
  public Sessions createSessionsDAO() {
    return new DefaultSessions(getDataSource());
  }

  public Session createSession(User user) {
    return new DefaultSession();
  }

  public EmailTemplates getEmailTemplates() {
    return emailTemplates;
  }
  
  /**
   * Reports one integer statistic under the group sessions: the number of live cached sessions.
   * Whether statistics are on is read from the context.
   */
  public static final class Stats implements HasStats {

    private final SessionContext context;

    public Stats(final SessionContext context) {
      this.context = context;
    }

    public void statisticsOn(boolean flag) {
    }

    public boolean statisticsOn() {
      return context.statisticsOn();
    }

    public String statisticsGroup() {
      return "sessions";
    }

    public List<Stat> statistics() {
      List<Stat> stats = new ArrayList<Stat>();
      stats.add(new IntegerStat(statisticsGroup(), "live", context.sessions.size()));
      return stats;
    }
  }
}
