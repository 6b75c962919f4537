/*
 * Models a REST realm: a numbered, named, prioritised group whose membership depends on the HTTP
 * method and the URL, and whose authorisation compares a user's role against a list of role ids.
 * The allowed methods are fixed at construction as one upper-cased string. A request belongs to
 * the realm when its method occurs in that string and the URL test inherited from Realm accepts
 * the URL. The shared ALLOW instance accepts every non-null user, method and URL, and serves as
 * the fallback when no other realm matches.
 */
package com.renletro.service.auth;

import com.renletro.utils.data.constraints.URLLike;
import com.renletro.utils.text.ArrayFormatter;
import com.renletro.utils.text.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * A URL Realm encompasses the URLs that can be accessed by Users, restricted by the
 * permitted HTTP methods and the User's role.
 * 
 */
public class RestRealm extends Realm {

  private static String ALLOW_EVERYONE_NAME = "Everyone";
  private static int ALLOW_EVERYONE_ID = 0;
  private static int LOWEST_PRIORITY = 0;
  
  /**
   * Catch-all realm: each membership and authorisation test reduces to a null check, and it
   * reports the single fixed role 0.
   */
  private static class AllowAll extends RestRealm {
    
    private List<Integer> fixedRoles;
    
    public AllowAll() {
      super(ALLOW_EVERYONE_ID, ALLOW_EVERYONE_NAME, LOWEST_PRIORITY);
      // Everything included by default with this Realm
      delegate.add(new URLLike(Basic.ALLOW_ALL));
      // The role list is wrapped unmodifiable, so callers of getRoles cannot alter the shared
      // ALLOW instance.
      fixedRoles = new ArrayList<Integer>(); fixedRoles.add(0); fixedRoles = Collections.unmodifiableList(fixedRoles);
    }
    
    @Override
    public boolean authorised(User u) {
      return null != u;
    }
    
    @Override
    public boolean isMemberOf(URI url) {
      return null != url;
    }
    
    @Override
    public boolean isMemberOf(URL url) throws URISyntaxException {
      return null != url;
    }
    
    @Override
    public boolean isMemberOf(String url) {
      return null != url;
    }

    @Override
    public List<Integer> getRoles() {
      return fixedRoles;
    }

    @Override
    public String methods() {
      return "GET,PUT,POST,PATCH,DELETE";
    }

    @Override
    public boolean isMemberOf(final String method, final String url) {
      return null != method && null != url;
    }
  }
  
  public static final RestRealm ALLOW = new AllowAll();
  public static final String NAME = "Realm";

  private final int id;
  private final String name;
  private final int priority;
  private final List<Integer> roles = new ArrayList<Integer>();
  private final String methods;
  
  /**
   * Creates a URL Realm
   */
  public RestRealm(int id, String name, int priority, String ... methods) {
    this.id = id;
    this.name = name;
    this.priority = priority;
    // ArrayFormatter joins the varargs methods and the result is upper-cased. An empty result goes
    // through Strings.emptyToNull, and a null methods string makes isMemberOf(method, url) reject
    // every request.
    this.methods = Strings.emptyToNull(ArrayFormatter.DEFAULT.format(methods).toUpperCase());
  }
  
  public int id() { return this.id; }
  
  public List<Integer> getRoles() {
    return roles;
  }
  
  @Override
  public String type() {
    return NAME;
  }
    
  /**
   * A comma seperated list of all the HTTP methods the Users in this Realm are permitted
   * to use.
   * 
   * @return A String that defines all the available HTTP methods to authorized Users of this Realm
   */
  public String methods() {
    return methods;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String challenge() {
    return null;
  }

  @Override
  public void challenge(HttpServletResponse response) {
  }
  
  @Override
  public int priority() {
    return this.priority;
  }
  
  @Override
  public String toString() {
    final int maxLen = 10;
    return ("Realm:{ id:" + id + ", name: " + name + ", methods: " + methods + ", priority: " + priority + ", roles: "
        + (roles != null ? roles.subList(0, Math.min(roles.size(), maxLen)) : null) + "}");
  }

  /**
   * The method is found by a case-sensitive substring search. For example, if methods reads
   * GET,POST, a POST request is found at index 4 and the URL is then checked by Realm.isMemberOf.
   * A method absent from the string returns false without looking at the URL.
   */
  public boolean isMemberOf(final String method, final String url) {
    if(null == methods) return false;
    else if(-1 != methods.indexOf(method)) 
      return super.isMemberOf(url);
    return false;
  }

  /**
   * Role ids are compared by value through unboxing, and the first matching id wins. A null user
   * or an empty role list gives false.
   */
  public boolean authorised(User u) {
    if(null == u) return false;
    for(Integer authorised:getRoles()) {
      if(u.getRole() == authorised) return true;
    }
    return false;
  }
}
