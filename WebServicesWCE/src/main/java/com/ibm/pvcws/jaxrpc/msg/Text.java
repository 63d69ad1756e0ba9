package com.ibm.pvcws.jaxrpc.msg;

/**
 * Represents the character content of an element.
 */
public class Text extends Elem {

  /** Character content. */
  protected String value = null;

  /**
   * Constructs a text object.
   */
  public Text(String value,
              Elem parent) {
    super(null, parent);
    this.value = value;
  }

  /**
   * @return Character content.
   */
  public String getValue() {
    return(value);
  }

  /**
   * @return true if the value is null or empty.
   */
  public boolean isEmpty() {
    return((value == null) || (value.length() == 0));
  }

  /**
   * @return true if the value contains only white spaces.
   */
  public boolean isAllSpaces() {
    if (value == null) return(false);
    for (int i=0; i<value.length(); i++) {
      if (!com.ibm.pvcws.jaxp.util.CharUtils.isSpace(value.charAt(i))) return(false);
    }
    return(true);
  }
}
