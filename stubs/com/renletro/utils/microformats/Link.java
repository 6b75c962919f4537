// Stand-in for the maker's support library (com.renletro.utils): a hyperlink with a relation.
package com.renletro.utils.microformats;

import java.io.Serializable;

/**
 * An HTML/Atom style link: target, relation, name and title, set fluently.
 */
public class Link implements Serializable {
  private static final long serialVersionUID = 1L;

  private String href;
  private String rel;
  private String name;
  private String title;

  public Link href(String href) {
    this.href = href;
    return this;
  }

  public Link rel(String rel) {
    this.rel = rel;
    return this;
  }

  public Link name(String name) {
    this.name = name;
    return this;
  }

  public Link title(String title) {
    this.title = title;
    return this;
  }

  public String getHref() {
    return href;
  }

  public String getRel() {
    return rel;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  /** The link in the form of an HTTP Link header value, e.g. {@code <a>; rel=stats}. */
  @Override
  public String toString() {
    return "<" + href + ">" + (null == rel ? "" : "; rel=" + rel);
  }
}
