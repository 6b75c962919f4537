/*
 * Sends a POST whose EntityRequest body is attached to an HttpPost for the same URL.
 */
package com.renletro.service.http;

import org.apache.http.client.methods.HttpPost;

public class Post
 extends
  EntityRequest {


  public Post(String url) {
    super(url);
    this.post = new HttpPost(url);
  }

  @Override
  protected HttpPost getRequestBase() {
    return post;
  }

  private final HttpPost post;

}
