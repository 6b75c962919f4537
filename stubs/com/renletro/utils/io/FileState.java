// Stand-in for the maker's support library (com.renletro.utils): a snapshot of a file's identity.
package com.renletro.utils.io;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * The modification time and length of a file when the state was taken, used to tell whether the
 * file has changed since and to build its ETag.
 */
public class FileState {
  private final File file;
  private final long lastModified;
  private final long length;

  public FileState(File file) {
    this.file = file;
    this.lastModified = file.lastModified();
    this.length = file.length();
  }

  /** Modification time in UTC milliseconds when the state was taken; 0 if the file was missing. */
  public long lastModified() {
    return lastModified;
  }

  /** True when the file's modification time or length differs from this state, or it is gone. */
  public boolean hasChanged() {
    return !file.exists() || file.lastModified() != lastModified || file.length() != length;
  }

  /** A strong HTTP ETag made from the modification time and length, quoted. */
  public String getETag() {
    return "\"" + Long.toHexString(lastModified) + "-" + Long.toHexString(length) + "\"";
  }

  /** Writes the values the ETag is made from. */
  public void buildETag(DataOutput output) throws IOException {
    output.writeLong(lastModified);
    output.writeLong(length);
  }
}
