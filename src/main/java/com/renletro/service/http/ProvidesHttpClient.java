/*
 * Contract for an owner of an HTTP client, of HttpContext objects stored under string keys, and of
 * a response cache. Each cache entry is stored under a key for a duration measured in a TimeUnit.
 * The setter takes a CloseableHttpClient, while the getter promises only an HttpClient.
 */
package com.renletro.service.http;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

public interface ProvidesHttpClient {

  public HttpClient getHttpClient();

  public void setHttpClient(CloseableHttpClient httpClient);

  public HttpContext getHttpContext(String key);

  public void setHttpContext(String key, HttpContext context);

  public HttpContext clearHttpContext(String key);

  public Object cachedHttpResponse(final String key);

  public void cacheHttpResponse(final String key, final Object response, final long duration, final TimeUnit timeUnit);

}
