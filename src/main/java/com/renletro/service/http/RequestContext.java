/*
 * Wraps an HttpClientContext and adds chainable helpers that register credentials for the host and
 * port of a URL. The HttpContext attribute methods simply delegate to the wrapped context. The
 * credentials provider and auth cache are created on first use and stored in that context, so
 * successive calls add to the same ones. A later call for an equal scope replaces the earlier
 * credentials. Only the authenticate methods seed the auth cache, which lets Basic credentials go
 * out with the first request; the NTLM methods wait for the server's challenge.
 */
package com.renletro.service.http;

import com.renletro.utils.http.Credentials;
import com.renletro.utils.uri.URIHelper;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;

public class RequestContext
 implements
  HttpContext {

  public RequestContext(HttpClientContext context) {
    this.context = context;
  }



  public RequestContext(HttpContext context) {
    // Any other HttpContext is wrapped by HttpClientContext.adapt, so attributes set through this
    // object still land in the caller's context.
    this.context = context instanceof HttpClientContext
      ? (HttpClientContext) context
      : HttpClientContext.adapt(context);
  }



  public RequestContext authenticateNTLM(final String url,
                                         final String domain,
                                         final String username,
                                         final String password) {
    // The context's existing provider is reused, so credentials registered by earlier calls are
    // kept alongside the new ones.
    CredentialsProvider credsProvider = this.context.getCredentialsProvider();
    if (null == credsProvider) {
      credsProvider = new BasicCredentialsProvider();
      this.context.setCredentialsProvider(credsProvider);
    }
    // The workstation argument is null, and the scope built from host and port alone matches any
    // realm and scheme.
    final NTCredentials ntcreds = new NTCredentials(username, password, null, domain);
    String host = URIHelper.getHost(url);
    int port = URIHelper.getPort(url);
    AuthScope scope = new AuthScope(host, port);
    credsProvider.setCredentials(scope, ntcreds);
    return this;
  }

  public RequestContext authenticateNTLM(final String url,
                                         final String adUsername,
                                         final String password) {
    CredentialsProvider credsProvider = this.context.getCredentialsProvider();
    if (null == credsProvider) {
      credsProvider = new BasicCredentialsProvider();
      this.context.setCredentialsProvider(credsProvider);
    }
    // The combined account name is split into domain and user; domainAndUser[0] is used as the
    // domain and domainAndUser[1] as the user.
    final String[] domainAndUser = Credentials.splitDomain(adUsername);
    // As in the four-argument form, the workstation is null and the scope covers any realm on that
    // host and port.
    final NTCredentials ntcreds = new NTCredentials(domainAndUser[1], password, null, domainAndUser[0]);
    String host = URIHelper.getHost(url);
    int port = URIHelper.getPort(url);
    AuthScope scope = new AuthScope(host, port);
    credsProvider.setCredentials(scope, ntcreds);
    return this;
  }

  public RequestContext authenticate(final String url,
                                     final String username,
                                     final String password) {
    CredentialsProvider credsProvider = this.context.getCredentialsProvider();
    if (null == credsProvider) {
      credsProvider = new BasicCredentialsProvider();
      this.context.setCredentialsProvider(credsProvider);
    }
    final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
    String host = URIHelper.getHost(url);
    int port = URIHelper.getPort(url);
    AuthScope scope = new AuthScope(host, port);
    credsProvider.setCredentials(scope, creds);
    AuthCache authCache = this.context.getAuthCache();
    if (null == authCache) {
      authCache = new BasicAuthCache();
      this.context.setAuthCache(authCache);
    }
    // A BasicScheme entry for each scheme name makes the client send these credentials before any
    // challenge. This holds for both http and https on that host and port, whichever one the URL
    // used.
    authCache.put(new HttpHost(host, port, "http"), new BasicScheme());
    authCache.put(new HttpHost(host, port, "https"), new BasicScheme());
    return this;
  }

  public RequestContext authenticate(final String url,
                                     final String username,
                                     final String password,
                                     final String realm) {
    CredentialsProvider credsProvider = this.context.getCredentialsProvider();
    if (null == credsProvider) {
      credsProvider = new BasicCredentialsProvider();
      this.context.setCredentialsProvider(credsProvider);
    }
    final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
    String host = URIHelper.getHost(url);
    int port = URIHelper.getPort(url);
    // The realm narrows the scope, so these credentials only answer challenges for that realm. The
    // auth cache below is still keyed by host and port alone.
    AuthScope scope = new AuthScope(host, port, realm);
    credsProvider.setCredentials(scope, creds);
    AuthCache authCache = this.context.getAuthCache();
    if (null == authCache) {
      authCache = new BasicAuthCache();
      this.context.setAuthCache(authCache);
    }
    authCache.put(new HttpHost(host, port, "http"), new BasicScheme());
    authCache.put(new HttpHost(host, port, "https"), new BasicScheme());
    return this;
  }



  @Override
  public Object getAttribute(String id) {
    // Attribute reads, writes and removals go straight to the wrapped context and are shared with
    // anyone else holding it.
    return this.context.getAttribute(id);
  }

  @Override
  public void setAttribute(String id, Object obj) {
    this.context.setAttribute(id, obj);
  }

  @Override
  public Object removeAttribute(String id) {
    return this.context.removeAttribute(id);
  }

  private final HttpClientContext context;

}
