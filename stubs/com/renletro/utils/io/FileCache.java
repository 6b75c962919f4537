// Stand-in for the maker's support library (com.renletro.utils): a cache of file contents.
package com.renletro.utils.io;

import com.renletro.utils.http.ETag;

import java.io.File;

/**
 * Holds the contents of files, keyed by file, for as long as the files stay unchanged.
 */
public interface FileCache {

  /** A cached file's contents and the state they were read in. */
  interface Entry extends ETag {

    byte[] content();

    /** The file's modification time, in UTC milliseconds. */
    long lastUpdateUTC();

    /** True when {@link #content()} is zlib "deflate" encoded. */
    boolean isDeflated();
  }

  /** The cached entry for the file, or null when there is none or the file has changed since. */
  Entry checkCache(File file);

  /** Caches the contents read from the file; null if the cache declines them. */
  Entry cache(File file, byte[] contents);

  /** Caches the contents read from the file in deflated form; null if the cache declines them. */
  Entry cacheAndDeflate(File file, byte[] contents);

  /** Drops the entries whose files no longer exist. */
  void clearMissing();
}
