/*
 * Reads handler definitions from configuration properties and turns each into a CustomHandler.
 * Each handler is keyed as prefix.handler.name.class, with a required sibling pattern key and an
 * optional readonly key found by swapping the trailing class segment. Every constructor builds the
 * list once. After that, any change to a property under the prefix rebuilds it before listeners
 * are told of the change.
 */
package com.renletro.jetty;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.text.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

public class HandlerConfiguration extends Configuration {
  private static final long serialVersionUID = 1L;

  public static final String OPTIONS_BASE = "url";

  public static final String OPTION_URL = "pattern";
  public static final String OPTION_READONLY = "readonly"; 
  
  public static final String OPTION_CLASS = "class";

  private String optionPrefix; 
  /**
   * Stays false until the first full build completes, so changes reported before then do not
   * trigger a rebuild.
   */
  private boolean initialised; 
  
  /**
   * Replaced with a fresh list on each rebuild rather than cleared.
   */
  private Collection<CustomHandler> handlers; 
  
  public HandlerConfiguration(Properties defaults) {
    this(defaults,  OPTIONS_BASE);
  }

  public HandlerConfiguration(PropertyBag defaults) {
    this(defaults,  OPTIONS_BASE);
  }

  public HandlerConfiguration(PropertySet defaults) {
    this(defaults,  OPTIONS_BASE);
  }

  public HandlerConfiguration(Properties defaults, String optionPrefix) {
    super(defaults);
    this.optionPrefix = optionPrefix;
    
    initialise();
  }

  public HandlerConfiguration(PropertyBag defaults, String optionPrefix) {
    super(defaults);
    this.optionPrefix = optionPrefix;
    
    initialise();
  }

  public HandlerConfiguration(PropertySet defaults, String optionPrefix) {
    super(defaults);
    this.optionPrefix = optionPrefix;
    
    initialise();
  }
  
  @Override
  protected void notifyListeners(String name, String oldValue, String newValue) {    
    // The initialised check comes first, so if this runs before the constructor body sets
    // optionPrefix, startsWith is never called with a null prefix. A failing rebuild throws before
    // the event is forwarded.
    if (initialised && name.startsWith(optionPrefix)) {
      initialise();
    }
    
    /* fire the event now */
    super.notifyListeners(name, oldValue, newValue);
  }
  
  private void initialise() {
    handlers = new ArrayList<>();
    
    /* find all classes */
    Set<Property<String>> values = getProperties(optionPrefix + ".handler.*." + OPTION_CLASS);
    // If any handler fails to load, the exception ends the loop, leaving handlers partly filled
    // and initialised unchanged.
    for( Property<String> className : values) {
      String pathExpression = readPattern(className);
      boolean isReadOnly = isReadOnly(className);
      createCustomHandler(className, pathExpression, isReadOnly);
    }
    
    initialised = true; 
  }

  private boolean isReadOnly(Property<String> className) {
    // Only the trailing "class" is swapped, so a handler name that itself contains "class" is kept.
    String value = getProperty(className.getName().replaceFirst(OPTION_CLASS + "$", OPTION_READONLY));
    if (null != value) 
      return Strings.readAsBoolean(value);
    else 
      return false; 
  }

  /**
   * Example: with prefix url, url.handler.admin.class maps to url.handler.admin.pattern; a missing
   * pattern stops the whole build.
   */
  private String readPattern(Property<String> className) {
    String path = getProperty(className.getName().replaceFirst(OPTION_CLASS + "$", OPTION_URL));
    if (null == path) 
      throw new RenletroRuntimeException("Invalid Configuration, required url path not defined for override URL Handler: " 
          + className + " expected property: " + className.getName().replaceFirst(OPTION_CLASS + "$", OPTION_URL)); 

    return path;
  }

  private void createCustomHandler(Property<String> className, String path, boolean isReadOnly) {
    try {
      Class<?> clazz = Class.forName(className.getValue());
      handlers.add(new CustomHandler(clazz, path, isReadOnly));
      
    } catch (ClassNotFoundException e) {
      // Only the class-not-found case is translated here, and the original exception is not
      // attached as the cause; errors from the CustomHandler constructor propagate unchanged.
      throw new RenletroRuntimeException("Invalid class name: " + className);
    } 
  }

  public Collection<CustomHandler> listCustomHandlers() {
    // Returns the live list; after a rebuild, a caller holding an earlier reference still sees the
    // old handlers.
    return handlers; 
  }
}
