/*
 * Starts a ServiceManager the way main does and checks each layer of its setup over real HTTP. A
 * JDK HttpServer on a loopback port serves the bootstrap documents behind basic auth.
 * startLikeMain sets up the shared state: the command line goes through initialiseSystemContext,
 * then bootstrap, then a manager built from the SystemContext configuration. The shared manager,
 * the base URL and the stderr streams are created there once and released in stop. Other tests
 * build their own ServiceManager on a fresh port with serviceConfig or credentialsConfig, and shut
 * it down in a finally block.
 */
package com.renletro.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletro.jetty.JettyService;
import com.renletro.jetty.LogService;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.app.SystemContext;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Base64;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ServiceManager as main joins it: ServiceManager.properties and Service.properties (test
 * classpath), the command line, a bootstrap document behind basic auth, then the service it names.
 */
class ServiceManagerTest {

    /**
     * Shared by all tests; it holds err.log and the credential CSV files written by
     * credentialsConfig.
     */
    @TempDir
    static Path dir;

    /**
     * Serves the bootstrap documents; its port is read back by bootURL.
     */
    private static HttpServer bootServer;
    private static ServiceManager manager;
    private static String base;
    private static PrintStream originalErr, redirectedErr;

    @BeforeAll
    static void startLikeMain() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        bootServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bootServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only these two paths have a document; any other path gives null and so a 404.
            String doc = path.equals("/boot.properties") ? "servicemanager.main.class=com.renletro.jetty.JettyService\n"
                            : path.equals("/other.properties") ? "service.title=changed\n" : null;
            byte[] body = null == doc ? new byte[0] : doc.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // A length of -1 sends no body, which is what the 404 case needs; a 200 declares the
            // exact byte count.
            exchange.sendResponseHeaders(null == doc ? 404 : 200, null == doc ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("boot") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "boot".equals(user) && "pw".equals(password);
            }
        });
        bootServer.start();

        int port = freePort();
        base = "http://localhost:" + port;
        // initialiseSystemContext points System.err at the file named by "stderr"; the finally
        // block captures that stream and restores the console one, even if initialisation throws.
        originalErr = System.err;
        try {
            ServiceManager.initialiseSystemContext(new String[] {"service.port=" + port,
                "stderr=" + dir.resolve("err.log"), "networkaddress.cache.ttl=7",
                "bootstrap=" + bootURL("/boot.properties"), "bootstrap.user=boot", "bootstrap.password=pw",
                "bootstrap.realm=boot"});
        } finally {
            redirectedErr = System.err;
            System.setErr(originalErr);
        }
        // bootstrap reads its URL and credentials from the SystemContext configuration, so it must
        // run after initialiseSystemContext. The manager is built afterwards so that it sees the
        // main class from the boot document.
        bootstrap();
        manager = new ServiceManager(SystemContext.get().getConfiguration());
        assertTrue(manager.start());
    }

    @AfterAll
    static void stop() {
        // Null checks cover a startLikeMain that failed partway.
        if (null != manager) manager.shutdown();
        if (null != bootServer) bootServer.stop(0);
        // Closes the file stream only when it was really replaced; closing originalErr would close
        // the console's stderr.
        if (null != redirectedErr && originalErr != redirectedErr) redirectedErr.close();
    }

    @Test
    void configurationLayersPropertiesFilesThenCommandLine() throws Exception {
        // Service.properties overrides ServiceManager.properties; the command line port wins
        Reply status = call("GET", base + "/status", null, null);
        assertEquals(200, status.code);
        assertTrue(status.body.contains("service_name=\"managed\""), status.body);

        // The ttl given on the command line ends up as a java.security property, not just a
        // configuration value.
        assertEquals("7", Security.getProperty("networkaddress.cache.ttl"));
        assertNotSame(originalErr, redirectedErr);
        // Writing through the captured stream and reading the first line of err.log proves that
        // stderr was sent to that file.
        redirectedErr.println("to the file");
        assertEquals("to the file", Files.readAllLines(dir.resolve("err.log")).get(0));
    }

    @Test
    void bootstrapDocumentChoosesMainClass() {
        // The main class comes only from the bootstrap document, since the command line does not
        // name one.
        assertEquals(JettyService.class, manager.getService().getClass());
    }

    @Test
    void failingBootstrapLeavesConfiguration() throws Exception {
        Configuration system = SystemContext.get().getConfiguration();
        // A wrong password makes the boot server answer 401. bootstrap must return normally, or
        // invoke would throw, and it must add nothing to the configuration. These options stay
        // changed on the shared configuration after the test.
        system.setProperty(ServiceManager.OPTION_BOOTSTRAP, bootURL("/other.properties"));
        system.setProperty(ServiceManager.OPTION_BOOTSTRAP_PASS, "wrong");
        bootstrap();
        assertNull(system.getProperty("service.title"));

        // Valid credentials on a path without a document give a 404, which must also leave
        // service.title unset.
        system.setProperty(ServiceManager.OPTION_BOOTSTRAP, bootURL("/missing.properties"));
        system.setProperty(ServiceManager.OPTION_BOOTSTRAP_PASS, "pw");
        bootstrap();
        assertNull(system.getProperty("service.title"));
    }

    @Test
    void statusHandlerAnswersAndSwitchesStatistics() throws Exception {
        assertTrue(call("GET", base + "/status/statistics", null, null).body.contains("service.uptime"));
        assertTrue(call("GET", base + "/status/reports", null, null).body.startsWith("<user-reports"));

        // Both a form body "statistics=false" and a bare "true" are accepted, and the reply echoes
        // the new setting; "maybe" is neither and gives 400.
        Reply off = call("POST", base + "/status/statistics", null, "statistics=false");
        assertEquals("200 statistics=false", off.code + " " + off.body);
        assertTrue(call("GET", base + "/status", null, null).body.contains("statistics=\"false\""));
        assertEquals("statistics=true", call("POST", base + "/status/statistics", null, "true").body);
        assertEquals(400, call("POST", base + "/status/statistics", null, "maybe").code);
    }

    @Test
    void customHandlersReplaceStatsAndWrapReadOnly() throws Exception {
        // /metrics answers, /stats answers 404, and /echo allows GET but refuses POST with 405.
        assertEquals(200, call("GET", base + "/metrics", null, null).code);
        assertEquals(404, call("GET", base + "/stats", null, null).code);
        assertEquals(200, call("GET", base + "/echo", null, null).code);
        assertEquals(405, call("POST", base + "/echo", null, "body").code);
    }

    @Test
    void basicAuthChallengesAndKeepsUsersToTheirRealm() throws Exception {
        // The realm column puts alice in admin and bob in ops; each realm pattern below decides
        // which paths need that realm.
        Configuration config = credentialsConfig("users.csv", "username,password,realm\nalice,secret,admin\nbob,hunter2,ops\n");
        config.setProperty("realm.admin.pattern", "/status/*");
        config.setProperty("realm.ops.pattern", "/stats/*");
        // A fresh Configuration carries none of the shared handlers, so the status handler is
        // registered here by property.
        config.setProperty("url.handler.status.class", "com.renletro.jetty.handler.StatusHandler");
        config.setProperty("url.handler.status.pattern", "/status");
        ServiceManager secured = new ServiceManager(config);
        try {
            assertTrue(secured.start());
            String url = "http://localhost:" + config.getProperty(Service.OPTION_SERVICE_PORT);
            Reply challenge = call("GET", url + "/status", null, null);
            // Without credentials the reply is a 401 whose challenge names the realm that owns
            // /status.
            assertEquals("401 Basic realm=admin", challenge.code + " " + challenge.challenge);
            assertEquals(200, call("GET", url + "/status", "alice:secret", null).code);
            assertEquals(401, call("GET", url + "/status", "alice:wrong", null).code);
            // bob's password is right, but he belongs to ops, not admin, so /status still refuses
            // him.
            assertEquals(401, call("GET", url + "/status", "bob:hunter2", null).code);
            assertEquals(200, call("GET", url + "/stats", "bob:hunter2", null).code);
        } finally {
            secured.shutdown();
        }
    }

    @Test
    void credentialsWithoutARealmColumnStartAndProtectNoRealm() throws Exception {
        // This CSV has no realm column. The test expects the service to start anyway, with /stats
        // served without credentials despite the ops pattern.
        Configuration config = credentialsConfig("no-realm.csv", "username,password\nalice,secret\n");
        config.setProperty("realm.ops.pattern", "/stats/*");
        ServiceManager open = new ServiceManager(config);
        try {
            assertTrue(open.start());
            String url = "http://localhost:" + config.getProperty(Service.OPTION_SERVICE_PORT);
            assertEquals(200, call("GET", url + "/stats", null, null).code);
        } finally {
            open.shutdown();
        }
    }

    @Test
    void credentialColumnsNamedByOptionsWithASchemeAndNoRealm() throws Exception {
        // The usercredentials.field options rename the columns to login and secret; the extra
        // scheme column and the missing realm must not stop start.
        Configuration config = credentialsConfig("named.csv", "login,secret,scheme\nalice,pw,Basic\n");
        config.setProperty("usercredentials.field.username", "login");
        config.setProperty("usercredentials.field.password", "secret");
        ServiceManager named = new ServiceManager(config);
        try {
            assertTrue(named.start());
        } finally {
            named.shutdown();
        }
    }

    @Test
    void logServiceConfirmsEachRequest() throws Exception {
        Configuration config = serviceConfig(LogService.class);
        ServiceManager logging = new ServiceManager(config);
        try {
            assertTrue(logging.start());
            String url = "http://localhost:" + config.getProperty(Service.OPTION_SERVICE_PORT) + "/any/path";
            // LogService answers every path with protocol, method and full URL followed by
            // "received".
            assertEquals("HTTP/1.1 GET @ " + url + " received", call("GET", url, null, null).body);
            assertEquals("HTTP/1.1 POST @ " + url + " received", call("POST", url, null, "logged").body);
        } finally {
            logging.shutdown();
        }
    }

    @Test
    void missingOrUnknownMainClassFails() {
        // An empty Configuration lacks the main class, so the constructor throws before any
        // service exists.
        ConfigurationException missing = assertThrows(ConfigurationException.class,
                        () -> new ServiceManager(new Configuration()));
        assertTrue(missing.getMessage().startsWith(
                        "The required configuration parameters have not been supplied! Missing: "));
        assertTrue(missing.getMessage().contains(ServiceManager.OPTION_MAIN_CLASS));

        Configuration unknown = new Configuration();
        unknown.setProperty(ServiceManager.OPTION_MAIN_CLASS, "com.renletro.NoSuchService");
        ConfigurationException notFound = assertThrows(ConfigurationException.class, () -> new ServiceManager(unknown));
        assertTrue(notFound.getMessage().startsWith(
                        "Invalid Service Class [com.renletro.NoSuchService], could not create Class, check classpath"));
    }

    /**
     * Builds the smallest working setup: main class, a name taken from the simple class name, and
     * a fresh port.
     */
    private static Configuration serviceConfig(Class<?> mainClass) throws IOException {
        Configuration config = new Configuration();
        config.setProperty(ServiceManager.OPTION_MAIN_CLASS, mainClass.getName());
        config.setProperty(Service.OPTION_SERVICE_NAME, mainClass.getSimpleName());
        config.setProperty(Service.OPTION_SERVICE_PORT, freePort());
        return config;
    }

    private static Configuration credentialsConfig(String fileName, String csv) throws IOException {
        Path users = dir.resolve(fileName);
        Files.write(users, csv.getBytes(UTF_8));
        Configuration config = serviceConfig(JettyService.class);
        config.setProperty("user.credentials", users.toString());
        return config;
    }

    /**
     * Calls the static no-argument bootstrap method through reflection; any exception it throws
     * comes back wrapped by invoke.
     */
    private static void bootstrap() throws Exception {
        Method bootstrap = ServiceManager.class.getDeclaredMethod("bootstrap");
        bootstrap.setAccessible(true);
        bootstrap.invoke(null);
    }

    private static String bootURL(String path) {
        return "http://127.0.0.1:" + bootServer.getAddress().getPort() + path;
    }

    /**
     * The socket is closed when the method returns, so the port is free again for the service to
     * bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Holds the status code, the WWW-Authenticate header and the body text of one HTTP exchange.
     */
    private static final class Reply {
        int code;
        String body, challenge;
    }

    /**
     * Sends one request and collects the reply. user is "name:password" and is Base64-encoded into
     * a Basic Authorization header. A null body sends no content, and a null user sends no header.
     */
    private static Reply call(String method, String url, String user, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (null != user) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(UTF_8)));
        }
        if (null != body) {
            // setDoOutput must be set before getOutputStream; the body is written and closed
            // before the response is read.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.code = c.getResponseCode();
        reply.challenge = c.getHeaderField("WWW-Authenticate");
        // getInputStream throws for codes of 400 and above, so those replies are read from the
        // error stream, which can be null when there is no body.
        InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes the whole stream one token. A null stream or an empty stream
        // gives "" instead of throwing.
        try (Scanner s = null == in ? null : new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            reply.body = null != s && s.hasNext() ? s.next() : "";
        }
        return reply;
    }
}
