/*
 * Builds HTTP responses for REST handlers on top of Jetty's Response. Callers pick a helper: raw
 * bytes, XML, JSON, a content-negotiated representation, or a bare status. Every path ends in
 * status(), which adds the API-version and CORS headers and then sets the code and reason. Payload
 * helpers go through marshaled(), which buffers the output so Content-Length is exact, or
 * chunked(), which streams it. Both first answer conditional requests via is304Response() and, for
 * GET, write ETag, Last-Modified or no-cache headers; HEAD requests get headers but never a body.
 */
package com.renletro.jetty;

import com.renletro.service.RESTServiceContext;
import com.renletro.service.response.Representation;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.UnsupportedMimeTypeException;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.ETag;
import com.renletro.utils.http.ErrorResponse;
import com.renletro.utils.http.Headers;
import com.renletro.utils.http.LastModified;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.monitor.StopWatch;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Response;
import org.joda.time.DateTime;

/**
 * Wraps one request/response pair; subclasses can override the payload header/footer hooks and the
 * marshaler inference to change what is written around or chosen for a payload.
 */
public class HttpResponse {

	protected static final Logger logger = LogManager.getLogger(HttpResponse.class);
	
	/**
	 * Read once at class load from the "disable.http.cache" property, default false; when true,
	 * is304Response never answers 304 and writeCacheHeaders writes nothing, not even the no-cache
	 * headers.
	 */
	private static final boolean DISABLE_CACHE = SystemContext.get().getConfiguration().getBooleanProperty("disable.http.cache", false);
	/**
	 * Size threshold from "collection.chunk.limit", default 500, compared against array or list
	 * length by jsonArray and json to choose between marshaled() and chunked().
	 */
	private static final int CHUNK_IT = SystemContext.get().getConfiguration().getIntProperty("collection.chunk.limit", 500);
	
	protected final RESTServiceContext serviceContext;
	protected final HttpServletRequest request;
	protected final Response response;

	/**
	 * Creates a new HTTP response with access to the current service context and
	 * HTTP request; the later is necessary for HTTP header caching and MIME type
	 *
	 * @param context
	 * @param request
	 * @param response
	 */
	public HttpResponse(final RESTServiceContext context,
			            final HttpServletRequest request,
			            final HttpServletResponse response)
	{
		this.serviceContext = context;
		this.request = request;
		// The cast to Jetty's Response is what makes setStatusWithReason available in status(); a
		// response object of another servlet implementation fails here with ClassCastException.
		this.response = (Response) response;
	}

	/**
	 * Returns the service context so marshalers can analyse the service environment
	 *
	 * @return
	 */
	protected RESTServiceContext getServiceContext() {
		return this.serviceContext;
	}
	
	/**
	 * Sets a custom HTTP response header. Typically useful to set caching headers
	 * if you do not want to use the HttpResponse API provided headers.
	 *
	 * @param name
	 * @param value
	 */
	public HttpResponse header(final String name, final String value) {
		// setHeader replaces earlier values; setting Cache-Control here before a payload method
		// makes hasCustomCacheControl true, so writeETag and writeLastModified keep that value
		// instead of adding their defaults.
		this.response.setHeader(name, value);
		return this;
	}

	/**
	 * Commit response directly from a byte-buffer, also updates content-length which
	 * is good for caching methods like HEAD that use the same handling
	 *
	 * You are responsible for ensuring the byte-payload is compatible with the
	 * provided content-type.
	 *
	 * @param data
	 * @param statusCode
	 * @param contentType
	 * @throws IOException
	 */
	public void bytes(final byte[] data, Code statusCode, final String contentType)
		throws IOException
	{
		// The reason phrase becomes the enum constant name, e.g. "SUCCESS_OK" for Code.SUCCESS_OK.
		bytes(data, statusCode, statusCode.name(), contentType);
	}

	/**
	 * Commit response directly from a byte-buffer with the given status code and
	 * reason phrase; an empty payload turns 200 into 204 and a non-empty payload
	 * turns 204 into 200.
	 *
	 * @param data
	 * @param statusCode
	 * @param reasonPhrase
	 * @param contentType
	 * @throws IOException
	 */
	public void bytes(final byte[] data, Code statusCode, final String reasonPhrase, final String contentType)
		throws IOException
	{
		// A null content type leaves whatever type is already on the response untouched.
		if (null != contentType) {
			this.response.setContentType(contentType);
		}

		if (null == data || data.length == 0) {
			// Example: an empty or null payload with SUCCESS_OK goes out as SUCCESS_NO_CONTENT,
			// while SUCCESS_CREATED with an empty payload keeps its code.
			if (Code.SUCCESS_OK.equals(statusCode)) {
				statusCode = Code.SUCCESS_NO_CONTENT;
			}
		} else {
			if (Code.SUCCESS_NO_CONTENT == statusCode) { // forgot content?
				statusCode = Code.SUCCESS_OK;
			}
			// Content-Length is set only for a non-empty payload, and it is set before status so
			// HEAD responses report the same length as GET.
			this.response.setContentLength(data.length);
		}
		
		status(statusCode, reasonPhrase);

		// Null data stops after the status; an empty array continues and writes zero bytes unless
		// the request is HEAD.
		if (null == data) {
			return;
		}
		
		// If HEAD request we may write caching headers but the actual content is not written.
		if (Methods.HEAD == read(this.request).method()) {
			return;
		}
		
		this.response.getOutputStream().write(data);
	}

	/**
	 * REST output is automatically transformed to the client's accepted MIME
	 * type and that's applicable to both single entities as well as collections
	 */
	public void xml(final ToXML data) throws IOException {
		xml(Code.SUCCESS_OK, data);
	}

	public void xml(final Code code, final ToXML data) throws IOException {
		this.xml(code, code.name(), data);
	}
	
	public void xml(final Code statusCode, final String reason, final ToXML data) throws IOException {
		// A null document sends only the status line, with no body and no cache headers.
		if (null == data) {
			status(statusCode, reason);
			return;
		}
		
		ToXMLMarshaler marshaler = new ToXMLMarshaler();
		if (data instanceof ToXML) {
			final Class<?> parser = data.xmlReaderClass();
			// The XML content type is derived from the payload's reader class through
			// Headers.createXmlParserContentType, replacing the marshaler's default type.
			marshaler.setContentType(Headers.createXmlParserContentType(parser));
		}
		marshaled(marshaler, statusCode, reason, data);
	}


	public void jsonArray(ToJSON[] data) throws IOException {
		jsonArray(Code.SUCCESS_OK, data);
	}

	public void jsonArray(List<? extends ToJSON> data) throws IOException {
		jsonArray(Code.SUCCESS_OK, data);
	}

	public void jsonArray(Code statusCode, ToJSON[] data) throws IOException {
		this.jsonArray(statusCode, statusCode.name(), data);
	}

	public void jsonArray(Code statusCode, List<? extends ToJSON> data) throws IOException {
		this.jsonArray(statusCode, statusCode.name(), data);
	}

	public void jsonArray(final Code statusCode, final String reason, final ToJSON[] data) throws IOException {
		// Null, empty, or a null first element (the marshaler is taken from data[0]) produce no
		// body; any success code, e.g. SUCCESS_CREATED, becomes SUCCESS_NO_CONTENT, while error
		// codes keep their code and reason.
		if (null == data || 0 == data.length || null == data[0]) {
			if (statusCode.isSuccess()) {
				status(Code.SUCCESS_NO_CONTENT);
			} else {
				status(statusCode, reason);
			}
		} else {
			if (CHUNK_IT <= data.length) {
				// The marshaler created by the first element serializes the whole array, so it
				// must handle every element type in it.
				marshaled(data[0].createMarshaller(), statusCode, reason, data);
			} else {
				chunked(data[0].createMarshaller(), statusCode, reason, data);
			}
		}
	}

	public void jsonArray(final Code statusCode, final String reason, final List<? extends ToJSON> data) throws IOException {
		// Same empty handling as the array overload: null list, empty list or null first element
		// give 204 on success, or the given status otherwise.
		if (null == data || data.isEmpty() || null == data.get(0)) {
			if (statusCode.isSuccess()) {
				status(Code.SUCCESS_NO_CONTENT);
			} else {
				status(statusCode, reason);
			}
		} else {
			if (CHUNK_IT <= data.size()) {
				marshaled(data.get(0).createMarshaller(), statusCode, reason, data);
			} else {
				chunked(data.get(0).createMarshaller(), statusCode, reason, data);
			}
		}
	}

	/**
	 * REST output is automatically transformed to the client's accepts MIME but
	 * JSON requires heavy adaption, so this method assumes its being used when
	 * the client accepts JSON MIME and thus allows for method implementations to
	 * use native Java classes.
	 */
	public void json(final Code statusCode, final ToJSON data) throws IOException {
		this.json(statusCode, statusCode.name(), data);
	}

	public void json(final Code statusCode, final ToJSON[] data) throws IOException {
		this.json(statusCode, statusCode.name(), data);
	}

	public void json(final Code statusCode, final List<? extends ToJSON> data) throws IOException {
		this.json(statusCode, statusCode.name(), data);
	}

	public void json(final ToJSON[] data) throws IOException {
		this.json(Code.SUCCESS_OK, data);
	}

	public void json(final List<? extends ToJSON> data) throws IOException {
		this.json(Code.SUCCESS_OK, data);
	}

	public void json(final ToJSON data) throws IOException {
		this.json(Code.SUCCESS_OK, data);
	}

	/**
	 * JSON returning a single entity, so we use the single, serializable entities
	 * marshaler for this.
	 *
	 * @param statusCode
	 * @param reason
	 * @param data
	 */
	public void json(final Code statusCode, final String reason, final ToJSON data) throws IOException {
		// Unlike the array and list overloads, a null single entity keeps the given code instead
		// of turning into SUCCESS_NO_CONTENT.
		if (null == data) {
			status(statusCode, reason);
		} else {
			marshaled(data.createMarshaller(), statusCode, reason, data);
		}
	}

	/**
	 * JSON returning an array; a single-element array is marshaled as its
	 * only entity, using the marshaler of the first element.
	 *
	 * @param statusCode
	 * @param reason
	 * @param data
	 */
	public void json(final Code statusCode, final String reason, final ToJSON[] data) throws IOException {
		if (null == data || 0 == data.length || null == data[0]) {
			if (statusCode.isSuccess()) {
				status(Code.SUCCESS_NO_CONTENT);
			} else {
				status(statusCode, reason);
			}
		} else {
			// A one-element array is unwrapped and marshaled as the bare entity, so the client
			// receives an object rather than an array; jsonArray has no such case and always keeps
			// the array form.
			if (1 == data.length) {
				marshaled(data[0].createMarshaller(), statusCode, reason, data[0]);
			} else if (CHUNK_IT <= data.length) {
				marshaled(data[0].createMarshaller(), statusCode, reason, data);
			} else {
				chunked(data[0].createMarshaller(), statusCode, reason, data);
			}
		}
	}

	public void json(final Code statusCode, final String reason, final List<? extends ToJSON> data) throws IOException {
		if (null == data || data.isEmpty() || null == data.get(0)) {
			if (statusCode.isSuccess()) {
				status(Code.SUCCESS_NO_CONTENT);
			} else {
				status(statusCode, reason);
			}
		} else {
			if (1 == data.size()) {
				marshaled(data.get(0).createMarshaller(), statusCode, reason, data.get(0));
			} else if (CHUNK_IT <= data.size()) {
				marshaled(data.get(0).createMarshaller(), statusCode, reason, data);
			} else {
				chunked(data.get(0).createMarshaller(), statusCode, reason, data);
			}
		}
	}

	public void chunked(final Marshaler marshaler,
						final Code statusCode,
						final String reasonPhrase,
						final Object data)
		throws IOException, MarshalerException
	{
		// The conditional-request check applies only to success codes, so error responses always
		// carry their body.
		if (statusCode.isSuccess()) {
			if (is304Response(data)) {
				notModifiedSince(data);
				return;
			}
		}

		// Caching headers are only written for GET requests
		Methods method = Methods.safeValueOf(this.request.getMethod());
		// Caching headers go only on GET responses; HEAD, POST and others receive neither
		// validators nor no-cache headers from this path.
		if (Methods.GET == method) {
			writeCacheHeaders(data);
		}
		
		status(statusCode, reasonPhrase);

		// Content type and transfer encoding must be set before getOutputStream is written to,
		// since the first write commits the headers.
		this.response.setContentType(marshaler.getContentType());
		this.response.setHeader("Transfer-Encoding", "chunked");

		// HEAD gets the status and headers but no chunked body.
		if (Methods.HEAD != Methods.safeValueOf(this.request.getMethod())) {
			OutputStream out = this.response.getOutputStream();
			if (null != out) {
				StopWatch timer = new StopWatch().start();
				try {
					// Hooks and payload are written straight to the stream, so no Content-Length
					// is known and none is set.
					injectPayloadHeader(data, marshaler, out);
					marshaler.marshal(data, out);
					injectPayloadFooter(data, marshaler, out);
					out.flush();
				} finally {
					timer.stop();
					// The finally block logs requests slower than 250 ms even when marshaling
					// throws.
					if (timer.elapsedTime() > 250) {
						logger.warn("{} {} :: slow CHUNKED response, cost={} msec",
								new Object[] {
									this.request.getMethod(),
									this.request.getRequestURI(),
									timer });
					}
				}
			}
		}
	}

	public void marshaled(final Marshaler marshaler, final Object data)
		throws IOException, MarshalerException
	{
		marshaled(marshaler, Code.SUCCESS_OK, Code.SUCCESS_OK.name(), data);
	}

	public void marshaled(final Marshaler marshaler, Code statusCode, final Object data)
		throws IOException, MarshalerException
	{
		marshaled(marshaler, statusCode, statusCode.name(), data);
	}

	public void marshaled(final Marshaler marshaler,
						  final Code statusCode,
						  final String reasonPhrase,
						  final Object data)
		throws IOException, MarshalerException
	{
		if (statusCode.isSuccess()) {
			// When the client's validators still match, a 304 with cache headers replaces the
			// whole response and the marshaler is never run.
			if (is304Response(data)) {
				notModifiedSince(data);
				return;
			}
		}

		// Caching headers are only written for GET requests
		Methods method = read(this.request).method();
		if (Methods.GET == method) {
			writeCacheHeaders(data);
		}
		
		status(statusCode, reasonPhrase);

		// Runs before marshaling so a source path filled in here appears in the serialized
		// payload.
		writeCommonMetadata(data);
		// The whole payload is buffered so Content-Length covers the marshaled bytes plus any
		// header and footer hook output; memory use grows with payload size.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		injectPayloadHeader(data, marshaler, buffer);
		marshaler.marshal(data, buffer);
		injectPayloadFooter(data, marshaler, buffer);

		// Length and type are set before the stream is obtained, as headers cannot change once
		// writing starts.
		this.response.setContentLength(buffer.size());
		this.response.setContentType(marshaler.getContentType());

		// HEAD requests get the Content-Length but no body
		if (Methods.HEAD != method) {
			OutputStream out = this.response.getOutputStream();
			if (null != out) {
				StopWatch timer = new StopWatch().start();
				try {
					out.write(buffer.toByteArray());
					out.flush();
				} finally {
					timer.stop();
					// Only the write and flush are timed here; the time spent marshaling into the
					// buffer above is not included.
					if (timer.elapsedTime() > 250) {
						logger.warn("{} {} :: slow response cost={} msec",
								new Object[] {
									this.request.getMethod(),
									this.request.getRequestURI(),
									timer });
					}
				}
			}
		}
	}

	public void representation(final Object data,
			                   final Code statusCode,
			                   final MIME preferred)
		throws MarshalerException, IOException
	{
		representation(data, statusCode, statusCode.name(), preferred);
	}

	public void representation(final Object data,
			                   final Code statusCode,
			                   final String reasonPhrase,
			                   final MIME preferred)
		throws MarshalerException, IOException
	{
		// The service's Representation chooses a marshaler from the payload and the request, using
		// the preferred MIME as fallback; null means nothing fits the client's Accept header.
		Marshaler marshaler = inferMarshaler(data, preferred);
		if (null == marshaler) {
			acceptNotSupported(preferred);
			return;
		}

		// XML marshalers get a content type built from the payload's reader class, matching what
		// xml() does.
		if (marshaler instanceof ToXMLMarshaler) {
			if (data instanceof ToXML) {
				final Class<?> parser = ((ToXML) data).xmlReaderClass();
				marshaler.setContentType(Headers.createXmlParserContentType(parser));
			}
		}

		logger.debug("Using marshaler {} in response to request for MIME {}",
				new Object[] { marshaler.getClass(), preferred });
		marshaled(marshaler, statusCode, reasonPhrase, data);
		return;
	}

	private void acceptNotSupported(final MIME preferred)
		throws MarshalerException, IOException
	{
		// The error names the Accept value the client sent, wrapped in an
		// UnsupportedMimeTypeException.
		String mime = read(this.request).accepts();
		ErrorResponse mimeError =
		    new ErrorResponse(new UnsupportedMimeTypeException(mime),
		                      Code.CLIENT_ERROR_ACCEPT_NOT_SUPPORTED);
		// A marshaler is inferred for the error object itself; if none matches, ToXMLMarshaler is
		// used so the error always has a body format.
		Marshaler marshaler = inferMarshaler(mimeError, preferred);
		if (null == marshaler) {
			marshaler = new ToXMLMarshaler();
		}
		// The fixed CLIENT_ERROR_ACCEPT_NOT_SUPPORTED code passes the success check in
		// marshaled(), so this error body is never replaced by a 304.
		marshaled(marshaler, Code.CLIENT_ERROR_ACCEPT_NOT_SUPPORTED, mimeError);
	}

	protected Marshaler inferMarshaler(Object payload, MIME fallback) {
		Representation mimeFactory = getServiceContext().getRepresentation();
		// Delegates content negotiation to the Representation held by the service context, passing
		// the request so it can read headers such as Accept.
		return mimeFactory.getMarshaler(payload, this.request, fallback);
	}

	protected Marshaler inferMarshaler(Class<?> clazz) {
		// Chooses by the request's Content-Type rather than its Accept header, and returns null
		// when the service context has no Representation.
		String mimeType = this.request.getContentType();

		Representation mimeHandler = getServiceContext().getRepresentation();
		if (null != mimeHandler) {
			return mimeHandler.getMarshaler(mimeType, clazz);
		}

		return null;
	}

	
	/////////////////////////////// SENSITIVE INTERNAL 
	
	protected void injectPayloadHeader(Object payload, Marshaler marshaler, OutputStream stream) throws IOException { }
	
	/**
	 * No-op hooks called around marshaling by marshaled() and chunked(); an override's bytes are
	 * counted in Content-Length when buffered and streamed directly when chunked.
	 */
	protected void injectPayloadFooter(Object payload, Marshaler marshaler, OutputStream stream) throws IOException { }

	protected void writeCommonMetadata(Object data) {
		// Only payloads of the utils.http.Response type are touched; other objects pass through
		// unchanged.
		if (data instanceof com.renletro.utils.http.Response) {
			final com.renletro.utils.http.Response r = (com.renletro.utils.http.Response)data;
			// emptyToNull makes an empty source count as unset, so both null and "" are replaced
			// by the request's path info.
			if (null == Strings.emptyToNull(r.source())) {
				// Only assign path if the source was not set manually
				r.source(this.request.getPathInfo());
			}
		}
	}
	
	//////////////////////// HTTP CACHING 
	protected boolean is304Response(final Object payload) throws IOException {
		boolean is304 = false;
		
		// Returning false means the full payload is sent; null payloads and disabled caching never
		// produce 304.
		if (null == payload || DISABLE_CACHE) {
			return is304;
		}

		if (payload instanceof ETag) {
			// The ifNoneMatch and ifLastModifiedSince helpers return true when the payload should
			// be sent, hence the negation. A payload that implements ETag is never checked against
			// If-Modified-Since, even when it also implements LastModified.
			is304 = !ifNoneMatch((ETag) payload);
		} else if (!is304 && payload instanceof LastModified) {
			is304 = !ifLastModifiedSince((LastModified) payload);
		}
		
		return is304;
	}

	private boolean ifLastModifiedSince(LastModified payload) throws IOException {
		// The If-Modified-Since header is parsed through HttpRequest; a missing header means the
		// payload is always sent.
		final DateTime cutOff = read(this.request).lastModifiedSince();
		if (null == cutOff) {
			return true; // not specified, continue to payload
		} else if (read(this.request).isNoCache()) {
			return true; // no-cache requested along with 'If-Modified-Since'
		} else {
			// Example: a resource last modified after the client's cut-off time returns true, so
			// the payload is sent; otherwise false, and the caller answers 304.
			return payload.isModifiedSince(cutOff);
		}
	}

	private boolean ifNoneMatch(ETag payload) throws IOException {
		// The header is read raw from the servlet request, not through HttpRequest.
		final String eTag = this.request.getHeader("If-None-Match");
		if (null == eTag) {
			return true; // no eTag specified, continue to payload
		} else if (read(this.request).isNoCache()) {
			return true; // no-cache requested along with If-None-Match
		} else {
			// Compared with String.equals, so only a header identical to the payload's tag counts
			// as a match; any other form, including a list of tags, sends the payload.
			return !eTag.equals(payload.getETag());
		}
	}
	
	/**
	 * Writes the cache headers again so the 304 carries fresh validators, then sets the status
	 * with no body.
	 */
	public void notModifiedSince(final Object data) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("URL " + this.request.getRequestURI() + " is not modified since last request ["
					+ getClass().getSimpleName() + "], returning 304"); 
		}
		// Unlike the payload paths, this writes cache headers whatever the request method is.
		writeCacheHeaders(data);
		status(Code.SUCCESS_NOT_MODIFIED_SINCE);
	}
	
	/**
	 * Returns true only when a validator was written; ETag wins, Last-Modified is used only if no
	 * ETag value exists, and with neither the no-cache headers are sent.
	 */
	private boolean writeCacheHeaders(final Object payload) throws IOException {
		boolean written = false;

		if (null == payload || DISABLE_CACHE) {
			// A null payload or disabled caching writes nothing at all, leaving earlier headers as
			// they are.
			return written;
		}

		if (payload instanceof ETag) {
			written = writeETag((ETag) payload);
		}
		
		if (!written && payload instanceof LastModified) {
			written = writeLastModified((LastModified) payload);
		}
		
		if (!written) {
			writeNoCache();
		}
		
		return written;
	}

	private void writeNoCache() {
		this.response.setHeader("Cache-Control", "no-cache, must-revalidate");
		this.response.setHeader("Pragma", "no-cache");
		this.response.setHeader("Expires", "0");	
	}
	
	private boolean hasCustomCacheControl() {
		// True for any Cache-Control already on the response, including one set through header()
		// or by writeNoCache.
		return this.response.containsHeader("Cache-Control");
	}

	private boolean writeETag(final ETag payload) throws IOException {
		String etag = payload.getETag();
		if (null != etag) {
			// addHeader appends, so calling this twice on one response yields repeated ETag
			// headers.
			this.response.addHeader("ETag", etag);
			if (!hasCustomCacheControl()) {
				// A fixed five-second private max-age that clients must revalidate once it runs
				// out.
				this.response.addHeader("Cache-Control", "must-revalidate, max-age=5, private");
			}
			return true;
		}
		return false;
	}

	private boolean writeLastModified(final LastModified payload) throws IOException {
		final DateTime ts = payload.getLastModified();
		if (null != ts) {
			// The timestamp is formatted by HttpRequest.toDateString for the header value.
			this.response.addHeader("Last-Modified", HttpRequest.toDateString(ts));
			if (!hasCustomCacheControl()) {
				final int age = payload.getMaxAge();
				// Example: getMaxAge() of 60 gives "must-revalidate, max-age=60, private"; 0 or a
				// negative value falls back to max-age=10.
				if (age > 0) {
					this.response.addHeader("Cache-Control", "must-revalidate, max-age=" + age + ", private");
				} else {
					this.response.addHeader("Cache-Control", "must-revalidate, max-age=10, private");
				}
			}
			return true;
		}
		return false;
	}

	//////////////////////// DEFAULT OPERATIONS
	
	public void noContent() throws IOException {
		// Each default operation below declares a zero-length body and then sets the status; none
		// of them writes output.
		this.response.setContentLength(0);
		status(Code.SUCCESS_NO_CONTENT);
	}

	public void noContent(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_NO_CONTENT, reason);
	}

	public void success() throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_OK);
	}

	public void success(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_OK, reason);
	}

	public void created() throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_CREATED);
	}

	public void created(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_CREATED, reason);
	}

	public void accepted() throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_ACCEPTED);
	}

	public void accepted(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.SUCCESS_ACCEPTED, reason);
	}

	public void notAllowed() throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_METHOD_NOT_ALLOWED);
	}

	public void notFound() throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_NOT_FOUND);
	}

	public void forbidden() throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_FORBIDDEN);
	}

	public void retryWith(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_RETRY_WITH, reason);
	}

	public void badRequest() throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_BAD_REQUEST);
	}

	public void internalError() throws IOException {
		this.response.setContentLength(0);
		status(Code.SERVER_ERROR_INTERNAL);
	}

	public void notAllowed(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_METHOD_NOT_ALLOWED, reason);
	}

	public void notFound(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_NOT_FOUND, reason);
	}

	public void forbidden(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_FORBIDDEN, reason);
	}

	public void badRequest(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.CLIENT_ERROR_BAD_REQUEST, reason);
	}

	public void internalError(final Exception reason) throws IOException {
		this.response.setContentLength(0);
		// The reason phrase is the ErrorResponse title built from the exception; status() swaps it
		// for the code name if it is too long.
		final ErrorResponse error = new ErrorResponse(reason);
		status(Code.SERVER_ERROR_INTERNAL, error.getTitle());
	}

	public void internalError(final String reason) throws IOException {
		this.response.setContentLength(0);
		status(Code.SERVER_ERROR_INTERNAL, reason);
	}

	public void redirect(final String redirectURL, final String reason) throws IOException {
		this.response.setContentLength(0);
		this.response.setHeader("Location", redirectURL);
		// Only the exact protocol string "HTTP/1.1" selects REDIRECTION_FOUND_USE_ALT; any other
		// protocol string gets REDIRECTION_FOUND_USE_OLD.
		if (this.request.getProtocol().equals("HTTP/1.1")) {
			status(Code.REDIRECTION_FOUND_USE_ALT, reason);
		} else {
			status(Code.REDIRECTION_FOUND_USE_OLD, reason);
		}
	}

	public void redirect(final String redirectURL) throws IOException {
		this.response.setContentLength(0);
		this.response.setHeader("Location", redirectURL);
		// Same protocol choice as the overload above, but the reason phrase is the code's enum
		// name.
		if (this.request.getProtocol().equals("HTTP/1.1")) {
			status(Code.REDIRECTION_FOUND_USE_ALT);
		} else {
			status(Code.REDIRECTION_FOUND_USE_OLD);
		}
	}

	public HttpResponse status(final Code statusCode, String reason) {
		// Send the service version along with the response
		if (null != getServiceContext() && null != getServiceContext().getVersion()) {
			// Added only when the service context and its version are non-null; addHeader appends,
			// so each status call adds another copy.
			this.response.addHeader("X-API-Version", getServiceContext().getVersion());
		}

		// The reason must be non-null; one longer than HttpRequest.MAX_REASON_PHRASE is logged and
		// replaced by the code's enum name.
		if (HttpRequest.MAX_REASON_PHRASE < reason.length()) {
			logger.warn("Error message " + reason +
					" length exceeds max allowed value for HTTP response Reason-Phrase");
			reason = statusCode.name();
		}

		// Always send the CORS headers back when the request carries an origin
		String cors = read(this.request).origin();
		// Any request carrying an Origin gets a wildcard allow-origin, the current request's
		// method as the only allowed method, and a max-age of 1000.
		if (null != cors) {
			this.response.addHeader("Access-Control-Allow-Origin", "*");
			this.response.addHeader("Access-Control-Allow-Methods", read(this.request).method().name());
			this.response.addHeader("Access-Control-Max-Age", "1000");
		}

		// Jetty's setStatusWithReason sets both the numeric code and the custom reason phrase in
		// one call.
		this.response.setStatusWithReason(statusCode.value(), reason);
		return this;
	}

	public HttpResponse status(final Code statusCode) {
		// Send the service version along with the response
		if (null != getServiceContext() && null != getServiceContext().getVersion()) {
			this.response.addHeader("X-API-Version", getServiceContext().getVersion());
		}
		// Always send the CORS headers back when the request carries an origin
		String cors = read(this.request).origin();
		if (null != cors) {
			this.response.addHeader("Access-Control-Allow-Origin", "*");
			this.response.addHeader("Access-Control-Allow-Methods",
					read(this.request).method().name());
			this.response.addHeader("Access-Control-Max-Age", "1000");
		}
		// This overload always uses the enum name as the reason, so it needs no length check.
		this.response.setStatusWithReason(statusCode.value(), statusCode.name());
		return this;
	}

	//////////////////// RESTRICTED 

	/**
	 * Provides access to the HTTP request object that contains all
	 * typical HTTP header requests for input parsing and validation.
	 *
	 * @return
	 */
	protected HttpRequest read(final HttpServletRequest request) {
		// A new HttpRequest wrapper is built on every call, so each read() parses the headers it
		// is asked for again.
		return new HttpRequest(getServiceContext(), request);
	}
}
