/*
 * Starts two ExampleService instances once for the class and exercises their handlers over real
 * HTTP. The handlers covered are echo, time, fixed strings, cypher, range, accumulator and stats,
 * along with OPTIONS, HEAD and TRACE and the choice of representation by Accept header,
 * http-accept parameter or JSONP callback. The call helper sends any method with an optional body
 * and Accept header and returns the status, type, Allow header and body; get is the bodiless GET
 * form. Tests against tracedUrl rely on TRACE and encryption being on, and tests against plainUrl
 * rely on them being off. Accumulator series persist across tests on the same instance, so each
 * test posts under its own names.
 */
package com.renletro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletro.utils.app.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The demo service ExampleService, started on free ports and called over HTTP: "traced" through the
 * (name, host, port) constructor (http.trace and aes.password set), "plain" through a configuration
 * as main builds it (neither set).
 */
class ExampleServiceTest {

    private static ExampleService traced;
    private static ExampleService plain;
    private static String tracedUrl;
    private static String plainUrl;

    /** Status, Content-Type, Allow header and body of an answer. */
    private static final class Answer {
        int status;
        String type;
        String allow;
        String body;
    }

    @BeforeAll
    static void start() throws Exception {
        // The port is found free and released, then handed to the service to bind.
        int port = freePort();
        traced = new ExampleService("example-traced", "localhost", port);
        assertTrue(traced.start());
        tracedUrl = "http://localhost:" + port;

        plain = startPlain(freePort());
        // Read back from the running service rather than from the port that was passed in.
        plainUrl = "http://localhost:" + plain.getPort();
    }

    @AfterAll
    static void stop() {
        traced.shutdown();
        plain.shutdown();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick an unused port, reported by getLocalPort.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static ExampleService startPlain(int port) throws Exception {
        Configuration config = new Configuration();
        config.setProperty(Service.OPTION_SERVICE_NAME, "example-plain");
        config.setProperty(Service.OPTION_SERVICE_HOST, "localhost");
        config.setProperty(Service.OPTION_SERVICE_PORT, port);
        ExampleService service = new ExampleService(config);
        assertTrue(service.start());
        return service;
    }

    private static Answer call(String method, String url, String contentType, String body, String accept) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        // A null accept leaves HttpURLConnection's default Accept header in place.
        if (null != accept) {
            con.setRequestProperty("Accept", accept);
        }
        // contentType is used only when a body is sent; with no body no Content-Type is set.
        if (null != body) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            // The body is written and its stream closed before getResponseCode, which completes
            // the request.
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        answer.status = con.getResponseCode();
        answer.type = con.getContentType();
        answer.allow = con.getHeaderField("Allow");
        // Error answers are read from getErrorStream, since getInputStream throws for codes of 400
        // and up; it can be null when no body came.
        InputStream in = answer.status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        if (null != in) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; 0 < (n = stream.read(buffer)); ) {
                    read.write(buffer, 0, n);
                }
            }
        }
        answer.body = new String(read.toByteArray(), StandardCharsets.UTF_8);
        con.disconnect();
        return answer;
    }

    private static Answer get(String url) throws IOException {
        return call("GET", url, null, null, null);
    }

    @Test
    void startsAnswersAndStops() throws Exception {
        // A service of its own, so shutting it down leaves the shared instances running.
        ExampleService service = startPlain(freePort());
        String url = "http://localhost:" + service.getPort() + "/one";
        assertEquals(200, get(url).status);
        service.shutdown();
        // Polls isRunning up to 50 times at 100 ms, so for at most 5 seconds, rather than assuming
        // the server has stopped once shutdown returns.
        for (int i = 0; i < 50 && service.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(service.isRunning());
        // Once the listener is closed, connecting to the same URL is refused.
        assertThrows(ConnectException.class, () -> get(url));
    }

    @Test
    void echoAnswersTheRequestOrItsBody() throws IOException {
        Answer got = get(tracedUrl + "/echo?x=1");
        assertEquals(200, got.status);
        // The echoed request line carries the full URL without its query string, and its lines end
        // with LF.
        assertTrue(got.body.startsWith("GET " + tracedUrl + "/echo HTTP/1.1\n"), got.body);
        assertTrue(got.body.contains("Host: localhost:"), got.body);

        // A POST body is echoed back unchanged under its own content type.
        Answer posted = call("POST", tracedUrl + "/echo", "application/json", "{\"a\":1}", null);
        assertEquals(200, posted.status);
        assertEquals("application/json", posted.type);
        assertEquals("{\"a\":1}", posted.body);
    }

    @Test
    void echoGetIsReadOnly() throws IOException {
        assertEquals(200, get(tracedUrl + "/echo-get").status);
        // echo-get accepts GET only; POST and DELETE answer 405.
        assertEquals(405, call("POST", tracedUrl + "/echo-get", "text/plain", "x", null).status);
        assertEquals(405, call("DELETE", tracedUrl + "/echo-get", null, null, null).status);
    }

    @Test
    void timeAnswersOneLinePerFormat() throws IOException {
        // Each format parameter gives one line formatted with that pattern; now is taken after the
        // request, so the comparison assumes no year or month boundary in between.
        Answer got = get(tracedUrl + "/time?format=yyyy&format=MM");
        Date now = new Date();
        assertEquals(new SimpleDateFormat("yyyy").format(now) + "\n" + new SimpleDateFormat("MM").format(now) + "\n", got.body);
        // With no format parameter the answer uses the pattern yyyy-MM-dd HH:mm:ss.
        assertTrue(get(tracedUrl + "/time").body.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"));
    }

    @Test
    void fixedStringsAreRoutedBySegment() throws IOException {
        // Paths are matched segment by segment: /one, /onetwo and /onetwothree each answer their
        // last piece, and /onefour, which matches none of them, gives 404.
        assertEquals("one", get(tracedUrl + "/one").body);
        assertEquals("two", get(tracedUrl + "/onetwo").body);
        assertEquals("three", get(tracedUrl + "/onetwothree").body);
        assertEquals("one/two", get(tracedUrl + "/one/two").body);
        assertEquals("one/three", get(tracedUrl + "/one/three").body);
        assertEquals(404, get(tracedUrl + "/onefour").status);
    }

    @Test
    void cypherRoundTripsWithAPasswordAndPassesThroughWithout() throws IOException {
        // traced has aes.password set, so encrypt changes the text and decrypt restores it.
        Answer encrypted = call("POST", tracedUrl + "/cypher/encrypt", "text/plain", "secret text", null);
        assertEquals(200, encrypted.status);
        assertNotEquals("secret text", encrypted.body);
        assertEquals("secret text", call("POST", tracedUrl + "/cypher/decrypt", "text/plain", encrypted.body, null).body);

        // plain has no password, so encrypt returns the text as given; an unknown operation under
        // /cypher gives 404.
        assertEquals("secret text", call("POST", plainUrl + "/cypher/encrypt", "text/plain", "secret text", null).body);
        assertEquals(404, call("POST", plainUrl + "/cypher/other", "text/plain", "x", null).status);
    }

    @Test
    void rangeAnswersTheParsedRangeOr400() throws IOException {
        // Dates are written compactly as yyyyMMdd or yyyyMMddHHmmss; 20260101 without a time is
        // read as midnight.
        Answer got = get(tracedUrl + "/range?dates=20260101,20260201120000");
        assertEquals(200, got.status);
        assertEquals("2026-01-01T00:00:00 to 2026-02-01T12:00:00", got.body);
        assertEquals("all", get(tracedUrl + "/range?dates=all").body);
        assertEquals(400, get(tracedUrl + "/range").status);
        // Month 13 and day 45 are rejected with 400, as is text that is no date at all.
        assertEquals(400, get(tracedUrl + "/range?dates=2026-13-45").status);
        assertEquals(400, get(tracedUrl + "/range?dates=nonsense").status);
    }

    @Test
    void accumulatorTakesJsonFormAndTextThenAnswersAndDeletes() throws IOException {
        String url = plainUrl + "/accumulator";
        // Each numeric field of a JSON object becomes a series named after the field, each form
        // field likewise, and a text body is stored under the last path segment; 202 means
        // accepted.
        assertEquals(202, call("POST", url, "application/json", "{\"j1\":10,\"j2\":20,\"j3\":30}", null).status);
        assertEquals(202, call("POST", url, "application/x-www-form-urlencoded", "f1=5&f2=6", null).status);
        assertEquals(202, call("POST", url + "/t1", "text/plain", "7.5", null).status);
        // A text body that does not parse as a number gives 400.
        assertEquals(400, call("POST", url + "/t2", "text/plain", "not a number", null).status);

        // The listing holds one stats link per series name.
        String links = get(url).body;
        for (String name : new String[] { "j1", "j2", "j3", "f1", "f2", "t1" }) {
            assertTrue(links.contains("{\"href\":\"" + name + "\",\"rel\":\"stats\"}"), links);
        }
        Answer figures = get(url + "/j2");
        assertEquals("application/json", figures.type);
        // j2 received the single value 20, so its count is 1 and its max 20.0.
        assertTrue(figures.body.startsWith("{\"name\":\"j2\",\"count\":1,"), figures.body);
        assertTrue(figures.body.contains("\"max\":20.0"), figures.body);

        // The first DELETE removes j2 and answers 204; after that both DELETE and GET answer 404.
        assertEquals(204, call("DELETE", url + "/j2", null, null, null).status);
        assertEquals(404, call("DELETE", url + "/j2", null, null, null).status);
        assertEquals(404, get(url + "/j2").status);
    }

    @Test
    void statsAreFilteredByGroup() throws IOException {
        Answer got = get(tracedUrl + "/stats?group=service");
        assertEquals(200, got.status);
        assertEquals("application/json", got.type);
        // Only statistics of the requested group appear; the incoming group is left out.
        assertTrue(got.body.contains("{\"group\":\"service\",\"name\":\"uptime\""), got.body);
        assertFalse(got.body.contains("\"group\":\"incoming\""), got.body);
    }

    @Test
    void optionsHeadAndTraceOnHandlers() throws IOException {
        Answer options = call("OPTIONS", tracedUrl + "/echo", null, null, null);
        assertEquals(204, options.status);
        // traced lists TRACE among its allowed methods; on plain the time handler allows only GET,
        // HEAD and OPTIONS.
        assertEquals("GET, POST, PUT, DELETE, HEAD, OPTIONS,TRACE", options.allow);
        assertEquals("GET, HEAD, OPTIONS", call("OPTIONS", plainUrl + "/time", null, null, null).allow);

        // HEAD answers with the status of a GET but an empty body.
        Answer head = call("HEAD", tracedUrl + "/time", null, null, null);
        assertEquals(200, head.status);
        assertEquals("", head.body);

        // A TRACE answer is of type message/http, and its lines end with CRLF, unlike the echo's
        // LF; plain refuses TRACE with 405.
        Answer trace = call("TRACE", tracedUrl + "/echo", null, null, null);
        assertEquals(200, trace.status);
        assertEquals("message/http", trace.type);
        assertTrue(trace.body.startsWith("TRACE " + tracedUrl + "/echo HTTP/1.1\r\n"), trace.body);
        assertEquals(405, call("TRACE", plainUrl + "/echo", null, null, null).status);
    }

    @Test
    void unsupportedMethodsAreRefused() throws IOException {
        assertEquals(405, call("PUT", tracedUrl + "/one", "text/plain", "x", null).status);
        assertEquals(405, call("DELETE", tracedUrl + "/time", null, null, null).status);
    }

    @Test
    void representationsAsTheClientAsks() throws IOException {
        String url = tracedUrl + "/accumulator";
        // Posts the series rep on the traced instance so the listings below have a known entry.
        call("POST", url + "/rep", "text/plain", "42", null);

        Answer xml = call("GET", url, null, null, "application/xml");
        assertEquals("application/xml", xml.type);
        // The XML form is a table, with the angle brackets of the link escaped as &lt; and &gt;.
        assertTrue(xml.body.startsWith("<table ") && xml.body.contains("&lt;rep&gt;; rel=stats"), xml.body);

        // The representation is chosen by the http-accept query parameter instead of an Accept
        // header.
        Answer csv = get(url + "?http-accept=text/csv");
        assertEquals("text/csv", csv.type);
        assertTrue(csv.body.startsWith("value\r\n") && csv.body.contains("<rep>; rel=stats"), csv.body);

        assertEquals("application/vnd.ms-excel", call("GET", url, null, null, "application/vnd.ms-excel").type);

        Answer properties = get(url + "?http-accept=text/x-java-properties");
        assertEquals("text/x-java-properties", properties.type);
        // Java properties format escapes = inside the value as \=.
        assertTrue(properties.body.contains("=<rep>; rel\\=stats"), properties.body);

        // A callback parameter wraps the JSON answer in show(...).
        Answer jsonp = get(tracedUrl + "/stats?group=service&callback=show");
        assertTrue(jsonp.body.startsWith("show([{\"group\":\"service\"") && jsonp.body.endsWith("])"), jsonp.body);
        Answer jsonpError = get(tracedUrl + "/no-such-path?callback=show");
        // Under a callback even an error comes back as 200, with the error object, code 404
        // included, inside the call.
        assertEquals(200, jsonpError.status);
        assertTrue(jsonpError.body.startsWith("show({\"code\":404,"), jsonpError.body);

        Answer refused = call("GET", url, null, null, "image/png");
        // An Accept type the service cannot produce gives 406, with the type named in the body.
        assertEquals(406, refused.status);
        assertTrue(refused.body.contains("image/png"), refused.body);
    }
}
