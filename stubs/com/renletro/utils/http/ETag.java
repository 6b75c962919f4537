// Stand-in for the maker's support library (com.renletro.utils.http): content that has an HTTP entity tag.
package com.renletro.utils.http;

/**
 * A payload with an entity tag, compared verbatim with the If-None-Match header.
 */
public interface ETag {

  /** The entity tag, or null when there is none. */
  String getETag();
}
