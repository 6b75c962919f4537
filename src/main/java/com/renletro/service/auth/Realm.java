package com.renletro.service.auth;

import com.renletro.utils.data.constraints.URLLike;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

/**
 * A named security realm: the collection of URL constraints it protects, plus the challenge sent
 * to clients that are not authorised. Realms order by priority, then name, then type.
 */
public abstract class Realm extends AbstractCollection<URLLike> implements Comparable<Realm> {

  /**
   * The URL constraints of this realm.
   */
  protected final Collection<URLLike> delegate = new ArrayList<URLLike>();

  public Realm() {
  }

  /**
   * The name of the realm, i.e. the resource description.
   */
  public abstract String name();

  /**
   * The authentication scheme of the realm, e.g. "Basic".
   */
  public abstract String type();

  /**
   * The WWW-Authenticate header value sent to unauthorised clients.
   */
  public abstract String challenge();

  /**
   * Sets the challenge on the response.
   */
  public abstract void challenge(HttpServletResponse response);

  /**
   * Higher values rank later in a sorted set of realms. The default is 1, one above
   * Basic.DEFAULT, so that any configured realm ranks above the catch-all realm.
   */
  public int priority() {
    return 1;
  }

  /**
   * True when any URL constraint of this realm allows the path; a null path is never a member.
   */
  public boolean isMemberOf(String url) {
    if (null == url) return false;
    for (URLLike like : this) {
      // The first allowing constraint decides; a realm with no constraints admits nothing.
      if (like.allow(url)) return true;
    }
    return false;
  }

  /**
   * Tests the path of the URI.
   */
  public boolean isMemberOf(URI url) {
    if (null == url) return false;
    // Only the path is tested; host and query play no part.
    return isMemberOf(url.getPath());
  }

  /**
   * Tests the path of the URL.
   */
  public boolean isMemberOf(URL url) throws URISyntaxException {
    if (null == url) return false;
    // toURI throws URISyntaxException for a URL that is not a valid URI, such as one holding a
    // space.
    return isMemberOf(url.toURI());
  }

  @Override
  public boolean add(URLLike like) {
    // Backed by a list, so the same constraint may be added twice.
    return delegate.add(like);
  }

  @Override
  public Iterator<URLLike> iterator() {
    return delegate.iterator();
  }

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public int compareTo(Realm other) {
    // Realms equal in priority, name and type compare as 0, so a sorted set keeps only the first
    // of them.
    int order = Integer.compare(priority(), other.priority());
    if (0 == order) order = compare(name(), other.name());
    if (0 == order) order = compare(type(), other.type());
    return order;
  }

  /**
   * A null text sorts before any other.
   */
  private static int compare(String one, String two) {
    // E.g. compare(null, "a") is -1 and compare(null, null) is 0.
    if (null == one) return (null == two) ? 0 : -1;
    if (null == two) return 1;
    return one.compareTo(two);
  }

  @Override
  public String toString() {
    return type() + " Realm:{ name: " + name() + ", priority: " + priority() + ", urls: " + delegate + "}";
  }
}
