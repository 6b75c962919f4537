// Stand-in for the maker's support library (com.renletro.utils): something that keeps cached data and takes requests about it.
package com.renletro.utils.data;

/**
 * Implemented by objects that keep a cache and act on CacheRequests (e.g. a Refresh).
 */
public interface HasCache {

  void cacheRequest(CacheRequest request);
}
