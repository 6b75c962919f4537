// Stand-in for the maker's support library (com.renletro.utils): a request sent to a holder of cached data.
package com.renletro.utils.data;

/**
 * A request to an object that keeps a cache (see HasCache). The sender and context given to the
 * constructors are not kept.
 */
public class CacheRequest {

  public CacheRequest(Object source) {
  }

  /** Asks for cached data to be dropped and built again, e.g. after the source's settings changed. */
  public static class Refresh extends CacheRequest {

    public Refresh(Object source, Object context) {
      super(source);
    }
  }
}
