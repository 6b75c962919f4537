// Stand-in for the maker's support library (com.renletro.utils): finds XSLT stylesheets by name and compiles them with javax.xml.transform.
package com.renletro.utils.data.mime.xml;

import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.io.ResourceFinder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Finds the stylesheet file for a logical name ("default", "service-status", a class or element
 * name...): the file configured for the name (see XsltFactoryConfig), else NAME.xsl or NAME.xslt,
 * in the stylesheet folder. Compiled stylesheets are kept until their file changes.
 */
public class XsltFactory {

  private static final String[] EXTENSIONS = { ".xsl", ".xslt" };

  private final XsltFactoryConfig config;
  private final Map<File, Compiled> compiled = new ConcurrentHashMap<File, Compiled>();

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

  /** The compiled stylesheet for the name; null when there is none. */
  public Templates getTemplates(String name) throws TransformerConfigurationException {
    File file = get(name);
    if (null == file) {
      return null;
    }
    Compiled known = compiled.get(file);
    if (null == known || known.modified != file.lastModified()) {
      long modified = file.lastModified();
      known = new Compiled(TransformerFactory.newInstance().newTemplates(new StreamSource(file)), modified);
      compiled.put(file, known);
    }
    return known.templates;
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

  private static class Compiled {
    final Templates templates;
    final long modified;

    Compiled(Templates templates, long modified) {
      this.templates = templates;
      this.modified = modified;
    }
  }
}
