/*
 * Reads the body of a servlet request as text, a list of links or a configuration. Each conversion
 * decodes request.getInputStream() with the charset from encoding(). Structured bodies are parsed
 * by a marshaler that the service context's Representation picks from the Content-Type, or by a
 * JSON marshaler when none can unmarshal. Each conversion consumes the body stream, and all but
 * asReader close it, so a request should take only one conversion.
 */
package com.renletro.jetty;

import com.renletro.service.RESTServiceContext;
import com.renletro.service.response.Representation;
import com.renletro.utils.HasProperties;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.SingleEntryList;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.json.JsonConfigurationMarshaler;
import com.renletro.utils.data.mime.json.JsonLinkMarshaler;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.microformats.Link;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestStream {

    /**
     * Upper bound on the characters asString reads, so plain-text link lists and properties bodies
     * longer than this are cut off.
     */
    private static final int SMALL_PAYLOAD = 4096;

    protected final RESTServiceContext serviceContext;
    protected final HttpServletRequest request;

    public HttpRequestStream(RESTServiceContext context, HttpServletRequest request) {
        this.serviceContext = context;
        this.request = request;
    }

    /**
     * The caller owns the returned reader and must close it; unlike the other conversions this
     * method leaves it open.
     */
    public Reader asReader() throws IOException {
        return new InputStreamReader(request.getInputStream(), encoding());
    }

    /**
     * A text/plain body is taken as one href per line; any other type goes through a marshaler.
     */
    public List<Link> asLinks() throws IOException {
        if (MIME.TEXT_PLAIN.isContentType(Headers.getMimeType(request.getContentType()))) {
            return parseAsPlainLinks();
        }
        return parsePayloadAsLinks();
    }

    /**
     * Returns null when the body is empty, because asString then yields null.
     */
    private List<Link> parseAsPlainLinks() throws UnsupportedEncodingException, IOException {
        List<Link> links = null;
        String[] lines = null;
        String payload = asString();
        if (null != payload) {
            lines = Strings.split(payload, Strings.NEW_LINE);
        }
        if (null != lines) {
            // Capacity adds a third as headroom, e.g. 9 lines give an initial capacity of 12.
            links = new ArrayList<>(lines.length + lines.length / 3);
            for (int i = 0; i < lines.length; i++) {
                links.add(new Link().href(lines[i]));
            }
        }
        return links;
    }

    private List<Link> parsePayloadAsLinks() throws UnsupportedEncodingException, IOException {
        Marshaler marshaler = getMarshaler(Link.class);
        if ((null == marshaler) || !marshaler.isUnmarshalingSupported()) {
            marshaler = new JsonLinkMarshaler();
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(request.getInputStream(), encoding());
            Object parsed = marshaler.unmarshal(reader);
            // A single Link is wrapped in a one-entry list, so callers get a List for both single
            // and multiple results.
            if (parsed instanceof Link) {
                return new SingleEntryList((Link) parsed);
            } else {
                return (List<Link>) parsed;
            }
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Picks a parser by the media type without parameters, so "text/plain; charset=UTF-8" still
     * counts as text/plain.
     */
    public Configuration asConfiguration() throws IOException {
        String mime = Headers.getMimeType(request.getContentType());
        if (MIME.TEXT_PLAIN.isContentType(mime) || (MIME.APPLICATION_PROPERTIES.isContentType(mime))) {
            // Text: `key=value` pairs.
            return asProperties();
        }
        
        if (MIME.APPLICATION_FORM.isContentType(mime)) {
            // Form encoded request parameters.
            return convertFormToConfig();
        }

        // Anything else: unmarshal with the content type's marshaler, JSON by default.
        return parseAsConfig();
    }

    /**
     * Returns the same object as asConfiguration, including null for empty or unusable bodies.
     */
    public Parameters asParameters() throws IOException {
        return asConfiguration();
    }

    /**
     * Reads names through the servlet parameter API; for a repeated name getParameter gives only
     * the first value, so later values are dropped.
     */
    private Configuration convertFormToConfig() {

        // Convert to Configuration.
        Configuration config = new Configuration();
        Enumeration<String> names = request.getParameterNames();
        String name = null;
        while (names.hasMoreElements()) {
            name = names.nextElement();
            config.setProperty(name, request.getParameter(name));
        }

        return config;
    }

    /**
     * Accepts a Configuration as is, wraps a PropertyBag or the properties of a HasProperties, and
     * returns null for any other result.
     */
    private Configuration parseAsConfig() throws IOException, UnsupportedEncodingException {
        Marshaler marshaler = getMarshaler(Configuration.class);
        if ((null == marshaler) || !marshaler.isUnmarshalingSupported()) {
            marshaler = new JsonConfigurationMarshaler();
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(request.getInputStream(), encoding());
            Object parsed = marshaler.unmarshal(reader);
            if (parsed instanceof Configuration) {
                return (Configuration) parsed;
            }
            if (parsed instanceof PropertyBag) {
                return new Configuration((PropertyBag) parsed);
            }
            if (!(parsed instanceof HasProperties)) {
                return null;
            }
            return new Configuration(((HasProperties) parsed).getProperties());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Null for an empty body or one with no entries; e.g. "a=1\nb=2" yields two properties. Only
     * the first SMALL_PAYLOAD characters are parsed.
     */
    private Configuration asProperties() throws IOException, UnsupportedEncodingException {
        String payload = asString();
        if (null == Strings.emptyToNull(payload)) {
            return null;
        }

        Properties properties = new Properties();
        properties.load(new StringReader(payload));
        if (properties.isEmpty()) {
            return null;
        }

        return new Configuration(properties);
    }

    protected Marshaler getMarshaler(Object payload, MIME fallback) {
        Representation mimeFactory = getServiceContext().getRepresentation();
        return mimeFactory.getMarshaler(payload, request, fallback);
    }

    private RESTServiceContext getServiceContext() {
        return serviceContext;
    }

    /**
     * Passes the full Content-Type header, parameters included; a null result makes the callers
     * use their JSON fallback.
     */
    protected Marshaler getMarshaler(Class<?> clazz) {
        String mimeType = request.getContentType();
        Representation mimeHandler = getServiceContext().getRepresentation();
        if (null != mimeHandler) {
            return mimeHandler.getMarshaler(mimeType, clazz);
        }
        return null;
    }

    public String asString() throws IOException {
        return asString(SMALL_PAYLOAD);
    }

    /**
     * maxCharacters outside 1..4096 becomes 4096, e.g. 0 or 10000 both give 4096.
     */
    public String asString(int maxCharacters) throws IOException {

        // Ensure maxCharacters is bounded by the small payload.
        if ((0 >= maxCharacters) || (maxCharacters > SMALL_PAYLOAD)) {
            maxCharacters = SMALL_PAYLOAD;
        }

        // Buffer size is smaller of provided content length and maximum.
        int max = request.getContentLength();
        if ((0 >= max) || (maxCharacters < max)) {
            max = maxCharacters;
        }

        // Content length counts bytes but the buffer counts chars, so with multi-byte text the
        // loop can stop at end of stream before the buffer is full.
        Reader in = new InputStreamReader(request.getInputStream(), encoding());
        char[] buffer = new char[max];

        int next = -1;
        int read = 0;
        try {
            do {
                // Stops on end of stream (-1) or a zero-length read, else keeps filling until max
                // chars are read.
                if (0 >= (next = in.read(buffer, read, max - read))) {
                    break;
                }
                read += next;
            } while (read < max);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }

        // An empty body gives null rather than an empty string.
        if (read > 0) {
            return new String(buffer, 0, read);
        }
        return null;
    }

    /**
     * Uses the request's character encoding first, then the charset parameter of the Content-Type
     * header, then UTF-8.
     */
    public String encoding() {
        if (null == Strings.emptyToNull(request.getCharacterEncoding())) {
            // Fallback if encoding is not set in Servlet request object: derive from Header field.
            String enc = Headers.getCharsetName(request.getContentType());
            if (null == Strings.emptyToNull(enc)) {
                return "UTF-8";
            }
            return enc;
        }
        return request.getCharacterEncoding();
    }

    /**
     * Closes the reader whether or not unmarshaling succeeds; exceptions from unmarshal still
     * reach the caller.
     */
    public Object with(Marshaler marshaler) throws MarshalerException, IOException {

        Reader reader = null;
        Object input = null;
        try {
            reader = asReader();
            input = marshaler.unmarshal(reader);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }

        return input;
    }
}
