/*
 * Starts one ExampleService through its (name, host, port) constructor and drives its /echo
 * handler with the library's request classes, reading the replies through BasicResponse. Two
 * clients are shared: ReusableClient for most calls and UnsafeClient for the table round trips;
 * after all tests both are shut down before the service. The text helpers send a request, require
 * 200, read the body as a string and call done in every case. Replies are read either as text or
 * through a marshaler chosen from the reply's content type, the echo returning each body under the
 * type it was sent with.
 */
package com.renletro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renletro.service.http.BasicRequest;
import com.renletro.service.http.BasicResponse;
import com.renletro.service.http.BufferedResponse;
import com.renletro.service.http.Delete;
import com.renletro.service.http.Get;
import com.renletro.service.http.Head;
import com.renletro.service.http.Patch;
import com.renletro.service.http.Post;
import com.renletro.service.http.Put;
import com.renletro.service.http.ReusableClient;
import com.renletro.service.http.StreamedEntity;
import com.renletro.service.http.Trace;
import com.renletro.service.http.UnsafeClient;
import com.renletro.service.response.HttpTraceMarshaler;
import com.renletro.service.webdav.Copy;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.csv.CSVMarshaler;
import com.renletro.utils.data.mime.excel.ExcelTableMarshaler;
import com.renletro.utils.data.mime.properties.PropertiesMarshaler;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Headers;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP client library (service/http, webdav/Copy) calling a running ExampleService.
 */
class HttpClientTest {

    private static ExampleService service;
    private static String echo;
    private static ReusableClient client;
    private static UnsafeClient unsafe;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Port 0 makes the system pick an unused port; the socket is closed before the service
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        service = new ExampleService("client-test", "localhost", port);
        assertTrue(service.start());
        echo = "http://localhost:" + port + "/echo";
        client = new ReusableClient();
        unsafe = new UnsafeClient(new Configuration());
    }

    @AfterAll
    static void stop() {
        client.shutdown();
        unsafe.shutdown();
        service.shutdown();
    }

    private static String text(BasicRequest request) throws Exception {
        // Sends through the HttpClient wrapped by the shared ReusableClient.
        return text(request.send(client.getHttpClient()));
    }

    private static String text(BasicResponse response) throws Exception {
        try {
            // The method name is the failure message, so a failed assertion names the request.
            assertEquals(Code.SUCCESS_OK, response.code(), response.method());
            return response.readAsString();
        } finally {
            // done runs even when the status assertion fails.
            response.done();
        }
    }

    @Test
    void everyMethodReachesTheEcho() throws Exception {
        assertTrue(text(new Get(echo).accept(MIME.TEXT_PLAIN)).startsWith("GET " + echo + " HTTP/1.1\n"));
        assertTrue(text(new Delete(echo).configure(new Get(echo))).startsWith("DELETE " + echo));
        assertEquals("posted", text(new Post(echo).payload("posted", MIME.TEXT_PLAIN)));
        assertEquals("put", text(new Put(echo).payload("put", MIME.TEXT_PLAIN)));
        assertEquals("patched", text(new Patch(echo).payload("patched", MIME.TEXT_PLAIN)));

        BasicResponse head = new Head(echo).send(client.getHttpClient());
        assertEquals(Code.SUCCESS_OK, head.code());
        // HEAD carries no body, yet the length header reports what a GET would return, so it is
        // positive.
        assertTrue(0 < head.contentLength());
        head.done();

        // TRACE is on in the (name, host, port) configuration: the server sends back the request headers
        BasicResponse trace = new Trace(echo).header("X-Probe", "traced").send(client.getHttpClient());
        assertEquals(MIME.MESSAGE_HTTP, trace.mime());
        assertTrue(text(trace).contains("\r\nX-Probe: traced\r\n"));
        // The first TRACE reply was consumed by text, so a second request is needed for the
        // marshaler reading.
        trace = new Trace(echo).header("X-Probe", "traced").send(client.getHttpClient());
        // HttpTraceMarshaler parses the echoed request headers into a map keyed by header name.
        assertEquals("traced", ((Map<?, ?>) trace.read(new HttpTraceMarshaler())).get("X-Probe"));
        trace.done();

        // the echo does not offer COPY, so the WebDAV request reaches it and is refused
        BasicResponse copy = new Copy(echo).payload("copied", MIME.TEXT_PLAIN).send(client.getHttpClient());
        // The WebDAV COPY request is refused with 405, which isSuccess reports as false.
        assertEquals(Code.CLIENT_ERROR_METHOD_NOT_ALLOWED, copy.code());
        assertFalse(copy.isSuccess());
        copy.done();
    }

    @Test
    void tablesComeBackAsDataInCsvAndExcel() throws Exception {
        Table table = Table.valueOf(Collections.singletonMap("name", "alpha"));

        // CSV, marshaled into a buffered body; the reply's text/csv picks the CSV reader
        BasicResponse csv = new Post(echo).payload(table, new CSVMarshaler()).send(unsafe.getHttpClient());
        // The body is read into memory before done is called, and the BufferedResponse then parses
        // from that copy.
        BufferedResponse buffered = new BufferedResponse(csv, csv.readAsString());
        csv.done();
        // read without a marshaler picks its reader from the reply's content type, text/csv here.
        Table fromCsv = (Table) buffered.read();
        assertEquals("alpha", fromCsv.iterator().next().getCell("name").getStringData());

        // Excel, streamed (chunked) through the marshaler; the binary reply picks the Excel reader
        BasicResponse excel = new Put(echo).payload(new StreamedEntity(table, new ExcelTableMarshaler()))
                .send(unsafe.getHttpClient());
        // The echo answers under the type the request was sent with.
        assertEquals(MIME.APPLICATION_EXCEL, excel.mime());
        // The streamed body is read before done is called.
        Table fromExcel = (Table) excel.read();
        excel.done();
        assertEquals("alpha", fromExcel.iterator().next().getCell("name").getStringData());
    }

    @Test
    void aClientOnASuppliedHttpClientGivesStatistics() {
        ReusableClient supplied = new ReusableClient(HttpClients.createDefault());
        // Statistics are switched on before they are read; the client then reports a non-empty
        // set.
        supplied.statisticsOn(true);
        assertFalse(supplied.statistics().isEmpty());
        supplied.shutdown();
    }

    @Test
    void aMarshalerNamedInTheContentTypeReadsTheReply() throws Exception {
        Configuration sent = new Configuration();
        sent.setProperty("colour", "blue");
        PropertiesMarshaler marshaler = new PropertiesMarshaler();
        BasicResponse response = new Patch(echo)
                .payload(sent, marshaler, Headers.createMarshalerContentType(marshaler))
                .send(client.getHttpClient());
        Object read = response.read();
        response.done();
        assertInstanceOf(Configuration.class, read);
        assertEquals("blue", ((Configuration) read).getProperty("colour"));
    }
}
