/*
 * Echoes HTTP requests back to the caller as the response body. GET, HEAD and DELETE reply with a
 * plain-text dump of the request line and headers. POST, PUT and PATCH reply with the raw request
 * body under the request's own content type, and fall back to the same dump when the request
 * declares no body. Each handler logs the dump before replying, and every reply goes through send
 * with SUCCESS_OK.
 */
package com.renletro.jetty.handler;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles all requests from the client echoing them back via the specified channel (eg. text, json etc).
 * If given a body, return that, otherwise return the HTTP request
 *
 * Example supported methods: GET, POST
 * 
 */
public class EchoHandler extends ChainedHandler {
    private static final Logger logger = LogManager.getLogger(EchoHandler.class);

    @Override
    public String getSupportedMethods() {
        return "GET, POST, PUT, DELETE, HEAD, OPTIONS";
    }

    @Override
    protected void handleHead(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
        // HEAD reuses GET, so it builds and logs the same dump and hands it to send; whether the
        // body bytes are dropped for HEAD is up to send.
        handleGet(target, baseRequest, response);
    }

    @Override
    protected void handleDelete(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
        logger.info("RECEIVED:\n" + getHTTPRequestDetails(baseRequest));
        byte[] echo = echo(baseRequest);
        send(baseRequest, response).bytes(echo, Code.SUCCESS_OK, MIME.TEXT_PLAIN.toContentType());
    }

    @Override
    protected void handlePut(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
        logger.info("RECEIVED:\n" + getHTTPRequestDetails(baseRequest));
        // The body is passed back byte for byte, with no re-encoding; the request dump is used
        // only when noPayload says the request carries no body.
        byte[] echo = noPayload(baseRequest) ? echo(baseRequest) : readBody(baseRequest.getInputStream());
        // The content type that read(...) reports for the incoming request is reused for the
        // reply, so echoed bytes keep the type they were sent with.
        String contentType = read(baseRequest).contentType();
        send(baseRequest, response).bytes(echo, Code.SUCCESS_OK, contentType);
    }

    @Override
    protected void handlePost(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
        logger.info("RECEIVED:\n" + getHTTPRequestDetails(baseRequest));
        byte[] echo = noPayload(baseRequest) ? echo(baseRequest) : readBody(baseRequest.getInputStream());
        String contentType = read(baseRequest).contentType();
        send(baseRequest, response).bytes(echo, Code.SUCCESS_OK, contentType);
    }

    private boolean noPayload(HttpServletRequest baseRequest) {
        // getContentLength is -1 when the length is unknown, so only an explicit zero counts as
        // empty. For example, length -1 makes this false and the stream is read, and so does
        // length 0 combined with Transfer-Encoding: chunked.
        return  (baseRequest.getContentLength() == 0) && !"chunked".equals(baseRequest.getHeader("Transfer-Encoding"));
    }

    @Override
    protected void handlePatch(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
        logger.info("RECEIVED:\n" + getHTTPRequestDetails(baseRequest));
        byte[] echo = noPayload(baseRequest) ? echo(baseRequest) : readBody(baseRequest.getInputStream());
        String contentType = read(baseRequest).contentType();
        send(baseRequest, response).bytes(echo, Code.SUCCESS_OK, contentType);
    }

    @Override
    protected void handleGet(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException {
        logger.info("RECEIVED:\n" + getHTTPRequestDetails(baseRequest));
        byte[] echo = echo(baseRequest);
        send(baseRequest, response).bytes(echo, Code.SUCCESS_OK, MIME.TEXT_PLAIN.toContentType());
    }

    private byte[] echo(HttpServletRequest baseRequest) {
        //Echo back the details of the request
        String echo = getHTTPRequestDetails(baseRequest);
        try {
            // UTF-8 keeps non-ASCII header values intact; the catch exists only because the
            // charset-name overload declares a checked exception.
            return echo.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return echo.getBytes();
        }
    }

    private byte[] readBody(InputStream inputStream) throws IOException {
        // The whole body is buffered in memory, copied in 1024-byte reads into a buffer that
        // starts at 8192 bytes and grows. The loop stops when read returns -1 at end of stream, or
        // 0.
        ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
        byte[] buffer = new byte[1024];
        int read = 1;

        while (0 < (read=inputStream.read(buffer))) {
            output.write(buffer, 0, read);
        }

        return output.toByteArray();
    }

    private String getHTTPRequestDetails(HttpServletRequest request) {
        @SuppressWarnings("unchecked") //HttpServletRequest doesn't declare Enumeration to have a generic!!
                Enumeration<?> headers = request.getHeaderNames();
        Object next = null;

        final StringBuilder buffer = new StringBuilder();
        // The first line mirrors an HTTP request line: method, request URL (getRequestURL leaves
        // out the query string) and protocol, e.g. "POST <url> HTTP/1.1".
        buffer.append(request.getMethod()).append(" ").append(request.getRequestURL()).append(" ").append(request.getProtocol()).append("\n");
        while (headers.hasMoreElements()) {
            next = headers.nextElement();
            // One "Name: value" line per header name; getHeader gives only the first value of a
            // repeated header.
            buffer.append(next.toString()).append(": ").append(request.getHeader(next.toString())).append("\n");
        }

        return buffer.toString();
    }
}
