// Stand-in for the maker's support library (com.renletro.utils): the process-wide configuration.
package com.renletro.utils.app;

import com.renletro.utils.PropertyBag;
import com.renletro.utils.io.ResourceFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The system configuration, built in layers. {@link #loadConfiguration(Class)} merges the class's
 * options file ({@link #getOptionFile(Class)}, e.g. "Service.properties"), first from the
 * classpath and then from the working directory, so the local file wins. A later class file
 * overrides an earlier one, but never a name that was set otherwise (command line, bootstrap or
 * code): those stay highest priority whenever class files are loaded.
 */
public final class SystemContext {
  private static final Logger logger = LogManager.getLogger(SystemContext.class);

  private static SystemContext instance;

  private final Configuration configuration = new Configuration();
  /** Names set other than by a class options file. */
  private final Set<String> explicit = Collections.synchronizedSet(new HashSet<String>());
  private final Map<Class<?>, Boolean> loaded = new ConcurrentHashMap<Class<?>, Boolean>();
  private volatile boolean loadingFile;

  private SystemContext() {
    configuration.addListener(new PropertyBag.PropertyChangeListener() {
      public void propertyChanged(String name, String oldValue, String newValue) {
        if (!loadingFile) {
          explicit.add(name);
        }
      }
    });
  }

  public static synchronized SystemContext get() {
    if (null == instance) {
      instance = new SystemContext();
    }
    return instance;
  }

  /** The option name for the class: its lower case simple name and the parts, joined by dots. */
  public static String getOptionName(Class<?> owner, String... names) {
    return getOptionName(owner.getSimpleName().toLowerCase(), names);
  }

  /** The prefix and the parts, joined by dots. */
  public static String getOptionName(String prefix, String... names) {
    StringBuilder name = new StringBuilder(prefix);
    for (String part : names) {
      name.append('.').append(part);
    }
    return name.toString();
  }

  /** The name of the class's options file: its simple name with ".properties". */
  public static String getOptionFile(Class<?> owner) {
    return owner.getSimpleName() + ".properties";
  }

  /** The base directory for per-service working directories: the working directory. */
  public static File getSystemDir() {
    return ResourceFinder.getWorkingDir();
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /** The system configuration, with the class's options file merged in on first use. */
  public Configuration getConfiguration(Class<?> owner) {
    if (!loaded.containsKey(owner)) {
      loadConfiguration(owner);
    }
    return configuration;
  }

  /** Merges the class's options file into the system configuration. */
  public synchronized void loadConfiguration(Class<?> owner) {
    loaded.put(owner, Boolean.TRUE);
    String fileName = getOptionFile(owner);
    Properties options = new Properties();
    try {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      URL resource = (null == loader ? owner.getClassLoader() : loader).getResource(fileName);
      if (null != resource) {
        load(options, resource.openStream());
        logger.info("Loaded options from classpath " + resource);
      }
      File local = new File(ResourceFinder.getWorkingDir(), fileName);
      if (local.isFile()) {
        load(options, new FileInputStream(local));
        logger.info("Loaded options from file " + local);
      }
    } catch (IOException e) {
      logger.warn("Could not read options file " + fileName + ": " + e);
    }
    loadingFile = true;
    try {
      for (String name : options.stringPropertyNames()) {
        if (!explicit.contains(name)) {
          configuration.setProperty(name, options.getProperty(name));
        }
      }
    } finally {
      loadingFile = false;
    }
  }

  /** Sets the command line options, over everything loaded so far. */
  public void loadCommandLine(String[] args) {
    configuration.loadCommandLine(args);
  }

  private static void load(Properties into, InputStream in) throws IOException {
    try {
      into.load(in);
    } finally {
      in.close();
    }
  }
}
