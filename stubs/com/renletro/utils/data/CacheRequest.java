// Stand-in for the maker's support library (com.renletro.utils): a request sent to a holder of cached data.
package com.renletro.utils.data;

/**
 * A request to an object that keeps a cache (see HasCache), carrying the object that sent it.
 */
public class CacheRequest {

  private final Object source;

  public CacheRequest(Object source) {
    this.source = source;
  }

  /** The object that sent the request. */
  public Object source() {
    return source;
  }

  /** Asks for cached data to be dropped and built again, e.g. after the source's settings changed. */
  public static class Refresh extends CacheRequest {

    private final Object context;

    public Refresh(Object source, Object context) {
      super(source);
      this.context = context;
    }

    /** The context whose data changed. */
    public Object context() {
      return context;
    }
  }
}
