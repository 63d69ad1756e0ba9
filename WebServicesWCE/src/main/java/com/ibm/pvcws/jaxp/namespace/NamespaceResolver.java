package com.ibm.pvcws.jaxp.namespace;

import com.ibm.pvcws.jaxrpc.msg.Elem;

import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * SOAP namespace resolver.
 * <p>This class provides utility methods for the resolving of NS URIs and mapping prefixes in
 * SOAP messages. It uses the NS declarations of the current <code>Elem</code> and its parents to
 * determine the appropriate mapping. This class was designed to be used during the deserialization
 * of types, serialization of variables, the encoding of NMTOKEN,  NMTOKENS, QName, ENTITY, ENTITIES
 * and mustUnderstand.
 */
public class NamespaceResolver {

  /*********************************************
   * Constants
   *********************************************/
  public static final String NSURI_UNQUALIFIED = "";
  /**
   * Lookups use the empty prefix for the default namespace binding, and toXMLString treats the
   * empty URI as no namespace.
   */
  public static final String NSPREFIX_UNQUALIFIED = "";


  /*********************************************
   * Methods
   *********************************************/
  /**
   * Creates XML QName.
   * <p>Creates a <code>javax.xml.namespace.QName</code> for the <code>qname</code>'s parameter. The
   * <code>elem</code>'s parameter is used to lookup the namespaces. Optionally the default namespace
   * may be omitted.
   *
   * <p><code>createQName</code> implements the XML namespace mechanism where an element
   * and its attribute values may belong to
   * namespaces specified by xml:xmlns="uri". Note that the implementation does not
   * invent a PI (xml? version="1.0"?) to form a well-formed XML document.
   *
   * @param qname pfx:qnameLocalPart A qualified name contains a prefix and a local
   *  part. Prefix must be known by <code>elem</code>'s parameter.
   *
   * @param noDefaultNamespace An un-mapped <code>qname</code> means that the element
   * or symbol is from the default namespace. If <code>noDefaultNamespace</code> is
   * <code>true</code> the default namespace is <code>not</code> used to create a
   * <code>javax.xml.namespace.QName</code> for <code>qname</code>. The method createQName
   * may be used for resolve element names belonging to the SOAP namespace. The default
   * namespace is required to distinct unmapped elements of SOAP and non-SOAP namespace. If
   * <code>noDefaultNamespace</code> is <code>false</code> the default namespace is used to
   * create the <code>javax.xml.namespace.QName</code>.
   *
   * @param elem  A valid <code>Elem</code> according to the
   * <code>com.ibm.pvcws.jaxrpc.msg</code> package. The namespace
   * declarations of the <code>elem</code> and its parents are used to resolve the specified
   * <code>qname</code>.
   *
   * @return <code>javax.xml.namespace.QName</code> which qualified name belongs to.
   *
   * @exception org.xml.sax.SAXException if the specified <code>qname</code> cannot be resolved by using
   *  the namespace declarations of the specified <code>elem</code> and its parents. This may happen
   * if a prefix is used which was not declared in <code>elem</code>'s parameter.
   */
  public static QName createQName(String qname, boolean noDefaultNamespace, Elem elem) throws SAXException {
    String ns = null;

    // Splits at the first colon only, so "a:b:c" gives prefix "a" and local part "b:c". A null
    // qname throws NullPointerException.
    int pos = qname.indexOf(':');

    // handle qname without prefix
    if (pos == -1) {
      // Unprefixed attribute names take no namespace under XML Namespaces, which is why the
      // attribute lookups pass true here.
      if (noDefaultNamespace) {
        // unqualified name
        return new QName(qname);
      }
      else {
        // check if the default namespace is defined
        if (isDefinedPrefix("", elem)) {
          // The empty prefix was just found, so this second walk of the same chain cannot throw.
          ns = getNamespaceURI("", elem);
          // qualify using default NS
          return new QName(ns, qname);
        }
        else {
          // fully unqualified
          return new QName(qname);
        }
      }
    }

    // prefixed qname
    String pfx = qname.substring(0, pos);
    // Throws SAXException when the prefix is bound nowhere on elem or its parents. A null elem has
    // no bindings at all.
    ns = getNamespaceURI(pfx, elem);
    String localPart = qname.substring(pos+1);

    return new QName(ns, localPart);
  }


  /**
   * Retrieves NS URI.
   * <p>The <code>getNamespaceURI</code> will resolve the prefix <code>pfx</code> using
   * the current <code>elem</code> as well as it's parents. It will always return the
   * first NS URI found for the specified <code>pfx</code>. Prefixes can be used for
   * other NS URIs freely by following elems.
   *
   * @param pfx The prefix to be looked up within the
   * <code>elem</code>'s NS declarations.
   *
   * @param elem <code>Elem</code> used to resolve the <code>pfx</code> within the
   * current NS and every parent elem.
   *
   * @exception org.xml.sax.SAXException if prefix <code>pfx</code> does not
   * resolve to a NS URI.
   */
  public static String getNamespaceURI(String pfx, Elem elem) throws SAXException {

    // The empty string is a valid key here and looks up the default namespace.
    if (pfx == null) throw new IllegalArgumentException();

    // Walks from elem towards the root, so the innermost declaration of a prefix shadows outer
    // ones. Within one element the enumeration order decides.
    while(elem != null) {

      Enumeration e = elem.getNSDecls();
      if (e != null) {
        while(e.hasMoreElements()) {
          NSDecl ns = (NSDecl)e.nextElement();
          // see if prefix matches
          if (pfx.equals(ns.getPrefix())) {
            return ns.getURL();
          }
        } // enum NS decls
      }

      elem = elem.getParent();
    }

    throw new SAXException("unknown namespace: "+pfx);
  }


  /**
   * Retrieves prefix.
   * <p>This method will <i>only</i> return the first prefix that has the specified
   * NS URI.
   *
   * @param nsURI The namespace to retrieve the mapped prefix for.
   *
   * @param elem <code>Elem</code> used to resolve the <code>pfx</code> within the
   * current NS and every parent <code>elem</code>.
   *
   * @exception org.xml.sax.SAXException if namespace identified by <code>nsURI</code> does not
   * resolve to a prefix.
   */
  public static String getPrefix(String nsURI, Elem elem) throws SAXException {

    // Returns the first prefix bound to the URI, innermost element first. That prefix may be the
    // empty default prefix.
    if (nsURI == null) throw new IllegalArgumentException();

    while(elem != null) {

      Enumeration e = elem.getNSDecls();
      if (e != null) {
        while(e.hasMoreElements()) {
          NSDecl ns = (NSDecl)e.nextElement();
          // see if NS URI matches
          if (nsURI.equals(ns.getURL())) {
            return ns.getPrefix();
          }
        } // enum NS decls
      }

      elem = elem.getParent();
    }

    throw new SAXException("unknown namespace: "+nsURI);
  }


  /**
   * Counts the number of matching prefixes.
   * <p>This method will return the number of NS declarations whose prefix
   * starts with the specified prefix, using the current <code>elem</code> as well
   * as it's parents.
   *
   * @param prefix The prefix to match.
   *
   * @param elem <code>Elem</code> used to resolve the prefix
   * within the current NS and every parent <code>elem</code>. If matching of prefixes
   * is not required, specify <code>null</code>.
   *
   * @return integer with number of matching prefixes.
   */
  public static int countPrefix(String prefix, Elem elem) {

    int count = 0;

    // Counts every declaration on every level, so a prefix redeclared on a parent counts twice. An
    // empty prefix counts all declarations, "ns" matches "ns", "ns1" and "nsx", and a null elem
    // gives 0.
    while(elem != null) {

      Enumeration e = elem.getNSDecls();
      if (e != null) {
        while(e.hasMoreElements()) {
          NSDecl ns = (NSDecl)e.nextElement();
          // see if prefix matches
          if (ns.getPrefix().startsWith(prefix)) {
            count++;
          }
        } // enum NS decls
      }

      elem = elem.getParent();
    }

    return count;
  }


  /**
   * Check for defined namespace.
   * <p>This method will return <code>true</code> if the
   * specified namespace is defined.
   *
   * @param nsURI The URI to determine whether it is defined.
   *
   * @param elem <code>Elem</code> used to resolve the prefix
   * within the current NS and every parent elem.
   *
   * @return boolean indicating whether the namespace is defined.
   */
  public static boolean isDefinedNamespaceURI(String nsURI, Elem elem) {

    // Only SAXException means undefined; a null nsURI still throws IllegalArgumentException to the
    // caller.
    try {
      getPrefix(nsURI, elem);
    }
    catch(SAXException ex) {
      return false;
    }

    return true;
  }


  /**
   * Check for defined prefix.
   * <p>This method will return <code>true</code> if the
   * specified prefix is defined.
   *
   * @param pfx The prefix to determine whether it is defined.
   *
   * @param elem <code>Elem</code> used to resolve the <code>pfx</code>
   * within the current NS and every parent elem.
   *
   * @return boolean indicating whether the prefix is defined.
   */
  public static boolean isDefinedPrefix(String pfx, Elem elem) {

    // Only SAXException means undefined; a null pfx still throws IllegalArgumentException to the
    // caller.
    try {
      getNamespaceURI(pfx, elem);
    }
    catch(SAXException ex) {
      return false;
    }

    return true;
  }


  /**
   * Checks if namespace is the default namespace.
   * <p>If prefix for the specified <code>nsURI</code> is an empty
   * String method will return <code>true</code>.
   *
   * @param nsURI The namespace to check for.
   *
   * @param elem <code>Elem</code> used to resolve the prefix
   * within the current NS and every parent elem.
   *
   * @return boolean indicating whether the namespace is the default namespace,
   * or not.
   */
  public static boolean isDefaultNamespace(String nsURI, Elem elem) {

    try {
      // Only the first prefix found is checked. A URI bound both to a named prefix and as default
      // answers according to which declaration is met first.
      String pfx = getPrefix(nsURI, elem);
      return pfx.equals(NSPREFIX_UNQUALIFIED);
    }
    catch(SAXException ex) {
      return false;
    }

  }


  /**
   * Creates XML String out of QName.
   * <p>This method will create a well-formed XML representation out of a
   * <code>QName</code>. If the <code>QName</code> is unqualified, the NS prefix
   * will be empty.
   *
   * @param qname The <code>javax.xml.namespace.QName</code> to be converted.
   *
   * @param elem <code>Elem</code> used to resolve the namespace mapping.
   *
   * @exception org.xml.sax.SAXException if <code>qname</code> cannot be resolved.
   */
  public static final String toXMLString(QName qname, Elem elem) throws SAXException {

    // A null or empty URI means no namespace and yields the bare local part. Otherwise the URI
    // must be bound: bound to "tns" gives "tns:width", bound as default gives "width", and unbound
    // throws SAXException.
    String nsURI = qname.getNamespaceURI();
    String localPart = qname.getLocalPart();

    // if not qualified return as is
    if (nsURI == null || NSURI_UNQUALIFIED.equals(nsURI)) {
      // craft XML String
      return localPart;
    }

    // qualified
    String pfx = getPrefix(nsURI, elem);

    // empty prefix -> default namespace
    if (pfx.length() == 0) {
      // craft XML String
      return localPart;
    }

    // craft pfx xml String
    return pfx+":"+localPart;
  }

}
