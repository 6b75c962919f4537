// Stand-in for the maker's support library (com.renletro.utils): an object that carries properties.
package com.renletro.utils;

public interface HasProperties {

  PropertySet getProperties();
}
