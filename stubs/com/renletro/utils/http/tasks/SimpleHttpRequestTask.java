// Stand-in for the maker's support library (com.renletro.utils.http.tasks): a one-shot HTTP GET (Apache HttpClient).
package com.renletro.utils.http.tasks;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.renletro.utils.http.Code;
import com.renletro.utils.http.Credentials;

/**
 * Fetches one URL with its own client, answering a server's authentication challenge with the
 * credentials set (for their realm, or any realm when they have none). A successful body goes to
 * {@link #read(HttpEntity)}.
 */
public abstract class SimpleHttpRequestTask implements Callable<Code> {

  public static final String DEFAULT_ACCEPT = "*/*";

  protected final URL url;
  private Credentials credentials;

  protected SimpleHttpRequestTask(URL url) {
    this.url = url;
  }

  public void setCredentials(Credentials credentials) {
    this.credentials = credentials;
  }

  /** The Accept header sent. */
  protected String accept() {
    return DEFAULT_ACCEPT;
  }

  /** Reads the body of a 2xx response. */
  protected abstract void read(HttpEntity entity) throws IOException;

  /** Performs the GET and returns the response's status. */
  @Override
  public Code call() throws IOException, URISyntaxException {
    HttpGet get = new HttpGet(url.toURI());
    get.setHeader("Accept", accept());
    CredentialsProvider provider = new BasicCredentialsProvider();
    if (null != credentials) {
      provider.setCredentials(
          new AuthScope(url.getHost(), AuthScope.ANY_PORT, credentials.realm()),
          new UsernamePasswordCredentials(credentials.username(), credentials.getPassword()));
    }
    try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(provider).build();
        CloseableHttpResponse response = client.execute(get)) {
      Code code = Code.valueOf(response.getStatusLine().getStatusCode());
      HttpEntity entity = response.getEntity();
      if (code.isSuccess() && null != entity) {
        read(entity);
      }
      EntityUtils.consumeQuietly(entity);
      return code;
    }
  }
}
