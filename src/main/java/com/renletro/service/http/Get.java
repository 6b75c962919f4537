/*
 * Sends a GET, handing BasicRequest an HttpGet built from the same URL as its request base.
 */
package com.renletro.service.http;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class Get
 extends
  BasicRequest {

  public Get(String url) {
    super(url);
    this.get = new HttpGet(url);
  }

  @Override
  protected HttpRequestBase getRequestBase() {
    return this.get;
  }

  private final HttpGet get;


}
