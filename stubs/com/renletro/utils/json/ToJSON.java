// Stand-in for the maker's support library (com.renletro.utils): data that knows the marshaler of its JSON form.
package com.renletro.utils.json;

import com.renletro.utils.io.Marshaler;

/**
 * Implemented by data with a JSON form. The marshaler made must accept the object itself, and an
 * array or List of such objects.
 */
public interface ToJSON {

  Marshaler createMarshaller();
}
