// Stand-in for the maker's support library (com.renletro.utils): settings of the XSLT stylesheet factory.
package com.renletro.utils.data.mime.xml;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.io.LocaleFileResolver;


/**
 * XSLT options, all under the prefix "xslt.factory":
 * <ul>
 * <li>xslt.factory.dir: the folder of the stylesheets, looked up as a resource (working directory,
 * registered resource directories such as a service's static directory, classpath); default
 * "en/xsl", the default locale's folder of a static directory, whose files the project maps to,
 * and the static file handler serves at, the URL path "/xsl/NAME.xsl";</li>
 * <li>xslt.factory.NAME: the stylesheet to use for the logical name NAME (a file name, with or
 * without .xsl/.xslt, relative to the folder), e.g. xslt.factory.default=site.</li>
 * </ul>
 */
public class XsltFactoryConfig extends Configuration {

  private static final long serialVersionUID = 1L;

  /** The classpath resource holding the system defaults; optional. */
  public static final String SYSTEM_CONFIG = "xslt-factory.properties";

  /** The prefix of the options. */
  public static final String OPTION_XSLT_FACTORY = "xslt.factory";

  public static final String OPTION_DIRECTORY = OPTION_XSLT_FACTORY + ".dir";

  public static final String DEFAULT_DIRECTORY = LocaleFileResolver.DEFAULT_LOCALE + "/xsl";

  /** Settings from a classpath resource, when it exists. */
  public XsltFactoryConfig(String resourceName) throws ConfigurationException {
    super(loadResource(resourceName));
  }

  /** A copy of the given settings. */
  public XsltFactoryConfig(Configuration config) {
    super(config);
  }

  public String getDirectory() {
    return getProperty(OPTION_DIRECTORY, DEFAULT_DIRECTORY);
  }

  /** The stylesheet configured for a logical name, or null. */
  public String getStylesheet(String name) {
    return getProperty(OPTION_XSLT_FACTORY + "." + name);
  }
}
