/*
 * Wraps a handler class named in configuration so instances can be built on demand with reflection
 * and matched against request paths by a compiled regex. The constructor checks that the class is
 * a ChainedHandler subtype, records which of three public constructor shapes it offers and builds
 * the pattern from either a URL path or a raw regular expression. Those shapes are no arguments,
 * one Configuration-typed argument and one RESTService-typed argument. Callers pick a create
 * overload after checking the matching is...Supported method, and each create wraps the new
 * handler in a ReadOnlyHandler when the read-only flag was set.
 */
package com.renletro.jetty;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.jetty.handler.ChainedHandler;
import com.renletro.jetty.handler.ReadOnlyHandler;
import com.renletro.service.RESTService;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.uri.URIHelper;

import java.lang.reflect.Constructor;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CustomHandler provides a Wrapper class for creating and supporting a Custom
 * Route Handler.
 * <p>
 * Supporting creation using a specified constructor.
 *
 */
public class CustomHandler {
  private static final Logger logger = LogManager.getLogger(CustomHandler.class);

  private final Class<?> handlerClass;
  private final boolean isReadOnly;

  /**
   * Each of these stays null unless installClass finds a matching public constructor; the
   * is...Supported checks test exactly these fields.
   */
  private Constructor<?> defaultConstuctor;
  private Constructor<?> configConstuctor;
  private Constructor<?> serviceConstuctor;

  private Pattern pattern;

  public CustomHandler(Class<?> template, String pattern, boolean isReadOnly) {
    this.handlerClass = template;
    this.isReadOnly = isReadOnly;

    // validateClass runs first so a class that is not a ChainedHandler is rejected before its
    // constructors are scanned; an invalid raw regex makes createRegEx throw
    // PatternSyntaxException out of this constructor.
    validateClass(template);
    installClass(template);
    createRegEx(pattern);
  }

  public Class<?> getHandlerClass() {
    return handlerClass;
  }

  public Pattern getPattern() {
    return pattern;
  }

  private void createRegEx(String patternString) {

    // Strings that URIHelper accepts as URL paths are rewritten into a regex; anything else is
    // compiled as given, so it must already be valid regex syntax.
    if (URIHelper.isValidURLPath(patternString)) { /* must be a path string? */
      convertPathToPattern(patternString);

    } else {
      this.pattern =  Pattern.compile(patternString);
    }

  }

  /**
   * Example: "/api/v1.0/" loses its leading and trailing slash and has its dot escaped, becoming
   * "/?api/v1\.0" followed by TRAILING_SLASH. Only '.' is escaped, so other characters keep their
   * regex meaning, and a path of just "/" yields "/?" plus TRAILING_SLASH.
   */
  private void convertPathToPattern(String path) {
    /* convert a path based selector to a regex */
    StringBuilder builder = new StringBuilder(path.length() + 8);
    /* start the match pattern with an optional / */
    builder.append("/?");

    char next = 0;
    // A character is dropped only when it is a '/' at the first or last index; every other
    // character, including inner slashes, is copied.
    for (int i = 0; i < path.length(); i++) {
      next = path.charAt(i);
      /* skip a leading or trailing / */
      if (0 != i && path.length() - 1 != i 
       || '/' != next)
        if ('.' == next) {
          builder.append("\\.");
        } else {
          builder.append(next);
        }
    }
    
    /* path ends at end of expression or with a constrained special character */
    builder.append(ChainedHandler.TRAILING_SLASH);
    pattern = Pattern.compile(builder.toString());
  }

  private void installClass(Class<?> template) {
    /* extract any defined constructors */
    Constructor<?>[] constructors = template.getConstructors();
    
    // When two public constructors fit the same slot, the later one overwrites the earlier, and
    // Class.getConstructors returns them in no specified order.
    for (Constructor<?> constructor : constructors) {
      Class<?>[] params = constructor.getParameterTypes();
      
      if (null == params || 0 == params.length) {
        defaultConstuctor = constructor;
      }
      
      else if (1 == params.length) {
        // The parameter type must be Configuration or a subtype of it; a constructor taking any
        // other single argument type fills no slot.
        if (Configuration.class.isAssignableFrom(params[0])) {
          configConstuctor = constructor;
        }
  
        else if (RESTService.class.isAssignableFrom(params[0])) {
          serviceConstuctor = constructor;
        }
      }
    }

    // At least one of the three shapes must exist, otherwise the class cannot be loaded.
    if (!isDefaultConstructorSupported()
        && !isConfigConstructorSupported()
        && !isServiceConstructorSupported())
      throw new RenletroRuntimeException(
          "failed to find suitable constructor to load Customer URL Handler class: " + template);

    logger.debug(
        "found suitable constructor to load Customer URL Handler class: " + template);
  }

  private void validateClass(Class<?> template) {
    // The check is on assignability, so subclasses of ChainedHandler pass and the casts in the
    // create methods hold.
    if (!ChainedHandler.class.isAssignableFrom(template))
      throw new RenletroRuntimeException(
              "Class supplied as a URL handler is not a valid RoutingHandler, cannot load: "
              + template);
  }

  public boolean isServiceConstructorSupported() {
    return null != serviceConstuctor;
  }

  public boolean isConfigConstructorSupported() {
    return null != configConstuctor;
  }

  public boolean isDefaultConstructorSupported() {
    return null != defaultConstuctor;
  }

  /**
   * Callers must check isDefaultConstructorSupported first; without that constructor the call
   * fails and is wrapped in RenletroRuntimeException.
   */
  public ChainedHandler create() {

    logger.debug(
        "Creating an instance of " + handlerClass.getSimpleName()
          + " using the default constructor");
    
    ChainedHandler handler = null;

    try {
      handler = (ChainedHandler) defaultConstuctor.newInstance();
    } catch (Exception wrap) {
      throw new RenletroRuntimeException(
          "Failed to create an instance of " + handlerClass
          + " using the default constructor", wrap);
    }

    // The read-only flag set at construction decides the wrapping, so callers receive the
    // ReadOnlyHandler wrapper rather than the raw instance.
    return isReadOnly ? new ReadOnlyHandler(handler) : handler;
  }

  public ChainedHandler create(Configuration config) {

    logger.debug(
        "Creating an instance of " + handlerClass.getSimpleName()
          + " using the configuration constructor");

    ChainedHandler handler = null;

    try {
      // With no configuration constructor the field is null, and the resulting
      // NullPointerException is wrapped like any reflection failure, so
      // isConfigConstructorSupported should be checked first.
      handler = (ChainedHandler) configConstuctor.newInstance(config);
    } catch (Exception wrap) {
      throw new RenletroRuntimeException(
          "Failed to create an instance of " + handlerClass
          + " using the configuration constructor", wrap);
    }

    return isReadOnly ? new ReadOnlyHandler(handler) : handler;

  }

  public ChainedHandler create(JettyService service) {
    logger.debug(
        "Creating an instance of " + handlerClass.getSimpleName()
          + " using the Jetty Service constructor");

    ChainedHandler handler = null;

    try {
      // Check isServiceConstructorSupported first, as with the other overloads; a missing
      // constructor, or an argument that the constructor's parameter type rejects, surfaces as
      // RenletroRuntimeException.
      handler = (ChainedHandler) serviceConstuctor.newInstance(service);
    } catch (Exception wrap) {
      throw new RenletroRuntimeException(
          "Failed to create an instance of " + handlerClass
          + " using the Jetty Service constructor", wrap);
    }

    return isReadOnly ? new ReadOnlyHandler(handler) : handler;
  }

  @Override
  public String toString() {
    return "CustomHandler: { class: " + handlerClass + ", pattern: " + pattern + "}";
  }
}
