/*
 * Supplies an HttpTrace for the given URL as the request that BasicRequest executes.
 */
package com.renletro.service.http;

import org.apache.http.client.methods.HttpTrace;

public class Trace extends BasicRequest
{
	private final HttpTrace trace;

	public Trace(String url)
	{
		super(url);
		this.trace = new HttpTrace(url);
	}

	@Override
	protected HttpTrace getRequestBase()
	{
		return this.trace;
	}
}
