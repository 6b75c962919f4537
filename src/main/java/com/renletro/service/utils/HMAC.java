/*
 * Computes HMAC signatures over a canonical string built from an HTTP request, and maps an
 * "HMAC-<ALG>" scheme name back to a constant. Each createSignature overload ends in the
 * String/byte[] form: Base64 secrets are decoded first, and each of the three request kinds is
 * flattened by its own extract method. The signed text is method, Content-MD5, Content-Type, Date,
 * Date and path, each followed by a carriage return, so a servlet, a client connection and a
 * BasicRequest give the same string for the same request. valueOf and readHeader map a credentials
 * scheme or a raw Authorization header to a constant, returning null when unrecognised.
 */
package com.renletro.service.utils;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.service.http.BasicRequest;
import com.renletro.utils.http.Credentials;
import com.renletro.utils.text.Strings;

import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

public enum HMAC {

    MD5    ("HmacMD5"),
    SHA1   ("HmacSHA1"),
    SHA256 ("HmacSHA256");

    public static final String SCHEME_PREFIX = "HMAC-";
    /**
     * 5 + 3 = 8, the length of "HMAC-MD5", the shortest scheme.
     */
    public static final int MIN_LENGTH = SCHEME_PREFIX.length() + 3;
    /**
     * 8 + 3 + 24 = 35 characters; readHeader rejects any header shorter than this before parsing
     * it.
     */
    public static final int MINIMUM_HEADER_LENGTH = MIN_LENGTH
                                                   + " x:".length()
                                                   + 24;
    /**
     * JCA algorithm name, used both for Mac.getInstance and as the key's algorithm.
     */
    private final String jvmEnryption;

    HMAC(final String encryptionName) {
        jvmEnryption = encryptionName;
    }

    /**
     * For example SHA256 gives "HMAC-SHA256", the scheme that HMACHeader writes and readHeader
     * parses.
     */
    public String getScheme() {
        return SCHEME_PREFIX + name();
    }

    public String createSignature(final HttpServletRequest request,
                                  final String base64Secret) {
        final byte[] secret = Strings.decodeFromBase64(base64Secret);
        return createSignature(request, secret);
    }

    public String createSignature(final HttpServletRequest request,
                                  final byte[] secret) {
        return createSignature(extract(request), secret);
    }

    public String createSignature(final BasicRequest method,
                                  final String base64Secret) {
        final byte[] secret = Strings.decodeFromBase64(base64Secret);
        return createSignature(method, secret);
    }

    public String createSignature(final BasicRequest method,
                                  final byte[] secret) {
        return createSignature(extract(method), secret);
    }

    public String createSignature(final HttpURLConnection request,
                                  final String base64Secret) {
        final byte[] secret = Strings.decodeFromBase64(base64Secret);
        return createSignature(request, secret);
    }

    public String createSignature(final HttpURLConnection request,
                                  final byte[] secret) {
        return createSignature(extract(request), secret);
    }

    public String createSignature(final String toBeSigned,
                                  final String base64Secret) {
        final byte[] secret = Strings.decodeFromBase64(base64Secret);
        return createSignature(toBeSigned, secret);
    }

    public String createSignature(final String toBeSigned,
                                  final byte[] secret) {
        try {
            // A fresh Mac is obtained on each call, so the constant holds no mutable state and can
            // be shared across threads.
            final Mac mac = Mac.getInstance(jvmEnryption);
            final SecretKeySpec key =
                new SecretKeySpec(secret, jvmEnryption);
            mac.init(key);
            // The text is encoded as UTF-8 so that signer and verifier hash identical bytes.
            final byte[] digest = mac.doFinal(
                      toBeSigned.getBytes(Strings.UTF8_CHARACTERSET));
            return Strings.encodeAsBase64(digest);
        } catch (final NoSuchAlgorithmException e) {
            throw new RenletroRuntimeException(
                "JVM configuration error, could not instantiate: "
                + "Mac " + jvmEnryption);
        } catch (final InvalidKeyException e) {
            throw new RenletroRuntimeException(
                "Failed encryption: "
                + "Mac " + jvmEnryption, e);
        }
    }

    /**
     * A missing header adds an empty field but its carriage return is still appended, so the field
     * count stays at six: a GET with only Date "D" and path /a gives "GET\r\r\rD\rD\r/a\r".
     */
    private String extract(final HttpServletRequest request) {
        String toBeSigned = request.getMethod() + '\r';
        String h = request.getHeader("Content-MD5");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = request.getHeader("Content-Type");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = request.getHeader("Date");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = request.getHeader("Date");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        // Signs only the path, as the other two extract methods do.
        toBeSigned += request.getRequestURI();
        toBeSigned += '\r';
        return toBeSigned;
    }

    /**
     * Must be called before the connection is opened, because getRequestProperty throws
     * IllegalStateException once it is connected.
     */
    private String extract(final HttpURLConnection request) {
        String toBeSigned = request.getRequestMethod() + '\r';
        String h = request.getRequestProperty("Content-MD5");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = request.getRequestProperty("Content-Type");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = request.getRequestProperty("Date");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = request.getRequestProperty("Date");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        // getPath leaves out the query string, as getRequestURI does on the servlet side, so both
        // sides sign the same path.
        toBeSigned += request.getURL().getPath();
        toBeSigned += '\r';
        return toBeSigned;
    }

    private String extract(final BasicRequest method) {
        String toBeSigned = method.method() + '\r';
        String h = method.header("Content-MD5");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = method.header("Content-Type");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = method.header("Date");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        h = method.header("Date");
        if (null != h) {
            toBeSigned +=  h;
        }
        toBeSigned += '\r';
        toBeSigned += method.path();
        toBeSigned += '\r';
        return toBeSigned;
    }

    /**
     * Only the part after the prefix is upper-cased, so "HMAC-sha1" gives SHA1 while "hmac-SHA1"
     * gives null; auth itself must not be null.
     */
    public static HMAC valueOf(final Credentials auth) {
        if (null != auth.scheme()
        &&  auth.scheme().startsWith(SCHEME_PREFIX)
        &&  MIN_LENGTH <= auth.scheme().length()) {
            String name = auth.scheme().substring(SCHEME_PREFIX.length());
            name = name.toUpperCase();
            if (name.equals(MD5.name())) {
                return MD5;
            }
            if (name.equals(SHA1.name())) {
                return SHA1;
            }
            if (name.equals(SHA256.name())) {
                return SHA256;
            }
        }
        return null;
    }

    /**
     * The name is read from index 5 up to the next space, e.g. "HMAC-SHA256 u:sig..." yields
     * "SHA256"; a header with no space after the prefix gives null.
     */
    public static HMAC readHeader(final String header) {
        if (null == header || MINIMUM_HEADER_LENGTH > header.length()) {
            return null;
        }
        if (-1 == header.indexOf(SCHEME_PREFIX)) {
            return null;
        }
        final int start = SCHEME_PREFIX.length();
        final int end = header.indexOf(' ', start);
        if (-1 == end) {
            return null;
        }
        String name = header.substring(start, end);
        name = name.toUpperCase();
        if (name.equals(MD5.name())) {
            return MD5;
        }
        if (name.equals(SHA1.name())) {
            return SHA1;
        }
        if (name.equals(SHA256.name())) {
            return SHA256;
        }
        return null;
    }
}
