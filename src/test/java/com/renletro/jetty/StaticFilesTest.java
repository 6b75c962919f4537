/*
 * Starts three servers once for the whole class and checks over HTTP how each serves static files.
 * The three are an ExampleService serving src/static, a plain JettyService serving a temporary
 * directory under /files, and a SecuredService backed by a freshly created MariaDB database. The
 * checks cover content types, ETag and Last-Modified revalidation, choosing a localised file by
 * cookie, staying inside the served directory, and deflate encoding. The get helper sends one GET
 * without following redirects and gathers status, headers and an inflated body into an Answer.
 * Each service binds port 0, so requests read the real port back from getPort; stop shuts down
 * whichever services exist and drops the database.
 */
package com.renletro.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletro.service.ExampleService;
import com.renletro.service.Service;
import com.renletro.utils.app.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Static files: ExampleService serves src/static, a JettyService serves its static directory at
 * its static path, and a SecuredService serves it under its public router.
 */
class StaticFilesTest {

  /**
   * Server URL without a database, so CREATE and DROP can run while the test database does not yet
   * exist; the service gets DB appended.
   */
  private static final String DB_ROOT = "jdbc:mariadb://127.0.0.1:3306/";
  /**
   * The nanoTime suffix gives each run its own database name, so a database left by an earlier run
   * that never reached stop does not clash with CREATE DATABASE.
   */
  private static final String DB = "static_files_test_" + System.nanoTime();

  @TempDir
  static Path tmp;

  private static ExampleService example;
  private static JettyService files;
  private static SecuredService secured;
  /**
   * Kept so later tests can write sibling files beside en/page.txt and read its modification time.
   */
  private static Path page;

  @BeforeAll
  static void start() throws Exception {
    // ExampleService as its main method configures it, with a status handler for an XML answer
    Configuration config = base("example");
    // A relative path, resolved against the working directory, so the tests expect to run from the
    // project root.
    config.setProperty(Service.OPTION_FILE_SOURCE, "src/static");
    // Registers StatusHandler at "status" so that xmlAnswerNamesAStylesheetTheServiceServes has an
    // XML page to request.
    config.setProperty("url.handler.status.class", "com.renletro.jetty.handler.StatusHandler");
    config.setProperty("url.handler.status.pattern", "status");
    example = new ExampleService(config);
    assertTrue(example.start());

    // a plain JettyService serving a directory of its own at the path "files"
    Path dir = Files.createDirectories(tmp.resolve("static"));
    // The en and fr subdirectories hold the localised variants that the locale cookie chooses
    // between; a request without a cookie gets the en file.
    Files.createDirectories(dir.resolve("en"));
    Files.createDirectories(dir.resolve("fr"));
    page = Files.write(dir.resolve("en/page.txt"), "english".getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("fr/page.txt"), "francais".getBytes(StandardCharsets.UTF_8));
    // A zero-byte file, which filesAreServedAtTheStaticPathOnly expects to answer 404.
    Files.write(dir.resolve("empty.txt"), new byte[0]);
    // Written beside the served directory rather than inside it, as the target that a ".." locale
    // would reach.
    Files.write(tmp.resolve("secret.txt"), "outside".getBytes(StandardCharsets.UTF_8));
    config = base("files");
    config.setProperty(Service.OPTION_FILE_SOURCE, dir.toString());
    // Mounts the directory under /files, so /files/page.txt names a file while /page.txt must not.
    config.setProperty(Service.OPTION_FILE_PATH, "files");
    files = new JettyService(config);
    assertTrue(files.start());

    // a SecuredService on its own database, static files at the path "static"
    try (Connection c = DriverManager.getConnection(DB_ROOT, "root", ""); Statement s = c.createStatement()) {
      // DB is made only of letters, digits and underscores, so it is a valid identifier without
      // quoting.
      s.execute("CREATE DATABASE " + DB);
      s.execute("USE " + DB);
      // Splits schema.sql at each semicolon and runs the pieces one at a time in the new database.
      for (String sql : new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8).split(";")) {
        // (?m) makes ^ and $ match at every line, so pieces made only of -- comment lines or
        // whitespace, such as the tail after the last semicolon, are skipped instead of executed.
        if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
          s.execute(sql);
        }
      }
    }
    config = base("secured");
    config.setProperty(Service.OPTION_FILE_SOURCE, "src/static");
    config.setProperty(Service.OPTION_FILE_PATH, "static");
    // Points the service at the per-run database just filled with the schema.
    config.setProperty("jdbc.url", DB_ROOT + DB);
    config.setProperty("jdbc.user", "root");
    // EchoHandler goes on the protected router, reached in the test at /api/echo, where a request
    // without credentials expects 403.
    config.setProperty("protected.handler.echo.class", "com.renletro.jetty.handler.EchoHandler");
    config.setProperty("protected.handler.echo.pattern", "echo");
    secured = new SecuredService(config);
    assertTrue(secured.start());
  }

  @AfterAll
  static void stop() throws Exception {
    // A field stays null when setup failed before that service was built, hence the null check.
    for (JettyService service : new JettyService[] { example, files, secured }) {
      if (null != service) {
        service.shutdown();
      }
    }
    // IF EXISTS keeps cleanup from throwing when setup stopped before the database was created.
    try (Connection c = DriverManager.getConnection(DB_ROOT, "root", ""); Statement s = c.createStatement()) {
      s.execute("DROP DATABASE IF EXISTS " + DB);
    }
  }

  private static Configuration base(String name) {
    Configuration config = new Configuration();
    config.setProperty(Service.OPTION_SERVICE_NAME, name);
    config.setProperty(Service.OPTION_SERVICE_HOST, "localhost");
    // Port 0 lets the server pick a free port.
    config.setProperty(Service.OPTION_SERVICE_PORT, 0);
    return config;
  }

  /** Status, headers and body (inflated when deflated) of a GET with the given request headers. */
  private static Answer get(JettyService service, String path, String... headers) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + service.getPort() + path).openConnection();
    // Redirects are left unfollowed so the secured test can read the 302 and its Location itself.
    con.setInstanceFollowRedirects(false);
    // Headers are given as name, value pairs; an odd count makes headers[i + 1] throw.
    for (int i = 0; i < headers.length; i += 2) {
      con.setRequestProperty(headers[i], headers[i + 1]);
    }
    Answer answer = new Answer();
    // getResponseCode sends the request, so every request property must already be set.
    answer.status = con.getResponseCode();
    answer.headers = con.getHeaderFields();
    // HttpURLConnection throws from getInputStream for 4xx and 5xx answers, so those bodies come
    // from getErrorStream, which returns null when there is no body.
    InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream();
    // Only deflate is unwrapped; InflaterInputStream reads zlib-wrapped data, and any other
    // encoding is passed through as is.
    if (null != in && "deflate".equals(con.getHeaderField("Content-Encoding"))) {
      in = new InflaterInputStream(in);
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (null != in) {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        body.write(buffer, 0, n);
      }
      in.close();
    }
    // Always decoded as UTF-8, whatever charset the Content-Type names.
    answer.body = body.toString("UTF-8");
    return answer;
  }

  private static class Answer {
    int status;
    Map<String, List<String>> headers;
    String body;

    /**
     * First value of the header, or null when the answer lacks it.
     */
    String header(String name) {
      List<String> values = headers.get(name);
      return null == values ? null : values.get(0);
    }
  }

  @Test
  void exampleServiceServesItsStaticDirectory() throws IOException {
    Answer login = get(example, "/login.html");
    assertEquals(200, login.status);
    assertTrue(login.header("Content-Type").startsWith("text/html"));
    assertTrue(login.body.contains("login.user.name"));
    assertNotNull(login.header("ETag"));
    assertNotNull(login.header("Last-Modified"));
    assertNotNull(login.header("Expires"));

    // Sending the ETag back in If-None-Match expects 304 Not Modified with no body.
    assertEquals(304, get(example, "/login.html", "If-None-Match", login.header("ETag")).status);

    Answer icon = get(example, "/favicon.ico");
    assertEquals(200, icon.status);
    assertEquals("image/x-icon", icon.header("Content-Type"));

    // A file absent from src/static answers 404.
    assertEquals(404, get(example, "/missing.html").status);
    // the handlers registered by the service still answer their own paths
    assertEquals(200, get(example, "/time").status);
  }

  @Test
  void xmlAnswerNamesAStylesheetTheServiceServes() throws IOException {
    Answer status = get(example, "/status", "Accept", "application/xml");
    assertEquals(200, status.status);
    // Captures the href of a leading xml-stylesheet instruction; (?s) lets .* run across line
    // breaks. When the body does not start that way, replaceFirst returns it unchanged, which the
    // next assertion catches.
    String href = status.body.replaceFirst("(?s)^<\\?xml-stylesheet type=\"text/xsl\" href=\"([^\"]+)\"\\?>.*", "$1");
    assertNotEquals(status.body, href);
    // The href is requested as a path on the same service, so it has to be a path that service
    // serves.
    Answer xsl = get(example, href);
    assertEquals(200, xsl.status);
    assertTrue(xsl.body.contains("xsl:stylesheet"));
  }

  @Test
  void securedServiceServesStaticFilesUnderItsPublicRouter() throws IOException {
    // Without a session, /login on the secured service expects a redirect to the static login
    // page.
    Answer redirect = get(secured, "/login");
    assertEquals(302, redirect.status);
    // new URL requires an absolute Location; getPath drops scheme, host and port so the path can
    // be compared and requested.
    String location = new URL(redirect.header("Location")).getPath();
    assertEquals("/static/login.html", location);
    Answer login = get(secured, location);
    assertEquals(200, login.status);
    assertTrue(login.body.contains("login.user.password"));
    // favicon.ico is asked for at the root, outside /static, and still expects 200.
    assertEquals(200, get(secured, "/favicon.ico").status);
    // the protected router is not shadowed
    assertEquals(403, get(secured, "/api/echo").status);
  }

  @Test
  void filesAreServedAtTheStaticPathOnly() throws IOException {
    // Without a locale cookie the en variant is served.
    assertEquals("english", get(files, "/files/page.txt").body);
    assertEquals(404, get(files, "/page.txt").status);
    // empty.txt exists but holds zero bytes, and is expected to answer 404.
    assertEquals(404, get(files, "/files/empty.txt").status);
  }

  @Test
  void localeCookieChoosesTheLocalisedFile() throws IOException {
    assertEquals("francais", get(files, "/files/page.txt", "Cookie", "locale=fr").body);
    // A locale with no matching directory, here de, falls back to the en file.
    assertEquals("english", get(files, "/files/page.txt", "Cookie", "locale=de").body);
  }

  @Test
  void aPathOutsideTheDirectoryDoesNotEscapeIt() throws IOException {
    // the locale joins the lookup path, so ".." would reach the file next to the directory
    Answer outside = get(files, "/files/secret.txt", "Cookie", "locale=..");
    // Expects a 404 whose body does not contain the text of secret.txt.
    assertEquals(404, outside.status);
    assertTrue(!outside.body.contains("outside"));
  }

  @Test
  void changedFileIsServedAfresh() throws IOException {
    // Written into the en directory beside page.txt, so a request without a cookie finds it.
    Path changing = Files.write(page.resolveSibling("changing.txt"), "first".getBytes(StandardCharsets.UTF_8));
    String etag = get(files, "/files/changing.txt").header("ETag");
    Files.write(changing, "second version".getBytes(StandardCharsets.UTF_8));
    // The old ETag must not give 304: the content grew from 5 bytes ("first") to 14 ("second
    // version"), so the file differs even when both writes fall in the same second.
    Answer changed = get(files, "/files/changing.txt", "If-None-Match", etag);
    assertEquals(200, changed.status);
    assertEquals("second version", changed.body);
    assertNotEquals(etag, changed.header("ETag"));
  }

  @Test
  void ifModifiedSinceAnswers304OnlyWhenUnchangedSince() throws IOException {
    // HTTP date format; Locale.US keeps day and month names in English, and GMT is the zone HTTP
    // dates use.
    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    http.setTimeZone(TimeZone.getTimeZone("GMT"));
    File file = page.toFile();
    // Formatting drops milliseconds, so "before" is one minute earlier than the file and "at" is
    // its modification time truncated to the second.
    String before = http.format(new Date(file.lastModified() - 60000));
    String at = http.format(new Date(file.lastModified()));
    assertEquals(200, get(files, "/files/page.txt", "If-Modified-Since", before).status);
    assertEquals(304, get(files, "/files/page.txt", "If-Modified-Since", at).status);
  }

  @Test
  void textIsDeflatedWhenTheClientAcceptsIt() throws IOException {
    // Asking for deflate expects a deflate-encoded answer, which get inflates back to the original
    // text.
    Answer deflated = get(files, "/files/page.txt", "Accept-Encoding", "deflate");
    assertEquals("deflate", deflated.header("Content-Encoding"));
    assertEquals("english", deflated.body);
    // the deflated entry is not handed to a client that did not ask for it
    Answer plain = get(files, "/files/page.txt", "Accept-Encoding", "identity");
    assertNull(plain.header("Content-Encoding"));
    assertEquals("english", plain.body);
  }
}
