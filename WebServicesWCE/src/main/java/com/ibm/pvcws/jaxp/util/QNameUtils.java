package com.ibm.pvcws.jaxp.util;

/**
 * This class exposes methods for XML qualified names.
 * For more details about different XML Namespaces see related
 * RFCs and specification.
 */
public class QNameUtils {


  /**
   * Return true if the given prefix is null or empty.
   * */
  public static boolean nullPrefix(String pfx) {
    if ((pfx == null) || (pfx.length() == 0)) {
      return true;
    }
    return false;
  }


  /**
   * Strips off prefix part of qualified XML Name.
   * E.g., if qname contains ns:width the method
   * will return ns.
   * If there's no colon i.e. ':' before the first
   * white-space in the passed qname, an empty String is returned.
   * If qname is null, null is returned.
   */
  public static String getPfx(String qname) {

    // Scanning stops at the first white space: "ns:width" gives "ns", while ":x" and "a b:c" give
    // "".
    if (qname == null)
      return null;

    // need to pass thru String
    for (int i=0; i < qname.length(); i++) {

      char c = qname.charAt(i);

      if (CharUtils.isSpace(c))
        // Prefix does not contain white-spaces
        // therefore immediate stop because of a WS char
        break;

      else if (c == ':') {

        // The stuff before the colon is the
        // namespace prefix. Return that.
        return qname.substring(0,i);

      }// colon

    }// parse

    return "";
  }


  /**
   * The LocalPart part of a qualified Name identifies the XML element or symbol.
   * E.g. if qname has been ns:width, the <code>getLocalPart</code> method
   * will return the remaining "width" only.
   *
   * Note that LocalPart is also known as localName in DOM and other XML
   * contexts.
   */
  public static String getLocalPart(String qname) {

    int i=0;

    // A null qname throws NullPointerException here, unlike getPfx. "ns:width" gives "width" and
    // "ns:" gives "".
    int len= qname.length();
    char c=0;

    // need to pass thru String to get the position behind colon
    for (i=0; i < len; i++) {

      c = qname.charAt(i);

      if (c == ':' || CharUtils.isSpace(c))
        // locate colon preceeding namespace start
        break;

    } // for each character

    // include case when LP only
    if (i == len || CharUtils.isSpace(c)) {
      // Reached when no colon comes before the first white space, so "width" and "a b:c" are
      // returned whole and "" returns "".
      return qname;
    }

    // the stuff behind colon represents localPart
    return qname.substring(i+1, len);
  }

}
