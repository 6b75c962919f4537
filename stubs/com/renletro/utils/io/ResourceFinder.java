// Stand-in for the maker's support library (com.renletro.utils): locates a file or classpath resource by name.
package com.renletro.utils.io;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds a resource by name: an absolute path, a path relative to the working directory, then one
 * relative to each registered resource directory, then a classpath resource. When nothing is
 * found the resource is missing and {@link #getFile()} is the local file it would be (absolute or
 * under the working directory). A resource found inside a jar has no file.
 */
public class ResourceFinder {
  private static final List<File> RESOURCE_DIRS = new CopyOnWriteArrayList<File>();

  private File file;
  private URL url;
  private boolean missing;

  public ResourceFinder(String nameOrPath) {
    File given = new File(nameOrPath);
    File local = given.isAbsolute() ? given : new File(getWorkingDir(), nameOrPath);
    if (local.exists()) {
      found(local);
      return;
    }
    if (!given.isAbsolute()) {
      for (File dir : RESOURCE_DIRS) {
        File candidate = new File(dir, nameOrPath);
        if (candidate.exists()) {
          found(candidate);
          return;
        }
      }
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (null == loader) {
        loader = ResourceFinder.class.getClassLoader();
      }
      URL resource = loader.getResource(nameOrPath.replaceFirst("^/+", ""));
      if (null != resource) {
        this.url = resource;
        if ("file".equals(resource.getProtocol())) {
          try {
            this.file = new File(resource.toURI());
          } catch (URISyntaxException | IllegalArgumentException e) {
            this.file = null;
          }
        }
        return;
      }
    }
    this.file = local;
    this.missing = true;
  }

  private void found(File f) {
    this.file = f;
    try {
      this.url = f.toURI().toURL();
    } catch (MalformedURLException e) {
      this.url = null;
    }
  }

  /** Adds a directory searched after the working directory. */
  public static void addResourceDir(File dir) {
    if (!RESOURCE_DIRS.contains(dir)) {
      RESOURCE_DIRS.add(dir);
    }
  }

  public static File getWorkingDir() {
    return new File(System.getProperty("user.dir"));
  }

  /** True when the resource was found and is a local regular file. */
  public boolean isFile() {
    return !missing && null != file && file.isFile();
  }

  /** True when the resource was found nowhere. */
  public boolean isMissing() {
    return missing;
  }

  /** The local file, or null for a resource that is not a local file (e.g. inside a jar). */
  public File getFile() {
    return file;
  }

  /** The URL of the found resource as a string, null when missing. */
  public String getResourcePath() {
    return (null == url) ? null : url.toString();
  }

  /** The URL of the found resource, null when missing. */
  protected URL getURL() {
    return url;
  }
}
