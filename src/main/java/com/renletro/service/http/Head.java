/*
 * Sends a HEAD request, handing BasicRequest an HttpHead built from the constructor's URL.
 */
package com.renletro.service.http;

import org.apache.http.client.methods.HttpHead;

public class Head
 extends
  BasicRequest {


  public Head(String url) {
    super(url);
    this.head = new HttpHead(url);
  }

  @Override
  protected HttpHead getRequestBase() {
    return this.head;
  }

  private final HttpHead head;

}
