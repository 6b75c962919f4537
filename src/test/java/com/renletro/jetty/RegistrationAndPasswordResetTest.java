/*
 * Starts a GreenMail SMTP server on a free port and one SecuredService on a fresh database, with
 * the registration and reset handlers public and an echo handler protected. The tests then drive
 * registration and password reset over HTTP. They check status codes, the mails the service sends,
 * and rows in registrations, users and password_resets through the fixture's SQL helpers. Every
 * test shares the same service, database and mail server, so each test uses its own login names,
 * and mailTo finds a mail by recipient and subject rather than by order or count.
 */
package com.renletro.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renletro.jetty.SecuredServiceFixture.Reply;
import com.renletro.jetty.SecuredServiceFixture.Running;
import com.renletro.jetty.handler.DefaultPasswordResetHandler;
import com.renletro.jetty.handler.DefaultRegistrationHandler;
import com.renletro.jetty.handler.EchoHandler;

import java.net.ServerSocket;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Registration and password reset on a SecuredService with MariaDB, their e-mails sent to GreenMail.
 */
class RegistrationAndPasswordResetTest {

  private static final String JSON = "Content-Type: application/json";
  /**
   * Running.call splits each header string at its first colon into name and value.
   */
  private static final String FORM = "Content-Type: application/x-www-form-urlencoded";
  /**
   * Matches a standalone run of exactly 32 lowercase letters or digits; token() takes the first
   * such run in a mail body.
   */
  private static final Pattern TOKEN = Pattern.compile("\\b[a-z0-9]{32}\\b");

  /**
   * The fixture, mail server and running service are set once in start() and shared by all tests.
   */
  private static SecuredServiceFixture db;
  private static GreenMail mail;
  private static Running api;

  @BeforeAll
  static void start() throws Exception {
    int smtp;
    // Binding port 0 makes the system pick a free port; closing the socket releases that port so
    // GreenMail can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      smtp = free.getLocalPort();
    }
    mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    // This account matches mail.username and mail.password given to the service, so its SMTP login
    // is accepted.
    mail.setUser("noreply@accounts.example", "noreply", "mail-pw");
    mail.start();
    db = SecuredServiceFixture.create();
    // password.reset.expiry=60 is what the expiry test is built around: it backdates one reset by
    // 61 minutes and another by 59.
    api = db.start(
        "protected.handler.echo.class=" + EchoHandler.class.getName(), "protected.handler.echo.pattern=echo",
        "public.handler.register.class=" + DefaultRegistrationHandler.class.getName(),
        "public.handler.register.pattern=register",
        "public.handler.reset.class=" + DefaultPasswordResetHandler.class.getName(),
        "public.handler.reset.pattern=reset",
        "password.reset.expiry=60",
        "mail.smtp.host=127.0.0.1", "mail.smtp.port=" + smtp, "mail.smtp.ssl.enable=false",
        "mail.smtp.user=noreply@accounts.example", "mail.from=noreply@accounts.example",
        "mail.username=noreply", "mail.password=mail-pw", "mail.debug=false",
        "mail.support=support@accounts.example");
  }

  @AfterAll
  static void stop() throws Exception {
    // Either field may still be null if start() failed part way; closing the fixture also stops
    // the service it started.
    if (null != db) db.close();
    if (null != mail) mail.stop();
  }

  private static Reply login(String user, String password) throws Exception {
    // User and password are joined into the form unencoded, so they must not contain '&' or '='.
    return api.call("POST", "/login", "login.user.name=" + user + "&login.user.password=" + password, FORM);
  }

  private static Reply post(String path, String form) throws Exception {
    return api.call("POST", path, form, FORM);
  }

  /** The body of the mail with this subject sent to the address, waiting for it to arrive. */
  private static String mailTo(String address, String subject) throws Exception {
    // Mail can arrive after the HTTP reply, so this polls every 50 ms for up to 10 seconds.
    long end = System.currentTimeMillis() + 10000;
    do {
      for (MimeMessage m : mail.getReceivedMessages()) {
        // Only the first recipient of each message is compared.
        if (address.equals(m.getAllRecipients()[0].toString()) && subject.equals(m.getSubject())) {
          return GreenMailUtil.getBody(m);
        }
      }
      Thread.sleep(50);
    } while (System.currentTimeMillis() < end);
    // Throwing AssertionError makes a missing mail fail the test with the subject and address in
    // the message.
    throw new AssertionError("No mail '" + subject + "' to " + address);
  }

  private static String token(String body) {
    Matcher m = TOKEN.matcher(body);
    // The mail body is the assertion message, so a failure shows what was actually sent.
    assertTrue(m.find(), body);
    return m.group();
  }

  @Test
  void registrationWithAPasswordCreatesTheUserLogsItInAndMailsIt() throws Exception {
    Reply reply = api.call("POST", "/register",
        "{\"user_name\":\"carol@mail.example\",\"email\":\"carol@mail.example\",\"contact_name\":\"Carol\",\"password\":\"s3cret\"}",
        JSON);
    assertEquals(201, reply.code);
    // The session cookie from the 201 reply is accepted on the protected echo path, so
    // registration also logged the user in.
    assertEquals(200, api.call("GET", "/api/echo", null, "Cookie: session=" + reply.cookie("session")).code);
    assertTrue(mailTo("carol@mail.example", "Your registration").contains("Hello Carol,"));
    assertEquals(303, login("carol@mail.example", "s3cret").code);
  }

  @Test
  void registrationWithoutAPasswordMailsAResetTokenToChooseOne() throws Exception {
    Reply reply = api.call("POST", "/register", "{\"user_name\":\"dave@mail.example\",\"email\":\"dave@mail.example\"}", JSON);
    assertEquals(201, reply.code);
    String token = token(mailTo("dave@mail.example", "Your registration: choose a password"));
    // The mailed token is the one stored in the registrations.password_reset column.
    assertEquals(token, db.value("SELECT password_reset FROM registrations WHERE login_name = ?", "dave@mail.example"));

    assertEquals(204, post("/reset/" + token, "secret=chosen").code);
    assertEquals(303, login("dave@mail.example", "chosen").code);
  }

  @Test
  void registrationWithNeitherPasswordNorEmailIsOnlyStored() throws Exception {
    // With neither password nor email the reply is 202: a registrations row with a token is
    // stored, but no users row.
    assertEquals(202, api.call("POST", "/register", "{\"user_name\":\"erin\"}", JSON).code);
    assertNotNull(db.value("SELECT token FROM registrations WHERE login_name = ?", "erin"));
    assertNull(db.value("SELECT id FROM users WHERE login_name = ?", "erin"));
  }

  @Test
  void invalidRegistrationsAreRefused() throws Exception {
    assertEquals(400, api.call("POST", "/register", "{\"user_name\":", JSON).code);
    Reply empty = api.call("POST", "/register", "", JSON);
    assertEquals(400, empty.code);
    // HttpURLConnection files the status line under the null header key, so the refusal text is
    // read from there.
    assertTrue(empty.headers.get(null).get(0).contains("A new resource must be supplied"));
    // A registration without user_name is refused, and nothing is stored for its email.
    assertEquals(400, api.call("POST", "/register", "{\"email\":\"x@mail.example\"}", JSON).code);
    assertNull(db.value("SELECT token FROM registrations WHERE email = ?", "x@mail.example"));
  }

  @Test
  void resetByEmailMailsATokenThatChangesThePasswordOnce() throws Exception {
    db.createUser("ann@mail.example", "old", 0);
    assertEquals(202, post("/reset", "email=ann@mail.example&public_dns=elsewhere.example").code);
    String token = token(mailTo("ann@mail.example", "Reset your password"));
    // The stored public_dns is "localhost", not the posted value.
    assertEquals("localhost", db.value("SELECT public_dns FROM password_resets WHERE token = ?", token));

    assertEquals(204, post("/reset/" + token, "secret=new-one").code);
    mailTo("ann@mail.example", "Your password has been changed");
    assertEquals(303, login("ann@mail.example", "new-one").code);
    // Once the reset succeeds the old password fails with 400, and reusing the token gives 404, so
    // a token works once.
    assertEquals(400, login("ann@mail.example", "old").code);
    assertEquals(404, post("/reset/" + token, "secret=again").code);
  }

  @Test
  void resetNeedsAnActiveUserWithALoginThatIsAnEmail() throws Exception {
    db.createUser("bea@mail.example", "old", 0);
    db.createUser("frank", "old", 0);
    assertEquals(202, post("/reset", "username=bea@mail.example").code);
    mailTo("bea@mail.example", "Reset your password");
    // A reset by username needs a login that is an email address; "frank" gets 400 and no reset
    // row is created.
    assertEquals(400, post("/reset", "username=frank").code);
    assertNull(db.value("SELECT token FROM password_resets WHERE user_id = (SELECT id FROM users WHERE login_name = ?)", "frank"));
    // a user without a password is inactive
    db.update("INSERT INTO users (login_name, created_on, role) VALUES (?, NOW(3), ?)", "ina@mail.example", 0);
    assertEquals(400, post("/reset", "email=ina@mail.example").code);
  }

  @Test
  void unknownUsersAndBadTokensAreNotFound() throws Exception {
    // Unknown email, unknown username, a well-formed but unknown token and a malformed token all
    // give 404.
    assertEquals(404, post("/reset", "email=nobody@mail.example").code);
    assertEquals(404, post("/reset", "username=nobody").code);
    assertEquals(404, post("/reset/0123456789abcdef0123456789abcdef", "secret=x").code);
    assertEquals(404, post("/reset/not-a-token", "secret=x").code);
  }

  @Test
  void resetsOlderThanTheExpiryExpireAndAResetNeedsASecret() throws Exception {
    db.createUser("gus@mail.example", "old", 0);
    // Copies a user's id and login into a reset row whose created_on is moved back by the given
    // number of minutes.
    String insert = "INSERT INTO password_resets (token, email, user_id, created_on)"
        + " SELECT ?, login_name, id, NOW(3) - INTERVAL ? MINUTE FROM users WHERE login_name = ?";
    // Both tokens are 32 lowercase letters or digits, so they have the same shape as real tokens.
    String stale = "stale000000000000000000000000000";
    String fresh = "fresh000000000000000000000000000";
    db.update(insert, stale, 61, "gus@mail.example");
    db.update(insert, fresh, 59, "gus@mail.example");

    // run the scheduled expire.password.resets task now
    ((RunnableScheduledFuture<?>) api.service().getTaskServices().getScheduled("expire.password.resets")).run();

    // With expiry 60, the 61-minute reset gets expired_on set and then answers 404; the 59-minute
    // one still works.
    assertNotNull(db.value("SELECT expired_on FROM password_resets WHERE token = ?", stale));
    assertEquals(404, post("/reset/" + stale, "secret=new").code);
    // An empty body, with no secret, is refused with 400 and does not use up the token, since the
    // next call succeeds.
    assertEquals(400, post("/reset/" + fresh, "").code);
    assertEquals(204, post("/reset/" + fresh, "secret=new").code);
  }
}
