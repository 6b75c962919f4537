/*
 * Gives HTTP request classes a fluent builder over an Apache HttpClient request. A subclass
 * supplies the HttpRequestBase through getRequestBase(), and every setter here edits that object's
 * headers or RequestConfig and returns this so calls can chain. Each option setter reads the
 * current config, copies it with one field changed and stores the copy, so options set earlier
 * survive. send() runs the request on a caller-supplied HttpClient, times it with a StopWatch and
 * wraps the result in a BasicResponse, passing on the response marshaler if one was set.
 */
package com.renletro.service.http;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.monitor.StopWatch;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This toolkit class wraps Apache HTTPClient requests in a fluent builder model.
 */
public abstract class BasicRequest {

	private static final Logger logger = LogManager.getLogger(BasicRequest.class);

	/**
	 * Kept exactly as passed in; the URI accessors below read from the request base instead of
	 * from this string.
	 */
	protected final String url;
	// optional non-streaming handler
	protected Marshaler responseMarshaler;

	protected BasicRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String baseURL() {
		// Joins scheme, "://" and authority, dropping path and query; the authority keeps any port
		// and user info present in the URI.
		return getRequestBase().getURI().getScheme() + "://" + getRequestBase().getURI().getAuthority();
	}

	public String path() {
		return getRequestBase().getURI().getPath();
	}

	public String query() {
		return getRequestBase().getURI().getQuery();
	}

	public String method() {
		return getRequestBase().getMethod();
	}

	public String authority() {
		return getRequestBase().getURI().getAuthority();
	}

	/**
	 * Must return the same request object on every call, because the setters read, change and
	 * store state on it across separate calls; a fresh object each time would lose every option.
	 */
	protected abstract HttpRequestBase getRequestBase();

	/**
	 * send() hands this marshaler to the BasicResponse, whose read() then uses it instead of
	 * inferring one from the response headers; passing null brings inference back.
	 */
	public BasicRequest responseMarshaler(Marshaler marshaler) {
		responseMarshaler = marshaler;
		return this;
	}

	public BasicRequest noRedirects() {
		// Copying the current config keeps options set by earlier calls, while with no config yet
		// RequestConfig.custom() starts from the library defaults; each option setter below
		// repeats this read, copy and store pattern.
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setRedirectsEnabled(false).build();
		} else {
			conf = RequestConfig.custom().setRedirectsEnabled(false).build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	public BasicRequest followRedirects() {
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setRedirectsEnabled(true).build();
		} else {
			conf = RequestConfig.custom().setRedirectsEnabled(true).build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	/**
	 * Same effect as cookieSpec("ignoreCookies"); whichever of the two runs last decides the
	 * cookie spec.
	 */
	public BasicRequest ignoreCookies() {
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setCookieSpec("ignoreCookies").build();
		} else {
			conf = RequestConfig.custom().setCookieSpec("ignoreCookies").build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	/**
	 * The value goes through unchecked; in HttpClient's RequestConfig zero means no timeout and a
	 * negative value means the system default.
	 */
	public BasicRequest socketTimeout(int milliseconds) {
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setSocketTimeout(milliseconds).build();
		} else {
			conf = RequestConfig.custom().setSocketTimeout(milliseconds).build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	public BasicRequest cookieSpec(String rules) {
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setCookieSpec(rules).build();
		} else {
			conf = RequestConfig.custom().setCookieSpec(rules).build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	public BasicRequest connectionTimeout(int milliseconds) {
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setConnectTimeout(milliseconds).build();
		} else {
			conf = RequestConfig.custom().setConnectTimeout(milliseconds).build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	/**
	 * Limits the wait for a connection from the client's connection manager, not the TCP connect
	 * or the read.
	 */
	public BasicRequest connectionReqeuestTimeout(int milliseconds) {
		RequestConfig conf = null;
		if (null != getRequestBase().getConfig()) {
			conf = RequestConfig.copy(getRequestBase().getConfig()).setConnectionRequestTimeout(milliseconds).build();
		} else {
			conf = RequestConfig.custom().setConnectionRequestTimeout(milliseconds).build();
		}
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	public BasicRequest configure(BasicRequest clone) {
		// A request with no options set has no config, and neither has its copy.
		RequestConfig conf = null == clone.getRequestBase().getConfig() ? null : RequestConfig.copy(clone.getRequestBase().getConfig()).build();
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	/**
	 * Replaces every option set earlier on this request rather than merging with them.
	 */
	public BasicRequest configure(RequestConfig config) {
		RequestConfig conf = RequestConfig.copy(config).build();
		getRequestBase().setConfig(conf);
		return this; // allows for method call chaining
	}

	public BasicRequest accept(MIME mime) {
		header("Accept", mime.toContentType());
		return this;
	}

	public BasicRequest accept(String mime) {
		header("Accept", mime);
		return this;
	}

	/**
	 * BasicScheme builds an Authorization header from the credentials encoded as US-ASCII; if that
	 * fails the error is only logged, no header is set and the chain carries on.
	 */
	public BasicRequest basicAuth(String username, String password) {
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
		BasicScheme scheme = new BasicScheme(Charset.forName("US-ASCII"));
		try {
			getRequestBase().setHeader(scheme.authenticate(creds, getRequestBase(), null));
		} catch (AuthenticationException e) {
			logger.error(e);
		}
		return this;
	}

	/**
	 * setHeader replaces a header of the same name rather than adding a second, so repeated calls
	 * keep one value.
	 */
	public BasicRequest header(String name, String value) {
		getRequestBase().setHeader(name, value);
		return this;
	}

	public String header(String name) {
		Header h = getRequestBase().getFirstHeader(name);
		if (null != h) {
			return h.getValue();
		}
		return null;
	}

	/**
	 * Returns null, not an empty array, when no header has this name.
	 */
	public String[] headers(String name) {
		Header h[] = getRequestBase().getHeaders(name);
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
	 * An IOException from execute propagates as is. trip() marks the split that BasicResponse
	 * later reports as its response time, while the watch keeps running until the body is read or
	 * done() releases the connection.
	 */
	public BasicResponse send(HttpClient client) throws IOException {
		StopWatch timer = new StopWatch().start();
		HttpResponse response = client.execute(getRequestBase());
		timer.trip();
		if (logger.isDebugEnabled()) {
			logger.debug(this + " []> " + response);
		}
		if (null != responseMarshaler) {
			return new BasicResponse(getRequestBase(), response, timer, responseMarshaler);
		}
		return new BasicResponse(getRequestBase(), response, timer);
	}

	/**
	 * Same flow as send(client), but the context is also stored on the response so the caller can
	 * read back whatever the client placed in it during execution.
	 */
	public BasicResponse send(HttpClient client, HttpContext context) throws IOException {
		StopWatch timer = new StopWatch().start();
		HttpResponse response = client.execute(getRequestBase(), context);
		timer.trip();
		if (logger.isDebugEnabled()) {
			logger.debug(this + " [*]> " + response);
		}
		BasicResponse wrappedResponse = null;
		if (null != responseMarshaler) {
			wrappedResponse = new BasicResponse(getRequestBase(), response, timer, responseMarshaler);
		} else {
			wrappedResponse = new BasicResponse(getRequestBase(), response, timer);
		}
		wrappedResponse.setContext(context);
		return wrappedResponse;
	}

	@Override
	public String toString() {
		return getRequestBase().toString();
	}
}
