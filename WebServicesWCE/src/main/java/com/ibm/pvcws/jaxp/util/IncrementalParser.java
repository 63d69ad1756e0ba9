package com.ibm.pvcws.jaxp.util;

import com.ibm.pvcws.jaxrpc.msg.Elem;

import org.xml.sax.SAXException;

/**
 * Parses an XML fragment within the namespace context of an element.
 */
public interface IncrementalParser {

  /**
   * @param buffer the fragment to parse.
   * @param encoding the character encoding of buffer.
   * @param elem the element whose namespace declarations (and its parents') are in scope.
   * @return the element tree the fragment was parsed into.
   */
  Elem parse(byte[] buffer, String encoding, Elem elem) throws SAXException;
}
