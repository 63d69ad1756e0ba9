package com.ibm.pvcws.jaxp.util;

/**
 * This class exposes methods to check XML name and character spaces.
 * For more details about different XML Namespaces see related
 * RFCs and specification.
 */
public class CharUtils {


  /*****************************
   * Constants
   *****************************/
  public static final int SPACE = 0x20;
  public static final int TAB = 0x9;
  public static final int LF = 0xA;
  public static final int CR = 0xD;


  /**
   * Checks for XML valid white spaces.
   * This will return true if the passed character is either
   * space, tab, cr or lf.
   *
   * @return true for a valid XML Space and false otherwise.
   */
  public static boolean isSpace(int c) {
    // These are the four characters of the XML white-space production; other Unicode spaces are
    // not matched.
    if ((c == SPACE) ||
        (c == CR) ||
        (c == LF) ||
        (c == TAB)) {
      return true;
    }
    else {
      return false;
    }
  }


  /**
   * Check if XML String is 'empty'.
   * This will return true if the given pfx has a null
   * value or the value is an empty string.
   *
   * @return true if pfx is null or empty String.
   */
  public static boolean isEmpty(String pfx) {
    // A string made only of spaces is not empty.
    if ((pfx == null) ||
        (pfx.equals(""))) {
      return true;
    }
    return false;
  }


}
