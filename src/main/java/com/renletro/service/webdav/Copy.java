/*
 * Supplies EntityRequest with an HttpPost whose getMethod returns COPY, giving a WebDAV COPY
 * request that can carry an entity like a POST, built once from the same URL passed to the
 * superclass.
 */
package com.renletro.service.webdav;

import com.renletro.service.http.EntityRequest;

import org.apache.http.client.methods.HttpPost;

public class Copy
extends EntityRequest {

	@SuppressWarnings("serial")
	private class HttpCopy
	extends HttpPost {
	
		public static final String METHOD_NAME = "COPY";
	
		public HttpCopy(final String uri) {
			super(uri);
		}
	
		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}

	private final HttpCopy copy;

	public Copy(final String url) {
		super(url);
		copy = new HttpCopy(url);
	}

	@Override
	protected HttpPost getRequestBase() {
		return copy;
	}

}
