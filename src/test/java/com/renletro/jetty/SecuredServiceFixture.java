package com.renletro.jetty;

import com.renletro.service.ServiceManager;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.text.PasswordHash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Test setup for services on MariaDB (127.0.0.1:3306, root, empty password): a database of its own
 * built from schema.sql, users and rows put in with plain SQL, and SecuredServices started through
 * ServiceManager on a free port. {@link #close()} stops every service it started and drops the
 * database.
 */
public final class SecuredServiceFixture implements AutoCloseable {

  public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
  public static final String USER = "root";

  private final String database;
  private final List<Running> started = new ArrayList<>();

  private SecuredServiceFixture(String database) {
    this.database = database;
  }

  /** Creates a uniquely named database with the tables of schema.sql. */
  public static SecuredServiceFixture create() throws IOException, SQLException {
    // Twelve hex characters from a UUID keep parallel runs apart; the name has 26 characters, well
    // under the MariaDB limit of 64.
    SecuredServiceFixture fixture =
        new SecuredServiceFixture("renletro_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
    try (Connection c = DriverManager.getConnection(SERVER, USER, "");
        Statement s = c.createStatement()) {
      // The name is written into the statement unquoted, which works because it holds only
      // letters, digits and underscores.
      s.executeUpdate("CREATE DATABASE " + fixture.database);
    }
    String schema;
    try (InputStream in = SecuredServiceFixture.class.getResourceAsStream("/schema.sql")) {
      // Comment lines are stripped before the split on ";", so that a semicolon inside a comment
      // does not cut a statement in two.
      schema = new String(readAll(in), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
    }
    try (Connection c = fixture.connect(); Statement s = c.createStatement()) {
      for (String statement : schema.split(";")) {
        // This skips empty pieces, such as the text after the last ";".
        if (!statement.trim().isEmpty()) s.executeUpdate(statement);
      }
    }
    return fixture;
  }

  public String database() {
    return database;
  }

  public String jdbcUrl() {
    return SERVER + database;
  }

  public Connection connect() throws SQLException {
    return DriverManager.getConnection(jdbcUrl(), USER, "");
  }

  /** Runs an INSERT, UPDATE or DELETE with its parameters; returns the rows changed. */
  public int update(String sql, Object... params) throws SQLException {
    // Each call uses a new connection in JDBC's default auto-commit mode, so the service sees the
    // change at once.
    try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
      // JDBC parameter indexes start at 1.
      for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
      return s.executeUpdate();
    }
  }

  /** The first column of the first row, or null when there is no row. */
  public Object value(String sql, Object... params) throws SQLException {
    try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
      try (ResultSet r = s.executeQuery()) {
        // A SQL NULL in the first column also gives null, the same as when there is no row.
        return r.next() ? r.getObject(1) : null;
      }
    }
  }

  /**
   * Stores a user with a BCrypt password, the given role and a random API key; returns the API key
   * (Base64), the secret for HMAC signatures.
   */
  public String createUser(String login, String password, int role) throws SQLException {
    // 32 random bytes encode to a Base64 key of 44 characters, with one "=" of padding.
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    String apiKey = Base64.getEncoder().encodeToString(key);
    update("INSERT INTO users (login_name, created_on, secret, api_key, encryption, locale, home_url, role)"
        + " VALUES (?, NOW(3), ?, ?, ?, ?, ?, ?)",
        login, PasswordHash.BCrypt.hash(password), apiKey, PasswordHash.BCrypt.name(), "en_GB", "/", role);
    return apiKey;
  }

  /**
   * Starts a SecuredService through ServiceManager on this database and a free port. Each extra
   * property is "name=value", as on the command line (e.g. "protected.handler.echo.class=...").
   */
  public Running start(String... properties) throws Exception {
    Configuration config = new Configuration();
    config.setProperty(ServiceManager.OPTION_MAIN_CLASS, SecuredService.class.getName());
    config.setProperty("service.name", "secured-test");
    config.setProperty("service.host", "localhost");
    // Port 0 makes the server pick a free port; port() reads the real one back from the service.
    config.setProperty("service.port", "0");
    config.setProperty("jdbc.url", jdbcUrl());
    config.setProperty("jdbc.user", USER);
    config.setProperty("jdbc.pool.size", "4");
    config.loadCommandLine(properties);
    ServiceManager manager = new ServiceManager(config);
    if (!manager.start()) throw new IllegalStateException("SecuredService did not start");
    Running running = new Running(manager);
    started.add(running);
    return running;
  }

  /** Stops the services still running and drops the database. */
  @Override
  public void close() throws SQLException {
    // The services are stopped first, because their pooled connections use the database that is
    // dropped next.
    for (Running r : started) r.stop();
    try (Connection c = DriverManager.getConnection(SERVER, USER, "");
        Statement s = c.createStatement()) {
      // IF EXISTS keeps a second close from failing.
      s.executeUpdate("DROP DATABASE IF EXISTS " + database);
    }
  }

  /** A started SecuredService. */
  public static final class Running {
    private final ServiceManager manager;

    private Running(ServiceManager manager) {
      this.manager = manager;
    }

    public SecuredService service() {
      return (SecuredService) manager.getService();
    }

    public int port() {
      return service().getPort();
    }

    /** The absolute URL of a path such as "/api/echo". */
    public String url(String path) {
      return "http://localhost:" + port() + path;
    }

    /** An unsent connection to the path, redirects not followed. */
    public HttpURLConnection open(String method, String path) throws IOException {
      HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
      c.setRequestMethod(method);
      // Redirects are not followed, so the tests can see the 303 and its Location header.
      c.setInstanceFollowRedirects(false);
      return c;
    }

    /** Sends a request; headers are "Name: value", body may be null. */
    public Reply call(String method, String path, String body, String... headers) throws IOException {
      HttpURLConnection c = open(method, path);
      for (String h : headers) {
        // Each header is split at its first colon, so a value with colons, such as a Date, stays
        // whole; a header with no colon throws.
        int colon = h.indexOf(':');
        c.setRequestProperty(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
      }
      return send(c, body);
    }

    /** Sends a prepared connection, with the body if not null, and reads the reply. */
    public static Reply send(HttpURLConnection c, String body) throws IOException {
      if (null != body) {
        // setDoOutput has to be called before getOutputStream.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      // This sends the request if it has not been sent yet.
      int code = c.getResponseCode();
      // getInputStream throws for codes from 400 up, so the error stream is read instead; it can
      // be null when there is no body.
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      String text = null == in ? "" : new String(readAll(in), StandardCharsets.UTF_8);
      return new Reply(code, c.getHeaderFields(), text);
    }

    public void stop() {
      // This check lets a test stop a service itself and close() run stop() on it again later.
      if (manager.isRunning()) {
        manager.shutdown();
        try {
          manager.awaitShutdown();
        } catch (InterruptedException e) {
          // Restores the interrupt flag that the catch cleared.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /** Status, headers and body of an HTTP reply. */
  public static final class Reply {
    public final int code;
    public final Map<String, List<String>> headers;
    public final String body;

    Reply(int code, Map<String, List<String>> headers, String body) {
      this.code = code;
      this.headers = headers;
      this.body = body;
    }

    public List<String> header(String name) {
      // The status line sits under a null key, and equalsIgnoreCase(null) is false, so that entry
      // is never matched.
      for (Map.Entry<String, List<String>> e : headers.entrySet()) {
        if (name.equalsIgnoreCase(e.getKey())) return e.getValue();
      }
      return Collections.emptyList();
    }

    /** The value of a cookie set by the reply, "" when it is cleared, null when not set. */
    public String cookie(String name) {
      for (String set : header("Set-Cookie")) {
        if (set.startsWith(name + "=")) {
          // "session=abc; Path=/" gives "abc", "session=; Max-Age=0" gives "", and a header with
          // no ";" gives the rest of the header.
          int end = set.indexOf(';');
          return set.substring(name.length() + 1, -1 == end ? set.length() : end);
        }
      }
      return null;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; -1 != (n = in.read(buffer));) out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
