package com.ibm.pvcws.jaxrpc.msg;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.AttributesImpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents an element. 
 */
public class Elem {
  /** encodingStyle attribute name. */
  public static QName encodingStyleName = null;
  /** id attribute name. */
  public static QName idName = null;
  /** href attribute name. */
  public static QName hrefName = null;
  /** type attribute name. */
  public static QName typeName = null;
  static {
    // encodingStyle lives in the SOAP envelope namespace and type in the schema-instance
    // namespace, while id and href are unqualified; lookups compare against these names exactly.
    encodingStyleName = new QName("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle");
    idName = new QName("id");
    hrefName = new QName("href");
    typeName = new QName("http://www.w3.org/2001/XMLSchema-instance", "type");
  }

  /** Parent element. */
  protected Elem parent = null;
  /** Children elements. */
  protected Vector children = null;
  /** Element attributes. */
  protected Attributes attrs = null;
  /** Element namespace declarations. */
  protected Vector nsDecls = null;
  /** Element's qualified name. */
  protected QName qName = null;

  /** 
   * Namespace declarations used to redeclare inherited declarations needed by this element.
   * This field is used by Exclusive Canonicalization.
   */
  protected Vector redeclNS = null;
  
  /**
   * Constructs an element object.
   */
  public Elem(QName qName, 
              Elem parent) {
    this.qName = qName;
    this.parent = parent;
    // The parent is assigned first so the namespace lookup can see declarations on ancestors and
    // skip adding a redundant one.
    if (qName != null) addImplicitNSDecl(qName);
  }

  /**
   * Constructs an element object.
   */
  public Elem(QName qName, 
              Elem parent,
              Vector nsDecls) {
    this.qName = qName;
    this.parent = parent;
    // The given vector is kept, not copied, so any implicit declaration added next is appended to
    // the caller's vector.
    this.nsDecls = nsDecls;
    if (qName != null) addImplicitNSDecl(qName);
  }
  
  /**
   * Sets the element's qualified name.
   * 
   * @param qName Element qualified name.
   */
  public void setQName(QName qName) {
    this.qName = qName;
  }
  
  /**
   * @return Element qualified name.
   */
  public QName getQName() {
    return this.qName;
  }
  
  /** 
   * @return Parent element. 
   */
  public Elem getParent() {
    return this.parent;
  }

  /** 
   * Sets parent element.
   * 
   * @param parent Parent element.
   */
  public void setParent(Elem parent) {
    this.parent = parent;
  }

  /** 
   * @return Enumeration over the children elements.
   */
  public Enumeration getChildren() {
    // Returns null rather than an empty enumeration when there are no children, so callers must
    // check.
    if (children == null) return(null);
    return(children.elements());
  }

  
  /**
   * Returns the number of child elements.
   * 
   * @return Number of child elements.
   */
  public int getNbrChildren() {
    if (children == null) return(0);
    return(children.size());
  }
  
  /** 
   * Returns a named child.
   *
   * @param name Qualified name of the required child element.
   *
   * @return Child element.
   */
  public Elem getChild(QName name) {
    // The first child whose QName equals name wins; QName equality compares namespace URI and
    // local part and ignores the prefix.
    if (name == null) return(null);
    Enumeration e = getChildren();
    if (e == null) return(null);
    while (e.hasMoreElements()) {
      Elem c = (Elem)e.nextElement();
      QName cn = c.getQName();
      if ((cn != null) && cn.equals(name)) return(c);
    }
    return(null);
  }

  /** 
   * Returns a named child.
   * Parameter name is compared against child element local name.
   *
   * @param name Local name of the required child element.
   *
   * @return Child element.
   */
  public Elem getChild(String name) {
    // The namespace is ignored here, so the first child with a matching local part is returned
    // even if other children share it.
    if ((name == null) || (name.length() == 0)) return(null);
    Enumeration e = getChildren();
    while ((e != null) && e.hasMoreElements()) {
      Elem c = (Elem)e.nextElement();
      QName cn = c.getQName();
      if ((cn != null) && (cn.getLocalPart().compareTo(name) == 0)) return(c);
    }
    return(null);
  }

  /** 
   * Returns child element at index idx.
   */
  public Elem getChild(int idx) {
    // An out-of-range index returns null instead of throwing.
    if ((children == null) || (idx < 0) || (idx >= children.size())) return(null);
    return((Elem)children.elementAt(idx));
  }
  
  /** 
   * Adds a child element.
   */
  public void addChild(Elem e) {
    if (children == null) children = new Vector(2,2);
    children.addElement(e);
  }

  /** 
   * Adds a child element.
   */
  public void addChild(Elem e, boolean setParent) {
    addChild(e);
    // The one-argument addChild never sets the parent; only this overload with setParent true
    // does.
    if (setParent) e.setParent(this);
  }
  
  
  /** 
   * Inserts a child element.
   */
  public void insertChildAt(Elem e, int idx) {
    if (children == null) children = new Vector(2,2);
    // The parent is not set here, and Vector throws if idx is greater than the current size.
    children.insertElementAt(e, idx);
  }

  /** 
   * Removes a child element.
   * @return true if child was removed.
   */
  public boolean delChild(Elem e) {
    if ((children == null) || (e == null)) return(false);
    // Removes only the first equal entry and leaves the removed child's parent unchanged.
    return(children.removeElement(e));
  }

  /** 
   * @return Elements attributes.
   */
  public Enumeration getAttributes() {
    if (attrs == null) return(null);
    // Requires attrs to be an AttributesImpl; the cast fails otherwise.
    return(((AttributesImpl)attrs).getAttributes().elements());
  }
  
  /** 
   * Returns elements attribute with given name.
   *
   * @param name Attribute qualified name.
   * @return Attribute.
   */
  public Attribute getAttribute(QName name) {
    if (name == null) return(null);
    if (attrs == null) return(null);
    Enumeration e = getAttributes();
    while ((e != null) && e.hasMoreElements()) {
      Attribute a = (Attribute)e.nextElement();
      if (name.equals(a.name)) return(a);
    }
    return(null);
  }
  
  /** Adds attributes to the element. 
      @param attrs Attributes to add. */
  public void addAttributes(Attributes attrs) {
    // On the first call the given attributes are wrapped with this element as owner. Later calls
    // add the given attributes to the stored ones and add a declaration for each attribute
    // namespace not yet in scope.
    if (this.attrs == null) {
      this.attrs = new AttributesImpl(attrs, this);
    } else {
      for (int i=0, n=attrs.getLength(); i<n; i++) {
        String uri = attrs.getURI(i);
        String localName = attrs.getLocalName(i);
        QName qName = null;
        if (uri == null) qName = new QName(localName); else qName = new QName(uri, localName);
        ((AttributesImpl)this.attrs).addAttribute(new Attribute(qName, attrs.getValue(i)));
        addImplicitNSDecl(qName);
      }
    }
  }

  /** 
   * Adds attribute to element.
   */
  public void addAttribute(Attribute a) {
    // Created lazily and empty, so that the first added attribute has a holder.
    if (this.attrs == null) this.attrs = new AttributesImpl(null, this);
    ((AttributesImpl)this.attrs).addAttribute(a);
    // Keeps the attribute's namespace declared in scope so that serialization can resolve its
    // prefix; an unqualified attribute needs none.
    addImplicitNSDecl(a.name);
  }

  /** 
   * @return Namespace declarations.
   */
  public Enumeration getNSDecls() {
    if (nsDecls == null) return(null);
    return(nsDecls.elements());
  }

  /** 
   * Adds namespace declaration to element.
   */
  public void addNSDecl(NSDecl decl) {
    if (nsDecls == null) nsDecls = new Vector();
    nsDecls.addElement(decl);
  }

  /** 
   * Sets the namespace declarations of the element.
   */
  public void addNSDecls(Vector decls) {
    // Replaces the whole list, keeping the caller's vector, and adds no implicit declarations.
    nsDecls = decls;
  }

  /**
   * Retrieves encodingStyle value applying to element.
   */
  public String getEncodingStyle() {
    // The nearest element carrying encodingStyle wins, so a child's setting overrides its
    // ancestors'. Null means none is set up to the root.
    for (Elem e=this; e != null; e=e.getParent()) {
      Attribute a = e.getAttribute(encodingStyleName);
      if (a != null) return(a.value);
    }
    return(null);
  }

  /**
   * Returns element as canonical XML string, with whitespaces added. 
   * 
   * @return Element XML string.
   */
  public String toXMLString() throws SAXException {
    // An empty indent turns on newlines and indentation, and true selects the canonical form.
    return(toXMLString("", true).toString());
  }

  /**
   * Returns element as XML string. 
   * If true, whitespaces are added. 
   * 
   * @return Element XML string.
   */
  public String toXMLString(boolean whiteSpaces) throws SAXException {
    return(toXMLString(whiteSpaces, false).toString());
  }

  /**
   * Returns element as XML string. 
   * If true, whitespaces are added. 
   * If canonical, the Canonical XML form is used.
   * 
   * @return Element XML string.
   */
  public String toXMLString(boolean whiteSpaces, 
                            boolean canonical) throws SAXException {
    // A null indent means no whitespace is added anywhere in the output.
    return(toXMLString(whiteSpaces?"":null, canonical).toString());
  }
  
  /* 
   * Returns element canonical attribute value.
   */
  private static String canonicalizeAttrValue(String attVal) {
    // The double quote becomes &quot; because values are always written between double quotes.
    // Tab, LF and CR become character references so a parser's attribute-value normalization does
    // not turn them into spaces, e.g. a"b<TAB>c becomes a&quot;b&#x9;c.
    StringBuffer s = new StringBuffer();
    for (int i=0; i<attVal.length(); i++) {
      char c = attVal.charAt(i);
      switch (c) {
      case '<':
        s.append("&lt;");
        break;
      case '"':
        s.append("&quot;");
        break;
      case '&':
        s.append("&amp;");
        break;
      case '\t':
        s.append("&#x9;");
        break;
      case '\n':
        s.append("&#xA;");
        break;
      case '\r':
        s.append("&#xD;");
        break;
      default:
        s.append(c);
      }
    }
    return(s.toString());
  }

  /* 
   * Returns element canonical text value.
   */
  private static StringBuffer canonicalizeText(String text) {
    StringBuffer s = new StringBuffer();
    // Null text yields an empty buffer instead of failing.
    if (text == null) return(s);
    for (int i=0; i<text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '<':
        s.append("&lt;");
        break;
      case '>':
        s.append("&gt;");
        break;
      case '&':
        s.append("&amp;");
        break;
      // CR is written as a reference so that line-end normalization on reparse does not drop it.
      case '\r':
        s.append("&#xD;");
        break;
      default:
        s.append(c);
      }
    }
    return(s);
  }

  /* Runs recursively through the children adding the XML string to the buffer. */
  StringBuffer toXMLString(String indent, boolean canonical) throws SAXException {
    // Text nodes have no tag. Their value is escaped the same way in both modes.
    if (this instanceof Text) {
      if (canonical) {
        StringBuffer s = canonicalizeText(((Text)this).getValue());
        if (indent != null) s.append("\n");
        return(s);
      } else {
        return(canonicalizeText(((Text)this).getValue()).append(indent == null ? "" : "\n"));
      }
    }
    
    StringBuffer s = new StringBuffer();
    if (indent != null) s.append(indent);
    
    // The prefix is resolved against this element's scope, so declarations must already be in
    // place.
    String name = NamespaceResolver.toXMLString(qName, this);
    s.append("<" + name);
    
    /* Namespace declarations. */
    Enumeration decls = getNSDecls();
    if (decls != null) {
      while (decls.hasMoreElements()) {
        NSDecl d = (NSDecl)decls.nextElement();
        String pfx = d.getPrefix();
        String url = d.getURL();
        // An empty prefix declares the default namespace. The prefix must not be null.
        if (pfx.equals("")) {
          s.append(" xmlns=\"" + url + "\"");
        } else if (url.length() == 0 ) {
          /* handle a namespace undeclaration */
          s.append(" xmlns=\"\"");
        } else {
          s.append(" xmlns:" + pfx + "=\"" + url + "\"");
        }
      }
    }
    
    /* Attributes. */
    if (attrs != null) {
      for (int i=0; i<attrs.getLength(); i++) {
        String qn = attrs.getQName(i);
        String val = attrs.getValue(i);
        // Attribute values are escaped the same way in both modes.
        val = canonicalizeAttrValue(val);
        s.append(" " + qn + "=" + "\"" + val + "\"");
      }
    }
    
    // The canonical form never uses an empty-element tag, so an empty element becomes <a></a>
    // rather than <a/>.
    boolean isEmpty = getNbrChildren() == 0;
    if (isEmpty && ! canonical) s.append("/");
    
    s.append(">");
    if (indent != null) s.append('\n');
    
    if (!isEmpty) {
      Enumeration e = getChildren();
      while ((e != null) && e.hasMoreElements()) {
        Elem c = (Elem)e.nextElement();
        // Each level indents two more spaces, e.g. "" for the root, then "  " for its children,
        // then "    ".
        s.append(c.toXMLString(indent == null ? null : indent + "  ", canonical));
      }
    }
    
    // An empty non-canonical element was already closed with "/>".
    if (isEmpty && !canonical) return s;
    
    if (indent != null) s.append(indent);
    s.append("</" + name + ">");
    if (indent != null) s.append('\n');
    
    return s;
  }

  /* Adds implicit NS declaration for given QName, if needed. */
  private void addImplicitNSDecl(QName qName) {
    String uri = qName.getNamespaceURI();
    
    /** Default prefixes. */
    if (uri == null) return;
    // An unqualified name needs no declaration, except the element's own (qName == this.qName)
    // under a non-empty default namespace, which undeclares it: xmlns="".
    if (uri.length() == 0) {
      try {
        if ((qName == this.qName) && (NamespaceResolver.getNamespaceURI("", this).length() > 0)) {
          addNSDecl(new NSDecl("", ""));
        }
      } catch (SAXException noDefaultNS) { }
      return;
    }
    // No declaration is added when the URI is already declared on this element or an ancestor.
    if (NamespaceResolver.isDefinedNamespaceURI(uri, this)) return;
    String p = null;
    // Well-known URIs get fixed prefixes. Any other URI gets "ns" plus one more than the counted
    // "ns" prefixes, e.g. a count of 2 gives "ns3".
    if (uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))     p = "soapenv"; else
    if (uri.equals("http://www.w3.org/2001/XMLSchema"))              p = "xsd"; else
    if (uri.equals("http://www.w3.org/2001/XMLSchema-instance"))     p = "xsi"; else {
      String base = "ns";
      int cnt = NamespaceResolver.countPrefix(base, this);
      p = base + (cnt+1);
    }
    addNSDecl(new NSDecl(p, uri));
  }

  /**
   * @return true is element is Text, and text value is empty or contains only spaces.
   */
  public boolean isEmptyTextElem() {
    if (!(this instanceof Text)) return(false);
    Text t = (Text)this;
    return(t.isEmpty() || t.isAllSpaces());
  }

  /**
   * Returns number of child elements. 
   * If parameter skipEmpty is set, empty Text elements are bypassed.
   *
   * @param skipEmpty true if empty Text children are skipped.
   */
  public int getNbrChildren(boolean skipEmpty) {
    // With skipEmpty, Text children that are empty or only spaces are not counted.
    int n = getNbrChildren();
    if (! skipEmpty) return(n);
    int k = 0;
    for (int i=0; i < n; i++) {
      if (! getChild(i).isEmptyTextElem()) k++;
    }
    return(k);
  }
}
