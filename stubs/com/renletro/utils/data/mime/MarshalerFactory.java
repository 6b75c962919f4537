// Stand-in for the maker's support library (com.renletro.utils): finds the marshaler registered for a content type and a data class.
package com.renletro.utils.data.mime;

import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.data.mime.xml.XsltFactory;
import com.renletro.utils.io.Marshaler;

/**
 * Makes marshalers from the registrations of a MarshalerConfiguration; without other settings
 * these are the built-in ones.
 */
public class MarshalerFactory {

  /** The classpath resource holding the system registrations (optional). */
  public static final String SYSTEM_CONFIG = "mime-marshalers.properties";

  /** The registrations. */
  protected MarshalerConfiguration.Definitions store;

  /** An XSLT factory that a subclass may set; this class does not read it. */
  protected XsltFactory xsltFactory;

  public MarshalerFactory() {
    try {
      this.store = new MarshalerConfiguration().createDefinitions();
    } catch (ConfigurationException e) {
      throw new IllegalStateException("The built-in marshaler registrations are broken", e);
    }
  }

  /**
   * A new marshaler registered for the content type (parameters allowed, "*&#47;*" for any) and for
   * the data class or one of its supertypes; null when none is, or the content type is null.
   */
  public Marshaler getMarshaler(String contentType, Class<?> dataClass) {
    MarshalerConfiguration.Definition found = null == store ? null : store.find(contentType, dataClass);
    return null == found ? null : found.create();
  }
}
