/*
 * Lists HTTP method names, each answering two flags that default to false: GET, HEAD and OPTIONS
 * report read-only, while POST, PUT, PATCH, COPY and MOVE report that they support submission.
 * safeValueOf turns a request's method string into a constant.
 */
package com.renletro.jetty;

public enum Methods
{
  GET
  {
    public boolean isReadOnly() {
      return true;
    }
  },
  POST
  {
    public boolean supportsSubmission() {
      return true;
    }
  },
  PUT
  {
    public boolean supportsSubmission() {
      return true;
    }
  },
  DELETE,
  HEAD
  {
    public boolean isReadOnly() {
      return true;
    }
  },
  OPTIONS
  {
    public boolean isReadOnly() {
      return true;
    }
    
  },
  PATCH
  {
    public boolean supportsSubmission() {
      return true;
    }
  },
  TRACE,
  CONNECT,
  PROPFIND,
  PROPPATCH,
  MKCOL,
  COPY
  {
    public boolean supportsSubmission() {
      return true;
    }
  },
  MOVE
  {
    public boolean supportsSubmission() {
      return true;
    }
  },
  LOCK,
  UNLOCK,
  UNSUPPORTED;
  
  public boolean supportsSubmission() {
    return (false);
  }
  
  public boolean isReadOnly() {
    return (false);
  }

  /**
   * Unlike valueOf, this never throws: the match is exact and case-sensitive, so "get", null or an
   * unknown verb returns UNSUPPORTED.
   */
  public static Methods safeValueOf(String method)
  {
    final Methods all[] = values();
    
    for (int i = 0; i < all.length; i++)
    {
      if (all[i].name().equals(method))
      {
        return (all[i]);
      }
    }
    
    // something unknown...:(
    return (UNSUPPORTED);
  }
  
}
