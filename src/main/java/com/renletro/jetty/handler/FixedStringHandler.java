/*
 * Serves one text, fixed at construction, as the UTF-8 plain-text body of every GET.
 */
package com.renletro.jetty.handler;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Code;
import com.renletro.utils.text.Strings;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Return a fixed string.
 *
 * Supported HTTP methods: GET
 * 
 */
public class FixedStringHandler extends ChainedHandler {
    private final byte[] payload;

    public FixedStringHandler(String response) {
        // The text is encoded once here, so each GET sends the same byte array instead of encoding
        // the string again.
        payload = response.getBytes(Strings.UTF8_CHARACTERSET);
    }

    @Override
    protected void handleGet(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response).bytes(payload, Code.SUCCESS_OK, MIME.TEXT_PLAIN.toUTF8ContentType());
    }

    @Override
    protected String getSupportedMethods() {
        return "GET";
    }
}
