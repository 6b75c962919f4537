// Stand-in for the maker's support library (com.renletro.utils): a file cache refreshed when files change.
package com.renletro.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

/**
 * A thread-safe {@link FileCache} holding one entry per file. An entry is valid while the file's
 * modification time and length stay as they were when it was cached.
 */
public class OnChangeFileCache implements FileCache {
  private final Map<File, CachedEntry> entries = new ConcurrentHashMap<File, CachedEntry>();

  @Override
  public Entry checkCache(File file) {
    File key = file.getAbsoluteFile();
    CachedEntry entry = entries.get(key);
    if (null != entry && entry.state.hasChanged()) {
      entries.remove(key, entry);
      return null;
    }
    return entry;
  }

  @Override
  public Entry cache(File file, byte[] contents) {
    return store(file, contents, false);
  }

  @Override
  public Entry cacheAndDeflate(File file, byte[] contents) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(contents.length / 2 + 64);
    try {
      DeflaterOutputStream out = new DeflaterOutputStream(buffer);
      out.write(contents);
      out.close();
    } catch (IOException cannotHappen) {
      return null;
    }
    return store(file, buffer.toByteArray(), true);
  }

  @Override
  public void clearMissing() {
    for (Iterator<File> files = entries.keySet().iterator(); files.hasNext();) {
      if (!files.next().exists()) {
        files.remove();
      }
    }
  }

  private Entry store(File file, byte[] contents, boolean deflated) {
    CachedEntry entry = new CachedEntry(new FileState(file), contents, deflated);
    entries.put(file.getAbsoluteFile(), entry);
    return entry;
  }

  private static final class CachedEntry implements Entry {
    private final FileState state;
    private final byte[] contents;
    private final boolean deflated;

    CachedEntry(FileState state, byte[] contents, boolean deflated) {
      this.state = state;
      this.contents = contents;
      this.deflated = deflated;
    }

    @Override
    public byte[] content() {
      return contents;
    }

    @Override
    public long lastUpdateUTC() {
      return state.lastModified();
    }

    @Override
    public String getETag() {
      return state.getETag();
    }

    @Override
    public boolean isDeflated() {
      return deflated;
    }
  }
}
