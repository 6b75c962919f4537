package com.renletro.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletro.jetty.SecuredServiceFixture.Reply;
import com.renletro.jetty.SecuredServiceFixture.Running;
import com.renletro.service.auth.SessionContext;
import com.renletro.service.dao.auth.DefaultURLRealms;
import com.renletro.service.utils.HMAC;
import com.renletro.service.utils.HMACHeader;

import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SecuredService on MariaDB: login, sessions, basic auth, HMAC, realms and page view archiving.
 */
class SecuredServiceTest {

  private static final String ECHO = "/api/echo";
  private static final String ADMIN = "/api/admin";
  /**
   * Both handlers are EchoHandler, so /api/admin differs from /api/echo only through its realm.
   */
  private static final String[] HANDLERS = {
      "protected.handler.echo.class=" + com.renletro.jetty.handler.EchoHandler.class.getName(),
      "protected.handler.echo.pattern=echo",
      "protected.handler.admin.class=" + com.renletro.jetty.handler.EchoHandler.class.getName(),
      "protected.handler.admin.pattern=admin" };
  /** A session of the named user that expired an hour ago: its id, then the login name. */
  private static final String EXPIRED_SESSION = "INSERT INTO sessions (id, user_id, created_on, expires_on)"
      + " SELECT ?, id, NOW() - INTERVAL 2 HOUR, NOW() - INTERVAL 1 HOUR FROM users WHERE login_name = ?";

  private static SecuredServiceFixture db;
  private static Running api;
  /**
   * The user's Base64 API key, used as the HMAC secret when signing requests.
   */
  private static String aliceKey;

  @BeforeAll
  static void start() throws Exception {
    db = SecuredServiceFixture.create();
    // Role 1, which the admin realm does not grant until the realm test adds it.
    aliceKey = db.createUser("alice", "secret", 1);
    // /api/admin/* belongs to role 2 only
    db.update("INSERT INTO realms (id, name, priority, methods, url_patterns) VALUES (?, ?, ?, ?, ?)",
        1, "admin", 10, "GET,POST,PUT,PATCH,DELETE", "/api/admin/*");
    // Only role 2 may use the admin realm at first, so the role-1 user gets 403 there.
    db.update("INSERT INTO realm_auth (realm, role) VALUES (?, ?)", 1, 2);
    api = db.start(HANDLERS);
  }

  @AfterAll
  static void stop() throws Exception {
    if (null != db) db.close();
  }

  private static String basic(String user, String password) {
    return "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
  }

  private static Reply login(String user, String password) throws Exception {
    return api.call("POST", "/login", "login.user.name=" + user + "&login.user.password=" + password,
        "Content-Type: application/x-www-form-urlencoded");
  }

  @Test
  void loginGivesASessionCookieForTheApiUntilLogout() throws Exception {
    // With no credentials the protected path answers 403.
    assertEquals(403, api.call("GET", ECHO, null).code);

    Reply login = login("alice", "secret");
    assertEquals(303, login.code);
    String session = login.cookie("session");
    assertNotNull(session);
    // The cookie value is the id of a row in the sessions table.
    assertEquals(1L, ((Number) db.value("SELECT Count(*) FROM sessions WHERE id = ?", session)).longValue());

    assertEquals(200, api.call("GET", ECHO, null, "Cookie: session=" + session).code);

    Reply logout = api.call("POST", "/api/logout", null, "Cookie: session=" + session);
    // Logout answers 202, clears the cookie to an empty value and deletes the row, and the old
    // cookie is then refused with 403.
    assertEquals(202, logout.code);
    assertEquals("", logout.cookie("session"));
    assertEquals(0L, ((Number) db.value("SELECT Count(*) FROM sessions WHERE id = ?", session)).longValue());
    assertEquals(403, api.call("GET", ECHO, null, "Cookie: session=" + session).code);

    // A redirect to another host, written protocol-relative, is cut down to its path "/home".
    Reply elsewhere = api.call("POST", "/login", "login.user.name=alice&login.user.password=secret&login.redirect=//elsewhere.example/home",
        "Content-Type: application/x-www-form-urlencoded");
    assertEquals("/home", elsewhere.header("Location").get(0));
  }

  @Test
  void withoutProtectedHandlersTheServiceStartsWithNoApi() throws Exception {
    // A service started with no protected handlers has nothing at /api/echo, so the reply is 404.
    assertEquals(404, db.start().call("GET", ECHO, null).code);
  }

  @Test
  void basicAuthOpensTheApiWithTheRightPasswordOnly() throws Exception {
    assertEquals(200, api.call("GET", ECHO, null, basic("alice", "secret")).code);
    assertEquals(403, api.call("GET", ECHO, null, basic("alice", "wrong")).code);
  }

  @Test
  void wrongPasswordAtLoginGivesNoSession() throws Exception {
    Reply reply = login("alice", "wrong");
    assertEquals(400, reply.code);
    assertNull(reply.cookie("session"));
  }

  @Test
  void hmacSignedRequestIsAcceptedAndATamperedOneRefused() throws Exception {
    HttpURLConnection signed = api.open("GET", ECHO);
    // The Date header is set before signing because it is part of what the signature covers.
    signed.setRequestProperty("Date", "Sat, 12 Dec 2026 10:00:00 GMT");
    new HMACHeader("alice", HMAC.SHA256.createSignature(signed, aliceKey)).sign(signed);
    assertEquals(200, Running.send(signed, null).code);

    HttpURLConnection tampered = api.open("GET", ECHO);
    tampered.setRequestProperty("Date", "Sat, 12 Dec 2026 10:00:00 GMT");
    new HMACHeader("alice", HMAC.SHA256.createSignature(tampered, aliceKey)).sign(tampered);
    // Changing Date after signing makes the signature no longer match the request, so the reply is
    // 403.
    tampered.setRequestProperty("Date", "Sat, 12 Dec 2026 11:00:00 GMT");
    assertEquals(403, Running.send(tampered, null).code);
  }

  @Test
  void expiredSessionIsRefusedAndItsCookieCleared() throws Exception {
    // The session row still exists but expired an hour ago; it is refused and its cookie is
    // cleared.
    db.update(EXPIRED_SESSION, "expired-1", "alice");
    Reply reply = api.call("GET", ECHO, null, "Cookie: session=expired-1");
    assertEquals(403, reply.code);
    assertEquals("", reply.cookie("session"));
  }

  @Test
  void staleSessionsAreCleanedFromStorageAndCache() throws Exception {
    db.update(EXPIRED_SESSION, "stale-1", "alice");
    SessionContext context = api.service().getServiceContext();
    String live = login("alice", "secret").cookie("session");
    String cached = login("alice", "secret").cookie("session");
    // Three sessions: stale-1 exists only in storage, cached is in memory with its expiry moved
    // one second into the past, and live is valid.
    context.getSession(cached).setExpiresOn(new Timestamp(System.currentTimeMillis() - 1000));

    context.cleanSessions(); // the scheduled clean.stale.sessions task

    // Cleaning removes the expired stored row and the expired cached session, and leaves the live
    // session usable.
    assertNull(db.value("SELECT id FROM sessions WHERE id = ?", "stale-1"));
    assertNull(context.getSession(cached));
    assertNotNull(context.getSession(live));
    assertEquals(200, api.call("GET", ECHO, null, "Cookie: session=" + live).code);
  }

  @Test
  void realmsComeFromTheDatabaseAndReloadWhenTheyChange() throws Exception {
    SessionContext context = api.service().getServiceContext();
    // A separate realm reader on the same data source, used only to ask whether realms changed
    // since a timestamp.
    DefaultURLRealms realms = new DefaultURLRealms(api.service().getDataSource());
    Timestamp loaded = new Timestamp(System.currentTimeMillis());
    assertFalse(realms.haveChanged(loaded));
    assertEquals(403, api.call("GET", ADMIN, null, basic("alice", "secret")).code);

    // Granting role 1 marks the realms as changed; after loadRealms the user reaches /api/admin,
    // and revoking the grant restores 403.
    db.update("INSERT INTO realm_auth (realm, role) VALUES (?, ?)", 1, 1);
    assertTrue(realms.haveChanged(loaded));
    context.loadRealms(); // what the scheduled refresh.realms task does on a change
    assertEquals(200, api.call("GET", ADMIN, null, basic("alice", "secret")).code);

    loaded = new Timestamp(System.currentTimeMillis());
    db.update("DELETE FROM realm_auth WHERE realm = ? AND role = ?", 1, 1);
    assertTrue(realms.haveChanged(loaded));
    context.loadRealms();
    assertEquals(403, api.call("GET", ADMIN, null, basic("alice", "secret")).code);
  }

  @Test
  void pageViewsAreArchivedBeforeThePoolClosesWhenJettyIsAlreadyStopping() throws Exception {
    // A second service, so stopping it leaves the shared one running.
    Running second = db.start(HANDLERS);
    // Records a 120 latency for page "home" from a request whose User-Agent names a browser.
    Reply posted = second.call("POST", "/api/stats/timings/home", "120",
        "Content-Type: text/plain", basic("alice", "secret"), "User-Agent: Mozilla/5.0 Firefox/120.0");
    assertEquals(202, posted.code);

    // as at JVM exit, Jetty's stop-at-shutdown hook has begun stopping the server
    Thread hook = new Thread(() -> {
      try {
        // Stopping Jetty from another thread reproduces the stop-at-shutdown hook running while
        // the service shuts down.
        second.service().jettyServer.stop();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    hook.start();
    while (!second.service().jettyServer.isStopping() && !second.service().jettyServer.isStopped()) Thread.yield();
    // The service is shut down while Jetty is already stopping; the view must still be archived
    // before the pool closes.
    second.stop();
    hook.join();

    // The view is counted under the "All" browser tag, and its latency is stored as the maximum
    // under the browser's own tag.
    assertEquals(1, ((Number) db.value("SELECT page_views FROM page_view_stats WHERE page_name = ? AND browser_tag = ?", "home", "All")).intValue());
    assertEquals(120.0, ((Number) db.value("SELECT maximum_latency FROM page_view_stats WHERE page_name = ? AND browser_tag = ?", "home", "Firefox")).doubleValue());
  }
}
