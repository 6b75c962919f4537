package com.renletro.service.http;

import org.apache.http.client.methods.HttpDelete;

/**
 * A custom HTTP DELETE wrapper that allows the caller to use a fluent syntax.
 */
public class Delete extends BasicRequest {

	private final HttpDelete delete;

	public Delete(String url) {
		super(url);
		// HttpDelete parses the string as a URI and throws IllegalArgumentException if it is
		// malformed.
		delete = new HttpDelete(url);
	}

	@Override
	protected HttpDelete getRequestBase() {
		return delete;
	}
}
