/*
 * Adapts SAX attributes to a Vector of Attribute objects, each a QName and a value, and answers
 * SAX Attributes queries from it. Prefixed names passed in as strings are resolved against the
 * namespace declarations of _elem and its parents through NamespaceResolver, and getQName maps a
 * stored QName back to prefixed form the same way. Lookups scan the Vector in order and return the
 * first match.
 */
package com.ibm.pvcws.jaxp.util;

import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxrpc.msg.Elem;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttributesImpl implements org.xml.sax.Attributes {

  /**
   * Stays null when the constructor gets null attributes and addAttribute has not been called;
   * every getter then reports an empty list (-1, 0 or null).
   */
  Vector _attributes = null;
  /**
   * Scope whose namespace declarations resolve prefixes in getIndex(String), getValue(String) and
   * getQName.
   */
  Elem _elem = null;

  // CTOR
  public AttributesImpl(Attributes attrs, Elem elem) {

    if (attrs != null) {

      // check for QNames in attribute
      if (attrs instanceof AttributesImpl) {
        // copy
        _attributes = ((AttributesImpl)attrs)._attributes;
      }
      else {
        _attributes = new Vector();
        // A failure is printed and rethrown, so no attribute is left out unnoticed.
        try {
          for (int i=0; i<attrs.getLength(); i++) {
            // A null URI produces a QName with no namespace rather than failing.
            String ns = attrs.getURI(i);
	    String lp = attrs.getLocalName(i);
            if (lp == null || lp.length() == 0)
              throw new RuntimeException("attribute name without localPart?");
            QName qn = null;
            if (ns != null)
	      qn = new QName(ns, lp);
            else
	      qn = new QName(lp);
	    String value = attrs.getValue(i);
	    Attribute attribute = new Attribute(qn, value);
            _attributes.addElement(attribute);
	  } // for each attribute
        } catch (RuntimeException rt) {
          System.err.println(rt.getMessage());
          rt.printStackTrace();
          throw rt;
        } // try
      }
    }

    _elem = elem;

  }

  public void addAttribute(Attribute attribute){
    if (_attributes == null) {
      _attributes = new Vector();
    }
    _attributes.addElement(attribute);
    return;
  }


  public Enumeration getEnumeration(){
    if (_attributes == null)
      return null;

    return _attributes.elements();
  }


  public Vector getAttributes() {
    return _attributes;
  }


  public int getIndex(String qName){
    if (_attributes == null)
      return -1;

    int i = 0;
    QName qn = null; 
    try {
      // With noDefaultNamespace true an unprefixed name such as "id" stays in no namespace even if
      // a default namespace is declared, while "p:id" with p bound to urn:a becomes {urn:a}id. An
      // undeclared prefix yields -1.
      qn = NamespaceResolver.createQName(qName, true, _elem);
    }
    catch(SAXException e) {
      return -1;
    }  
    Enumeration e = _attributes.elements();
    while(e.hasMoreElements()){
      Attribute attr = (Attribute)e.nextElement();
      if(qn.equals(attr.name))
        return i;
      i++;
    }
    return -1;
  }


  public int getIndex(String uri, String localPart){
    if (_attributes == null)
      return -1;

    int i = 0;
    // QName equality compares only namespace URI and local part, so the prefix of the stored name
    // does not matter.
    QName qn = new QName(uri, localPart);
    Enumeration e = _attributes.elements();
    while(e.hasMoreElements()){
      Attribute attr = (Attribute)e.nextElement();
      if(qn.equals(attr.name))
        return i;
      i++;
    }
    return -1;
  }


  public int getLength() {
    if (_attributes == null)
      return 0;
    return _attributes.size();
  }


  public String getLocalName(int index) {
    if (_attributes == null)
      return null;

    try{
      // Vector.elementAt throws for a negative index or one at or past the size, and that case is
      // mapped to null.
      Attribute att = (Attribute)_attributes.elementAt(index);
      return att.name.getLocalPart();
    }catch(ArrayIndexOutOfBoundsException e){
      return null;
    }
  }


  public String getQName(int index) {
    if (_attributes == null)
      return null;  

    try{
      Attribute att = (Attribute)_attributes.elementAt(index);
      // The first prefix found for the URI, searching from _elem upward, is used; an empty prefix
      // gives the bare local part, and a URI with no declaration gives null.
      return NamespaceResolver.toXMLString(att.name, _elem);
    }catch(ArrayIndexOutOfBoundsException e){
      return null;
    }catch(SAXException e){
      return null;
    }
  }


  /**
   * No declared attribute types are kept, so every attribute is reported as CDATA.
   */
  public String getType(int i){
    return "CDATA";
  }


  public String getType(java.lang.String qname){
    return "CDATA";
  }


  public String getType(java.lang.String uri, java.lang.String localName){
    return "CDATA";
  }


  public String getURI(int index) {
    if (_attributes == null)
      return null;    

    try{
      Attribute attr = (Attribute)_attributes.elementAt(index);
      return attr.name.getNamespaceURI(); 
    }catch(ArrayIndexOutOfBoundsException e){
      return null;
    }  
  }


  public String getValue(int index) {
    if (_attributes == null)
      return null; 

    try{
      Attribute a = (Attribute)_attributes.elementAt(index);
      return a.value;
    }catch(ArrayIndexOutOfBoundsException e){
      return null;
    }
  }


  public java.lang.String getValue(java.lang.String qName){
    if (_attributes == null)
      return null;

    QName qn = null;
    try {
      // Resolved as in getIndex(String): unprefixed names stay in no namespace, and an undeclared
      // prefix returns null.
      qn = NamespaceResolver.createQName(qName, true, _elem);
    }
    catch(SAXException e) {
      return null;
    }

    Enumeration e = _attributes.elements();
    while(e.hasMoreElements()){
      Attribute a = (Attribute)e.nextElement();
      if(qn.equals(a.name))
        return a.value;
    }
    return null;
  }


  public String getValue(String uri, String lp){
    if (_attributes == null)
      return null;

    QName qn = new QName(uri, lp);
    Enumeration e = _attributes.elements();
    while(e.hasMoreElements()){
      Attribute a = (Attribute)e.nextElement();
      if(qn.equals(a.name))
        return a.value;
    }
    return null;
  }
}
