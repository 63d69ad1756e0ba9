package com.ibm.pvcws.jaxp.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;

import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.SAXException;

public class IncParserImpl extends MessageContentHandler implements IncrementalParser {

  /*******************************************
   * Data
   *******************************************/
  private static javax.xml.parsers.SAXParserFactory parserFactory = null;
  private static javax.xml.parsers.SAXParser parser = null;

  static {
    // One parser serves all instances, so parse calls must not overlap. If setup fails, parser
    // stays null and parse throws SAXException.
    try {
      // create parser factory
      parserFactory = javax.xml.parsers.SAXParserFactory.newInstance();
      parserFactory.setNamespaceAware(true);
      // create a new SAXParser
      parser = parserFactory.newSAXParser();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /*******************************************
   * Ctor
   *******************************************/

  /**
   * Model a valid instance of a parser.
   */
  public IncParserImpl() {
    // initialize the instance
    super.setElem(new Elem(null,null));
  }


  /*******************************************
   * Methods 
   *******************************************/
  private static String[][] getNSDecls(Elem elem) {

    // collect all namespace declarations
    Vector nsdecls = new Vector();
 
    // Declarations are gathered innermost first, and a prefix declared on several levels is
    // gathered once, with its innermost binding.
    Vector prefixes = new Vector();
    while(elem != null) {

      Enumeration e = elem.getNSDecls();
      if (e != null) {
        while(e.hasMoreElements()) {
          NSDecl nsdecl = (NSDecl)e.nextElement();
          if (prefixes.contains(nsdecl.getPrefix())) continue;
          prefixes.addElement(nsdecl.getPrefix());
          // add namespace to collection
          nsdecls.addElement(nsdecl);
        } // enum NS decls
      }

      elem = elem.getParent();
    }

    // return null in case of no NS decls
    if (nsdecls.size() == 0) {
      // Null rather than an empty array when nothing is declared; parse checks for it.
      return null;
    }

    // fill String array with data
    String[][] decls = new String[nsdecls.size()][2];
    for(int i=0; i<nsdecls.size(); i++)
    {
      NSDecl nsdecl = (NSDecl)nsdecls.elementAt(i);
      decls[i][0] = nsdecl.getPrefix();
      decls[i][1] = nsdecl.getURL();
    }

    return decls;
  }


  /**
   * Parses XML into <code>Elem</code>'s parameter.
   * The buffer is wrapped into a document element declaring the namespaces
   * of <code>elem</code> and its parents, and then parsed.
   *
   * @param buffer the contents to be parsed.
   *
   * @param encoding the declared XML character encoding of the <code>buffer</code>'s parameter.
   *
   * @param elem the prototype for namespace declarations - must not be <code>null</code>.
   *
   * @return the parsed <code>Elem</code> parameter to ease further parsing of
   * the XML document, or <code>null</code> if the encoding is not supported.
   *
   * @exception org.xml.sax.SAXException if an argument is illegal, no parser is
   * available, or parsing fails.
   */
  public Elem parse(byte[] buffer, String encoding, Elem elem) throws SAXException {

    // An empty encoding is rejected as well as a null one. An empty buffer is allowed and yields
    // just the wrapper element.
    if ((buffer == null) ||
        (encoding == null) || encoding.length()==0 ||
        (elem == null)) {
      throw new SAXException("illegal argument");
    }

    // collects all namespaces defined by elem's parameter and its parents
    String[][] decls = getNSDecls(elem);

    // pass namespace declarations to parser as prefix for buffer
    StringBuffer sb = new StringBuffer("<incParseNS:incParseDoc xmlns:incParseNS=\"http:\\\\www.zurich.ibm.com\\IncParse\"");

    if (decls != null) {
      // combine the namespaces
      for(int i=0; i<decls.length; i++)
      {
        // The xml prefix is predeclared by XML Namespaces and may only be bound to its fixed URI,
        // so it is never redeclared here. The empty prefix becomes a default declaration.
        String prefix = decls[i][0];

        // ignore the xml namespace
        if (!prefix.equals("xml")) {
          if (prefix.equals(""))
            // append default namespace
            sb.append(" xmlns=\""+decls[i][1]+"\"");
          else
            // append other namespaces
            sb.append(" xmlns:"+prefix+"=\""+decls[i][1]+"\"");
        }
      }
    }

    // close start tag
    sb.append(">");

    byte[] startTag = null;
    byte[] endTag = null;
    try {
      // The wrapper tags use the same encoding as the buffer, which must already be in that
      // encoding. An unsupported encoding returns null instead of throwing.
      startTag = sb.toString().getBytes(encoding);
      endTag = new String("</incParseNS:incParseDoc>").getBytes(encoding);
    }
    catch(java.io.UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
      return null;
    }

    // compose XML message
    byte[] xmlBuffer = new byte[startTag.length+buffer.length+endTag.length];

    // copy first buffer
    System.arraycopy(startTag, 0, xmlBuffer, 0, startTag.length);

    // add second buffer
    System.arraycopy(buffer, 0, xmlBuffer, startTag.length, buffer.length);


    // add third buffer
    System.arraycopy(endTag, 0, xmlBuffer, startTag.length+buffer.length, endTag.length);

    // copy sequence from buffer
    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(xmlBuffer);
    // The wrapper makes the buffer the content of a single document element, so it may hold
    // several sibling elements or text. With a 100-byte start tag, a 20-byte buffer and a 25-byte
    // end tag, the stream is 145 bytes, with the buffer at offset 100 and the end tag at 120.
    org.xml.sax.InputSource inputSource = new org.xml.sax.InputSource(bais);
    inputSource.setEncoding(encoding);

    // parse sequence
    if (parser == null) {
      throw new SAXException("no parser");
    }

    try {
      // This handler receives the events, so the result builds on the Elem it holds. IOException
      // is rethrown as SAXException carrying only its message.
      parser.parse(inputSource, this); // re-use instance and re-thow exceptions
    } catch (java.io.IOException e) {
      throw new SAXException("IO exception:" + e.getMessage());
    }

    // return parsed element
    return getElem();
  }

}
