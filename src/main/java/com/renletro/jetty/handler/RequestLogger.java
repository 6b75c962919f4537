/*
 * Answers every DELETE, GET, HEAD, POST, PUT and PATCH with a UTF-8 plain-text line naming the
 * method and full request URL, always with Code.SUCCESS_OK. Its logRequest override writes a
 * multi-line dump of the request line, the headers and, for PATCH, POST and PUT, the body to the
 * info log.
 */
package com.renletro.jetty.handler;

import com.renletro.jetty.Methods;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;

/**
 * Simple handler that logs each request and answers it with a plain text confirmation.
 * 
 */
public class RequestLogger extends ChainedHandler
{
    private static final Logger logger = LogManager.getLogger(RequestLogger.class);

    @Override
    protected void handleDelete(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response)
            throws IOException
    {
        // Example: a DELETE to some URL U is answered with "HTTP/1.1 DELETE @ U received"; the
        // "HTTP/1.1" prefix is fixed text, not the request's protocol.
        sendResponse(baseRequest, response, "HTTP/1.1 DELETE @ " + baseRequest.getRequestURL().toString() + " received",
                Code.SUCCESS_OK);
    }

    @Override
    protected void handleGet(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response)
            throws IOException
    {
        sendResponse(baseRequest, response, "HTTP/1.1 GET @ " + baseRequest.getRequestURL().toString() + " received",
                Code.SUCCESS_OK);
    }

    @Override
    protected void handleHead(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response)
            throws IOException
    {
        sendResponse(baseRequest, response, "HTTP/1.1 HEAD @ " + baseRequest.getRequestURL().toString() + " received",
                Code.SUCCESS_OK);
    }

    @Override
    protected void handlePost(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response)
            throws IOException
    {
        sendResponse(baseRequest, response, "HTTP/1.1 POST @ " + baseRequest.getRequestURL().toString() + " received",
                Code.SUCCESS_OK);
    }

    @Override
    protected void handlePut(String remainingPath, HttpServletRequest baseRequest, HttpServletResponse response)
            throws IOException
    {
        sendResponse(baseRequest, response, "HTTP/1.1 PUT @ " + baseRequest.getRequestURL().toString() + " received",
                Code.SUCCESS_OK);
    }

    @Override
    protected void handlePatch(String target, HttpServletRequest baseRequest, HttpServletResponse response) throws IOException
    {
        sendResponse(baseRequest, response, "HTTP/1.1 PATCH @ " + baseRequest.getRequestURL().toString() + " received",
                Code.SUCCESS_OK);
    }

    private void sendResponse(HttpServletRequest baseRequest, HttpServletResponse response, String msg, Code code)
            throws IOException
    {
        // The text is encoded as UTF-8 and the content type declares UTF-8 plain text, so bytes
        // and header agree.
        send(baseRequest, response).bytes(Strings.encodeAsUTF8(msg), code, MIME.TEXT_PLAIN.toUTF8ContentType());
    }

    @Override
    protected void logRequest(Request baseRequest)
    {
        // Layout: two blank lines, "Received:", then "METHOD URL PROTOCOL", one "name: value" line
        // per header, and for PATCH, POST and PUT a blank line followed by the body.
        StringBuilder log = new StringBuilder();
        // @formatter:off
        log.append("\n").append("\n")
                .append("Received:\n\n")
                .append(baseRequest.getMethod()).append(" ").append(baseRequest.getRequestURL()).append(" ").append(baseRequest.getProtocol()).append("\n");
        // @formatter:on
        Enumeration<?> headers = baseRequest.getHeaderNames();
        Object next = null;
        while (headers.hasMoreElements())
        {
            next = headers.nextElement();
            // getHeader returns only the first value of a header that was sent more than once.
            log.append(next.toString()).append(": ").append(baseRequest.getHeader(next.toString())).append("\n");
        }

        // Methods.valueOf is the enum's valueOf, which throws IllegalArgumentException for a
        // method name Methods does not define; no clause in this method catches that.
        Methods method = Methods.valueOf(baseRequest.getMethod());

        try {
            // Reading the body drains the request's input stream, so a later read of it finds the
            // stream already at its end.
            switch (method) {
                case PATCH:
                {
                    log.append("\n");
                    log.append(readRequest(baseRequest.getInputStream()));
                    break;
                }
                case POST:
                {
                    log.append("\n");
                    log.append(readRequest(baseRequest.getInputStream()));
                    break;
                }
                case PUT:
                {
                    log.append("\n");
                    log.append(readRequest(baseRequest.getInputStream()));
                    break;
                }
                default:
                    break;
            }

        }
        catch (IOException e)
        {
            // A read failure only adds a warning; the request line and headers are still logged
            // below.
            logger.warn("Failed to read Request Stream: " + e, e);
        }
        logger.info(log);
    }

    private String readRequest(ServletInputStream inputStream) throws IOException
    {
        // An InputStreamReader built without a charset decodes with the platform default, whatever
        // encoding the request declares.
        InputStreamReader reader = new InputStreamReader(inputStream);
        int size = 1024;
        StringBuilder builder = new StringBuilder(size);
        CharBuffer buffer = CharBuffer.allocate(size);
        // read starts at 1 so the loop runs at least once; it stops when a read returns 0 or -1
        // (end of stream).
        int read = 1;
        while (0 < read)
        {
            read = reader.read(buffer);
            // flip makes the characters just read span position to limit, which is what toString
            // returns.
            buffer.flip();
            builder.append(buffer.toString());
        }
        return builder.toString();
    }

    @Override
    public String getSupportedMethods()
    {
        return "GET, POST, PATCH, PUT, DELETE, HEAD, OPTIONS";
    }
}
