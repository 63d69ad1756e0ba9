package com.ibm.pvcws.jaxp.namespace;

/**
 * Namespace declaration: a prefix bound to a namespace URL.
 * The empty prefix declares the default namespace.
 */
public class NSDecl {

  private String prefix = null;
  private String url = null;

  public NSDecl(String prefix, String url) {
    this.prefix = prefix;
    this.url = url;
  }

  /** @return Declared prefix, "" for the default namespace. */
  public String getPrefix() {
    return prefix;
  }

  /** @return Namespace URL. */
  public String getURL() {
    return url;
  }
}
