package com.renletro.service.auth;

import com.renletro.utils.Property;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.data.constraints.URLLike;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The HTTP Basic security realms of a service. Each realm is defined by a property
 * "realm.&lt;name&gt;.pattern" holding a comma separated list of URL patterns, given in the service
 * configuration or in the realms properties file named by "user.realms". The realm names match
 * the realm column of the user credentials; Basic.DEFAULT, named "*", covers every URL.
 */
public class RealmConfiguration extends Configuration {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LogManager.getLogger(RealmConfiguration.class);

  /**
   * Names the realms properties file; it is also the default file name.
   */
  public static final String REALMS_FILE = "user.realms";

  public static final String OPTIONS_BASE = "realm";
  public static final String OPTION_URL = "pattern";

  public RealmConfiguration(final Configuration config) throws ConfigurationException {
    super(config);
    readRealmsFile(config);
  }

  /**
   * A file named explicitly must exist and be readable; the default file is read only when
   * present. Properties already in the service configuration win over those of the file.
   */
  private void readRealmsFile(final Configuration config) throws ConfigurationException {
    final String configured = config.getProperty(REALMS_FILE);
    // Without "user.realms", the file name "user.realms" itself is looked up.
    final String fileName = (null != configured) ? configured : REALMS_FILE;
    final ResourceFinder finder = new ResourceFinder(fileName);
    // getFile is asked only when the finder found something.
    final File file = finder.isMissing() ? null : finder.getFile();

    if (null == file || !finder.isFile() || !file.canRead()) {
      if (null != configured) {
        throw new ConfigurationException("The configured realms file: " + configured + " cannot be found or read");
      }
      return;
    }
    final Properties realms = new Properties();
    // Read as UTF-8 through a Reader; Properties.load from a stream would use ISO-8859-1.
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      realms.load(reader);
    } catch (IOException e) {
      throw new ConfigurationException("Unexpected failure loading realms file: " + file + ": " + e, e);
    }
    for (String name : realms.stringPropertyNames()) {
      if (null == getProperty(name)) {
        setProperty(name, realms.getProperty(name));
      }
    }
    logger.info("Loaded realms file: " + file);
  }

  /**
   * A new set on every call, always holding Basic.DEFAULT followed by one Basic realm for each
   * configured "realm.&lt;name&gt;.pattern".
   */
  public SortedSet<Realm> listRealms() {
    final SortedSet<Realm> realms = new TreeSet<Realm>();
    realms.add(Basic.DEFAULT);

    for (Property<String> patterns : getProperties(OPTIONS_BASE + ".*." + OPTION_URL)) {
      final String key = patterns.getName();
      // Strips "realm." and ".pattern": "realm.admin.pattern" gives substring(6, 11), i.e.
      // "admin".
      final String name = key.substring(OPTIONS_BASE.length() + 1, key.length() - OPTION_URL.length() - 1);
      final Realm realm = new Basic(name);
      for (String pattern : Strings.split(patterns.getValue(), ',')) {
        pattern = pattern.trim();
        // Empty entries, as from "a,,b" or a trailing comma, add nothing.
        if (0 < pattern.length()) {
          realm.add(createURLLike(pattern));
        }
      }
      // A realm comparing equal to one already in the set is not added.
      realms.add(realm);
    }
    return realms;
  }

  /**
   * "*" allows every URL, a trailing "/*" allows the path and everything below it, a plain URL
   * path is taken literally and anything else is a regular expression.
   */
  private static URLLike createURLLike(String pattern) {
    if ("*".equals(pattern)) {
      return new URLLike(Basic.ALLOW_ALL);
    } else if (pattern.endsWith("/*")) {
      return new URLLike(Pattern.compile(pattern.substring(0, pattern.length() - 2) + "[/]{0,1}.*"));
    } else if (URIHelper.isValidURLPath(pattern)) {
      return new URLLike(pattern);
    } else {
      return new URLLike(Pattern.compile(pattern));
    }
  }
}
