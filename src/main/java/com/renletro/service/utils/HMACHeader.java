/*
 * Holds the algorithm, username and signature of an HMAC Authorization header, and converts
 * between them and the text "<scheme> <username>:<signature>". read parses such a header, from a
 * string or a servlet request, through HMAC.readHeader, and sign writes toString() into the
 * Authorization header of a BasicRequest or HttpURLConnection. Instances are immutable, and the
 * two-argument constructor uses SHA256.
 */
package com.renletro.service.utils;

import com.renletro.service.http.BasicRequest;

import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

public class HMACHeader {

    private final HMAC encryption;
    private final String username;
    private final String signature;

    public HMACHeader(final String username, final String signature) {
        this.encryption = HMAC.SHA256;
        this.username = username;
        this.signature = signature;
    }

    public HMACHeader(final HMAC encryption,
                      final String username,
                      final String signature) {
        this.encryption = encryption;
        this.username = username;
        this.signature = signature;
    }

    public HMAC getEncryption() {
        return encryption;
    }

    public String getUsername() {
        return username;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return encryption.getScheme() + ' ' + username + ':' + signature;
    }

    /**
     * A request without an Authorization header yields null, because readHeader returns null for a
     * null header.
     */
    public static HMACHeader read(final HttpServletRequest request) {
        final String header = request.getHeader("Authorization");
        return read(header);
    }

    public <R extends BasicRequest> R sign(final R request) {
        request.header("Authorization", toString());
        return request;
    }

    public HttpURLConnection sign(final HttpURLConnection connection) {
        // addRequestProperty adds a value rather than replacing one, so signing a connection twice
        // leaves two Authorization values.
        connection.addRequestProperty("Authorization", toString());
        return connection;
    }

    public static HMACHeader read(final String header) {
        final HMAC encryption = HMAC.readHeader(header);
        if (null == encryption) {
            return null;
        }

        // The search starts just after the scheme and its space: for "HMAC-SHA1 u:s" the scheme is
        // 9 long, so it starts at index 10.
        final int colon = header.indexOf(':', encryption.getScheme().length() + 1);
        if (-1 == colon) {
            return null;
        }
        // The username is trimmed and must be non-empty, while the signature is everything after
        // the first colon, kept exactly as sent.
        String username = header.substring(encryption.getScheme().length() + 1, colon);
        username = username.trim();
        if (0 == username.length()) {
            return null;
        }
        final String signature = header.substring(colon + 1);
        if (0 == signature.length()) {
            return null;
        }
        return new HMACHeader(encryption, username, signature);
    }
}
