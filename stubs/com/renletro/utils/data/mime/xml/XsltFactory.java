// Stand-in for the maker's support library (com.renletro.utils): finds XSLT stylesheets by name.
package com.renletro.utils.data.mime.xml;

import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.io.ResourceFinder;

import java.io.File;

/**
 * Finds the stylesheet file for a logical name ("default", "service-status", a class or element
 * name...): the file configured for the name (see XsltFactoryConfig), else NAME.xsl or NAME.xslt,
 * in the stylesheet folder.
 */
public class XsltFactory {

  private static final String[] EXTENSIONS = { ".xsl", ".xslt" };

  private final XsltFactoryConfig config;

  public XsltFactory(XsltFactoryConfig config) throws ConfigurationException {
    if (null == config) {
      throw new ConfigurationException("The XSLT factory needs its configuration");
    }
    this.config = config;
  }

  /** The stylesheet file for the name; null when there is none. */
  public File get(String name) {
    if (null == name || name.isEmpty()) {
      return null;
    }
    String configured = config.getStylesheet(name);
    File found = null != configured ? find(configured) : null;
    return null != found ? found : find(name);
  }

  private File find(String name) {
    String path = config.getDirectory() + "/" + name;
    String lower = name.toLowerCase();
    if (lower.endsWith(EXTENSIONS[0]) || lower.endsWith(EXTENSIONS[1])) {
      return file(path);
    }
    for (String extension : EXTENSIONS) {
      File file = file(path + extension);
      if (null != file) {
        return file;
      }
    }
    return null;
  }

  private static File file(String path) {
    ResourceFinder finder = new ResourceFinder(path);
    return finder.isFile() ? finder.getFile() : null;
  }
}
