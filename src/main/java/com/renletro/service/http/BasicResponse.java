package com.renletro.service.http;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.csv.CSVMarshaler;
import com.renletro.utils.data.mime.excel.ExcelConfiguration;
import com.renletro.utils.data.mime.excel.ExcelTableMarshaler;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the domain object through which clients read/interrogate HTTP Responses.
 */
public class BasicResponse {

	private final Logger logger = LogManager.getLogger(BasicResponse.class);

	/**
	 * Thresholds are compared against StopWatch readings that the warnings report as msec. They
	 * can be overridden once in the static block below.
	 */
	private static double SLOW_HTTP_REQUEST = 1000;
	private static double SLOW_HTTP_PAYLOAD = 500;

	// cache HTTP values in case they haven't already been read
	protected final HttpRequestBase request;
	protected final HttpResponse response;
	protected final Marshaler suggestedMarshaler;

	protected StopWatch timer;
	/**
	 * Set by done() and by every read method. Once true, the entity stream must not be read again.
	 */
	protected boolean consumed;
	protected HttpContext context;

	static {
		// Runs once at class load, with system properties taking priority. The defaults above
		// apply when a key is absent.
		Configuration config = SystemContext.get().getConfiguration();
		config.useSystemProperties(true); // dynamic sys props to override config
		SLOW_HTTP_REQUEST = config.getDoubleProperty("http.client.slow.response", SLOW_HTTP_REQUEST);
		SLOW_HTTP_PAYLOAD = config.getDoubleProperty("http.client.slow.payload", SLOW_HTTP_PAYLOAD);
	}

	/**
	 * This constructor is a helper to pass in a Marshaler, if so desired.
	 */
	BasicResponse(HttpRequestBase request, HttpResponse response, StopWatch timer, Marshaler marshaler) {
		this.request = request;
		this.response = response;
		suggestedMarshaler = marshaler;
		this.timer = timer;
	}

	BasicResponse(HttpRequestBase request, HttpResponse response, StopWatch timer) {
		this.request = request;
		this.response = response;
		suggestedMarshaler = null;
		this.timer = timer;
	}

	public String fullURL() {
		return request.getURI().toString();
	}

	public String baseURL() {
		return request.getURI().getScheme() + "://" + request.getURI().getAuthority();
	}

	public String path() {
		return request.getURI().getPath();
	}

	public String query() {
		return request.getURI().getQuery();
	}

	public String method() {
		return request.getMethod();
	}

	public String authority() {
		return request.getURI().getAuthority();
	}

	/**
	 * Marks the response as done and quietly closes the potential stream.
	 */
	public BasicResponse done() {
		// Consuming happens only once. Releasing the connection and the slow-call check still run
		// on every call, even if consuming throws.
		try {
			if (!consumed) {
				consumed = true; // has to be set BEFORE we actually consume (or we can recurse infinitely)
				EntityUtils.consumeQuietly(response.getEntity());
				timer.stop();
			}
		} finally {
			request.releaseConnection(); // ensures that connections are always closed for HTTPClient
			logSlowHttp();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("HTTP response done() for " + fullURL());
		}
		return this;
	}

	private void logSlowHttp() {
		// The difference between elapsedTime() and trip() is the time after the response arrived.
		// With elapsed 900 and trip 300, 600 > 500 logs slow processing.
		if (timer.elapsedTime() - timer.trip() > SLOW_HTTP_PAYLOAD) {
			logger.warn("Slow HTTP processing, cost=" + timer.toString(0) + " msec, from host: " + authority() + " "
					+ request.getMethod() + " URL=" + request.getURI());
		}
		// Because of the else-if, at most one of "response" and "call" is logged, while
		// "processing" can add a second warning.
		if (timer.trip() > SLOW_HTTP_REQUEST) {
			logger.warn("Slow HTTP response, cost=" + timer.toString(0) + " msec, from host: " + authority() + " "
					+ request.getMethod() + " URL=" + request.getURI());
		} else if (timer.elapsedTime() > SLOW_HTTP_REQUEST) {
			logger.warn("Slow HTTP call, cost=" + timer.toString(0) + " msec, from host: " + authority() + " "
					+ request.getMethod() + " URL=" + request.getURI());
		}
	}

	/**
	 * Gets the HTTP response code.
	 *
	 * @return HTTP Response Code.
	 */
	public Code code() {
		return Code.valueOf(response.getStatusLine().getStatusCode());
	}

	/**
	 * For some reason, Apache decided to not link the human-readable reason phrase to the code. This method allows us to retrieve that value.
	 */
	public String reasonPhrase() {
		return response.getStatusLine().getReasonPhrase();
	}

	/**
	 * @return true if response code is 2xx and false otherwise.
	 */
	public boolean isSuccess() {
		return code().isSuccess();
	}

	public boolean isRedirect() {
		return code().isRedirect();
	}

	public String location() {
		String url = header("Location");
		if (null != url) {
			if (URIHelper.isRelative(url)) {
				url = URIHelper.buildURI(baseURL(), url);
			}
		}
		return url;
	}

	/**
	 * Provides a type-safe method by which to retrieve HTTP header values from the server's HTTP Response.
	 *
	 * @param name
	 *            Name of the HTTP header.
	 * @return The first matching HTTP header or <em>null</em> when no header matches.
	 */
	public String header(String name) {
		Header found = response.getFirstHeader(name);
		if (null != found) {
			return found.getValue();
		}
		return null;
	}

	/**
	 * This method helps us to look at all headers by a given name
	 */
	public String[] headers(String name) {
		// Returns null rather than an empty array when no header matches.
		Header h[] = response.getHeaders(name);
		if (null != h && 0 != h.length) {
			String values[] = new String[h.length];

			for (int i = 0; i < h.length; i++) {
				values[i] = h[i].getValue();
			}
			return values;
		}
		return null;
	}

	/**
	 * When the server sends us cookies, this method retrieves them.
	 */
	public String[] cookies() {
		// Returns null when the server set no cookies.
		return headers("Set-Cookie");
	}
	
	/**
	 * Can the payload still be read (has it not been consumed yet)?
	 */
	public boolean canRead() {
		return !consumed;
	}

	/**
	 * Provides a convenient way by which the client can read the payload of the HTTP response.
	 * <p>
	 * The platform will do everything possible to auto-parse the payload using the {@link MIME} type, the HTTP-Headers and if the message sender has provided a
	 * Marhaler in the HTTP headers.
	 *
	 * @return The HTTP Response body or payload deserialized into the appropriate object types.
	 *
	 * @throws ParseException
	 *             When input cannot be deserialized.
	 * @throws IOException
	 *             When input cannot be read from the stream.
	 */
	public Object read() throws ParseException, IOException {
		// Precedence: the marshaler given at construction, then one inferred from headers or MIME,
		// then the raw string or bytes.
		Marshaler marshaler = suggestedMarshaler;
		if (null == marshaler) {
			marshaler = inferMarshaler();
		}
		if (null == marshaler) {
			return readRaw();
		}
		return read(marshaler);
	}

	public Object read(Marshaler marshaler) throws IOException, MarshalerException {
		HttpEntity entity = response.getEntity();
		if (null == entity) {
			return null;
		}
		// The stream is closed and consumed set in finally, so a failed unmarshal still leaves the
		// payload unreadable.
		InputStream stream = response.getEntity().getContent();
		if (stream == null) {
			return null;
		}
		try {
			// BYTE OR STRING STREAMING?
			if (marshaler.getOutputMIME().isBinary()) {
				return marshaler.unmarshal(stream);
			} else {
				// Text is decoded with the Content-Type charset, or UTF-8 when it is missing or
				// unsupported.
				Charset encoding = charset();
				if (null == encoding) { // cannot trust remote HTTP system
					encoding = Strings.UTF8_CHARACTERSET;
				}
				return marshaler.unmarshal(stream, encoding.name());
			}
		} finally {
			consumed = true;
			timer.stop();
			try {
				stream.close();
			} catch (Exception all) {
				// QUIETLY SWALLOW
			}
		}
	}

	/**
	 * This method is for returning a text-based or byte-based string.
	 */
	private Object readRaw() throws ParseException, IOException {
		Object output = null;
		MIME mime = mime();
		// A missing or non-binary MIME is read as text.
		if (null != mime && mime.isBinary()) {
			output = readAsBytes();
		} else {
			output = readAsString();
		}
		return output;
	}

	/**
	 * Returns the response payload as string instead of object.
	 */
	public String readAsString() throws ParseException, IOException {
		// consumed is set and the timer stopped even when the entity is null or reading fails.
		HttpEntity payload = response.getEntity();
		Charset encoding = charset();
		if (null == encoding) { // cannot trust remote HTTP system
			encoding = Strings.UTF8_CHARACTERSET;
		}
		try {
			if (null == payload) {
				return null;
			}
			return EntityUtils.toString(payload, encoding);
		} finally {
			consumed = true;
			timer.stop();
		}
	}

	/**
	 * Used when raw output is needed by the client.
	 */
	public byte[] readAsBytes() throws IOException {
		HttpEntity payload = response.getEntity();
		try {
			if (null == payload) {
				return null;
			}
			// Reads the whole body into memory.
			return EntityUtils.toByteArray(payload);
		} finally {
			consumed = true;
			timer.stop();
		}
	}

	// CUSTOM HELPER METHODS - USED TO AUTO-PARSE DATA

	/**
	 * Examines the Content-Type and the URI to infer the most likely Marshaller.
	 *
	 * First we check the Marshaller. Then we the legacy XmlParser instructions, and we use the MIME type and the URI Paths to
	 * infer other formats.
	 */
	public Marshaler inferMarshaler() {
		// An explicit marshaler header wins over an XML parser header, which wins over the MIME
		// type. Only CSV and Excel are inferred; null means a raw read.
		Marshaler explicit = readMarshalingInstructions();
		if (null != explicit) {
			return explicit;
		}
		XMLReader<?> legacy = readXMLInstructions();
		if (null != legacy) {
			ToXMLMarshaler xmlMarshaler = new ToXMLMarshaler();
			xmlMarshaler.setDelegateReader(legacy);
			return xmlMarshaler;
		}
		MIME mime = mime();
		if (MIME.TEXT_CSV == mime) {
			return new CSVMarshaler();
		} else if (MIME.APPLICATION_EXCEL == mime) {
			return new ExcelTableMarshaler(new ExcelConfiguration().setExcelName(request.getURI().getPath()));
		}
		return null;
	}

	/**
	 * Sometimes the server sends instructions to the client as to how to parse HTTP data. Some back-ends do, others do not.
	 */
	private XMLReader<?> readXMLInstructions() {
		XMLReader<?> parser = null;
		String instruction = Headers.getXmlParserFromHeader(contentType());
		if (null != instruction && 0 != instruction.length()) {
			if (logger.isDebugEnabled()) {
				logger.debug(request.getURI() + " Found XML Parser instruction: " + instruction);
			}
			try {
				// The class named in the header is loaded without initialization. It must subclass
				// XMLReader and have a public no-arg constructor; any failure is logged and null
				// returned, so inference continues.
				@SuppressWarnings("rawtypes")
				Class<? extends XMLReader> parserClazz = Class.forName(instruction, false, BasicResponse.class.getClassLoader())
						.asSubclass(XMLReader.class);
				Constructor<?> constructor = parserClazz.getConstructor((Class[]) null);
				parser = (XMLReader<?>) constructor.newInstance((Object[]) null);
			} catch (Exception e) {
				logger.error(request.getURI() + " XML Parser found in HTTP header is invalid!: " + instruction, e);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(request.getURI() + " " + HttpHeaders.CONTENT_TYPE + ": " + contentType() + " does not appear to contain parsing instructions");
			}
		}
		return parser;
	}

	/**
	 * The MIME type is parsed from the Content-Type header.
	 *
	 * @return The MIME type if present in the headers or <em>null</em> if this header is absent from the request.
	 */
	public MIME mime() {
		String contentType = contentType();
		if (null != contentType) {
			return MIME.fromString(contentType);
		}
		return null;
	}

	/**
	 * The Charset Encoding is parsed from the Content-Type HTTP header.
	 *
	 * @return The CharacterSet or <em>null</em> when the server has not specified the character set.
	 */
	public Charset charset() {
		// Reads the header directly, without the file-extension fallback of contentType(). Returns
		// null when the charset is absent, invalid or unsupported.
		Header h = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
		if (null != h) {
			String name = Headers.getCharsetName(h.getValue());
			if (null != name) {
				try {
					return Charset.forName(name);
				} catch (Exception warn) {
					logger.warn(request.getURI() + " responded with unsupported charset: " + name);
					return null;
				}
			}
		}
		return null;
	}

	public boolean isChunked() {
		Header h = response.getFirstHeader(HttpHeaders.TRANSFER_ENCODING);
		if (null != h) {
			return HTTP.CHUNK_CODING.equalsIgnoreCase(h.getValue());
		}
		return false;
	}

	/**
	 * Returns 0 when the header is absent, non-numeric or beyond int range, so 0 does not prove an
	 * empty body.
	 */
	public int contentLength() {
		Header h = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
		if (null != h) {
			String text = h.getValue();
			try {
				return Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		return 0;
	}

	/**
	 * Without a Content-Type header, the type is guessed from the extension of the request path.
	 * Null when there is no dot or no known MIME.
	 */
	public String contentType() {
		Header h = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
		if (null != h) {
			return h.getValue();
		} else {
			String path = request.getURI().getPath();
			if (-1 != path.lastIndexOf('.')) {
				MIME mime = MIME.fromFileName(path);
				if (null != mime) {
					return mime.toContentType();
				}
			}
		}
		return null;
	}

	/**
	 * If the HTTP server knows how YOU want your byte-stream parsed, they can tell you through embedded HTTP Headers.
	 */
	private Marshaler readMarshalingInstructions() {
		Marshaler marshaler = null;
		String instruction = Headers.getMarshalerFromHeader(contentType());
		if (null != Strings.emptyToNull(instruction)) {
			if (logger.isDebugEnabled()) {
				logger.debug(request.getURI() + " Found Marshaler instruction: " + instruction);
			}
			try {
				// The same rules as the XML parser: it must be a Marshaler subclass with a public
				// no-arg constructor, and failures are logged and yield null.
				Class<? extends Marshaler> marshalerClazz = Class.forName(instruction, false, BasicResponse.class.getClassLoader())
						.asSubclass(Marshaler.class);
				Constructor<?> constructor = marshalerClazz.getConstructor((Class[]) null);
				marshaler = (Marshaler) constructor.newInstance((Object[]) null);
			} catch (Exception e) {
				logger.error(request.getURI() + " Marshaler found in HTTP header is invalid!: " + instruction, e);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(request.getURI() + " " + HttpHeaders.CONTENT_TYPE + ": " + contentType() + " does not appear to contain marshaler instructions");
			}
		}
		return marshaler;
	}

	/**
	 * Returns the full header stack.
	 */
	public String rawHeaders() {
		// The status line, then each header as "Name: value", all terminated by CRLF.
		StringBuilder builder = new StringBuilder(1024);
		builder.append(response.getStatusLine()).append("\r\n");
		HeaderIterator itr = response.headerIterator();
		Header h = null;
		while (itr.hasNext()) {
			h = itr.nextHeader();
			builder.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
		}
		return builder.toString();
	}

	// CLIENT-REQUEST-SPECIFIC METHODS
	void setContext(HttpContext context) {
		this.context = context;
	}

	public HttpContext context() {
		return context;
	}

	// OBJECT OVERRIDES
	@Override
	public String toString() {
		return response.toString();
	}

	// STATISTICS METHODS
	public double responseTime() {
		return timer.trip(); // we use trip instead of stop in case the caller decides to use streaming to optimize processing
	}

	public double totalElapsedTime() {
		return timer.elapsedTime();
	}

	/**
	 * Replaces the watch that done() and the read methods stop and that the slow-call check reads.
	 */
	public BasicResponse timer(StopWatch timer) {
		this.timer = timer;
		return this;
	}

	public StopWatch timer() {
		return timer;
	}
}
