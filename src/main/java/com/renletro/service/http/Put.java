/*
 * Sends a PUT whose EntityRequest body is attached to an HttpPut built from the constructor's URL.
 */
package com.renletro.service.http;

import org.apache.http.client.methods.HttpPut;

public class Put
 extends
  EntityRequest {

  public Put(String url) {
    super(url);
    this.put = new HttpPut(url);
  }


  @Override
  protected HttpPut getRequestBase() {
    return this.put;
  }

  private final HttpPut put;
}
