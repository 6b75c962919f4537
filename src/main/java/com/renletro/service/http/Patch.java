/*
 * Sends a PATCH whose EntityRequest body is attached to an HttpPatch for the same URL.
 */
package com.renletro.service.http;

import org.apache.http.client.methods.HttpPatch;

public class Patch
 extends
  EntityRequest {

  public Patch(String url) {
    super(url);
    this.patch = new HttpPatch(url);
  }


  @Override
  protected HttpPatch getRequestBase() {
    return this.patch;
  }

  private final HttpPatch patch;

}
