package com.ibm.pvcws.jaxrpc.msg;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.AttributesImpl;
import com.ibm.pvcws.jaxp.util.CharUtils;
import com.ibm.pvcws.jaxrpc.util.Comparator;
import com.ibm.pvcws.jaxrpc.util.QuickSort;

import java.util.Enumeration;
import java.util.Vector;

/** Exclusive XML canonicalization. */
public final class ExcC14N {
  // =========================================================================
  
  private static class NSUseHandler 
  implements ElemHandler {
    /**
     * A declaration counts as used when the element's name or any attribute is in its URL. Text
     * children are skipped, and traversal stops below an element once a use is found.
     */
    private NSDecl decl = null;
    private String url = null;
    boolean used = false;

    NSUseHandler(NSDecl decl) {
      this.decl = decl;
      url = decl.getURL();
    }

    public void handle(Elem elem) 
    throws Exception {
       if (elem.qName.getNamespaceURI().equals(url)) {
         used = true;
         return;
       }
       
       /* Namespaces used by attributes. */
       if (elem.attrs != null) {
         for (int i=0; i<elem.attrs.getLength(); i++) {
           String uri = elem.attrs.getURI(i);
           if ((uri != null) && uri.equals(url)) {
             used = true;
             break;
           }
         }
       }
    }
    
    public boolean continueTraversal() {
      return(!used);
    }
    
    public boolean skipElem(Elem elem) {
      if (elem instanceof Text) return(true);
      return(false);
    }
  }
  
  // =========================================================================
  
  private static class SwapNSDecls 
  implements ElemHandler {
    SwapNSDecls() {}
    
    public void handle(Elem elem) 
    throws Exception {
      // Elements without redeclarations end up with a null declaration list.
      elem.nsDecls = elem.redeclNS;
    }
    
    public boolean continueTraversal() {
      return(true);
    }
    
    public boolean skipElem(Elem elem) {
      if (elem instanceof Text) return(true);
      return(false);
    }
  }
  
  // =========================================================================
  private static class NSDeclComparator
  implements Comparator {
    public int compareTo(Object o1, Object o2) {
      NSDecl n1 = (NSDecl)o1;
      NSDecl n2 = (NSDecl)o2;
      // Declarations are ordered by prefix, so the default declaration with the empty prefix comes
      // first.
      return(n1.getPrefix().compareTo(n2.getPrefix()));
    }
  }

  // =========================================================================
  private static class AttributeNameComparator
  implements Comparator {
    public int compareTo(Object o1, Object o2) {
      if ((o1 == null) || (o2 == null)) throw new IllegalArgumentException();
      Attribute a1 = (Attribute)o1;
      Attribute a2 = (Attribute)o2;
      String url1 = a1.name.getNamespaceURI();
      String url2 = a2.name.getNamespaceURI();
      String ln1 = a1.name.getLocalPart();
      String ln2 = a2.name.getLocalPart();
      int r = 0;
      // Unqualified attributes come first, ordered by local name. The rest are ordered by
      // namespace URI, then local name, e.g. b, then {u1}a, then {u2}a.
      if (url1 == null) {
        if (url2 == null) {
          r = ln1.compareTo(ln2);
        } else {
          r = -1;
        }
      } else {
        if (url2 == null) {
          r = 1;
        } else {
          r = url1.compareTo(url2);
          if (r == 0) r = ln1.compareTo(ln2);
        }
      }
      return(r);
    }
  }

  // =========================================================================
  
  private static class AttributeSorter 
  implements ElemHandler {
    AttributeSorter() {}
    
    public void handle(Elem elem) 
    throws Exception {
      if (elem.attrs != null) {
        Comparator comp = new AttributeNameComparator();
        Vector attrs = ((AttributesImpl)elem.attrs).getAttributes();
        // Sorted in place in the element's own vector; for an empty list the upper bound is -1.
        if (attrs != null) QuickSort.sort(attrs, 0, attrs.size()-1, comp);
      }
      if (elem.nsDecls != null) {
        Comparator comp = new NSDeclComparator();
        QuickSort.sort(elem.nsDecls, 0, elem.nsDecls.size()-1, comp);
      }
    }
    
    public boolean continueTraversal() {
      return(true);
    }
    
    public boolean skipElem(Elem elem) {
      if (elem instanceof Text) return(true);
      return(false);
    }
  }
  
  // =========================================================================
  
  private interface ElemHandler {
    /**
     * Method called when element is encountered during traversal.
     */
    void handle(Elem elem) throws Exception;
    
    /**
     * Method called after element has been processed.
     * If true is returned, traversal continues, otherwise it stops.
     */
    boolean continueTraversal();
    
    /**
     * Predicate used to skip element processing.
     */
    boolean skipElem(Elem elem);
  }
  
  // =========================================================================
  
  private static void traverse(Elem elem, ElemHandler h) 
  throws Exception {
    // The handler always runs on the element passed in; skipElem is applied only to children. A
    // false continueTraversal stops descent below this element only, and the caller's loop still
    // visits the remaining siblings.
    h.handle(elem);
    if (! h.continueTraversal()) return;
    if (elem.children == null) return;
    Enumeration  children = elem.children.elements();
    while (children.hasMoreElements()) {
      Elem child = (Elem)children.nextElement();
      if (h.skipElem(child)) continue;
      traverse(child, h);
    }
  }
  
  // =========================================================================
  
  private static void orderAttributes(Elem elem) 
  throws Exception {
    traverse(elem, new AttributeSorter());
  }
  
  // =========================================================================
  /** 
   * Returns true if the namespace URL is declared on the element.
   */
  private static boolean containsNS(Elem elem, String url)
  throws Exception {
    if (url == null) throw new Exception("illegal arg"); 
    if (elem.nsDecls == null) return(false);
    Enumeration decls = elem.nsDecls.elements();
    while (decls.hasMoreElements()) {
      NSDecl decl = (NSDecl)decls.nextElement();
      if (url.equals(decl.getURL())) return(true);
    }
    return(false);
  }
  
  // =========================================================================
  /** 
   * Merges source namespace declarations to target declarations.
   * If namespace already declared on target element, it is not copied.
   */
  private static void mergeNSDecls(Elem target, 
                                   Elem source)
  throws Exception {
    if (source.nsDecls == null) return;
    Enumeration decls = source.nsDecls.elements();
    while (decls.hasMoreElements()) {
      NSDecl decl = (NSDecl)decls.nextElement();
      // Matching is by URL, not prefix. Since ancestors are merged nearest first, the closest
      // ancestor's prefix for a URL is the one kept.
      if (containsNS(target, decl.getURL())) continue;
      if (target.nsDecls == null) target.nsDecls = new Vector();
      target.nsDecls.addElement(decl);
    }
  }
  
  // =========================================================================
  /** 
   * Finds out which namespace definitions are inherited
   * by the element and puts the definitions on the 
   * element's namespace declarations list.
   * Namespace URLs already defined on the element are not inherited.
   */
  private static void collectInheritedNS(Elem elem) 
  throws Exception {
    Elem parent = elem.getParent();
    while (parent != null) {
      // Walking nearest-first lets a closer declaration of a URL shadow one further up.
      mergeNSDecls(elem, parent);
      parent = parent.getParent();
    }
  }
  
  // =========================================================================
  /**
   * @return true if namespace is actually used by the element, its descendants or an attribute
   */
  private static boolean usesNS(Elem elem, NSDecl decl)
  throws Exception {
    NSUseHandler h = new NSUseHandler(decl);
    traverse(elem, h);
    return(h.used);
  }

  // =========================================================================
  /**
   * @return true if the declaration's prefix is specified in prefixList.
   */
  private static boolean isInNSPfxList(NSDecl decl, String prefixList) {
    String pfx = decl.getPrefix();
    // A default-namespace declaration is matched in prefixList under the "#default" token.
    if (pfx == "") pfx = defaultNSPrefix;
    return(containsNSPrefix(pfx, prefixList));
  }
  
  // =========================================================================
  /**
   * Removes unused namespace declarations from an element.
   * All descendent elements are processed as well.
   * 
   * @param elem Element to process.
   * @param prefixList White space separated list of namespace prefixes.
   */
  private static void removeUnusedNS(Elem elem, String prefixList) 
  throws Exception {
    // The index advances only when a declaration is kept; a removal shifts the next entry into
    // slot i. Use is checked over the whole subtree of elem.
    int i = 0;
    while ((elem.nsDecls != null) && (i < elem.nsDecls.size())) {
      NSDecl decl = (NSDecl)elem.nsDecls.elementAt(i);
      if (usesNS(elem, decl)) {
        i++;
      } else {
        // Prefixes listed in prefixList are kept even when unused.
        if (isInNSPfxList(decl, prefixList)) { i++; continue; }
        elem.nsDecls.removeElementAt(i);
      }
    }
    if (elem.children != null) {
      Enumeration children = elem.children.elements();
      while (children.hasMoreElements()) {
        removeUnusedNS((Elem)children.nextElement(), prefixList);
      }
    }
  }

  // =========================================================================
  private static NSDecl getNSDecl(Elem elem, String url, Elem cut, boolean inRedecl) 
  throws Exception {
    // The search stops after checking cut, so declarations above cut are never returned.
    if (url == null) throw new IllegalArgumentException();
    Elem e = elem;
    while (e != null) {
      Vector decls = null;
      if (inRedecl) decls = e.redeclNS; else decls = e.nsDecls;
      if (decls != null) {
        Enumeration nsDecls = decls.elements();
        while (nsDecls.hasMoreElements()) {
          NSDecl nsDecl = (NSDecl)nsDecls.nextElement();
          if (url.equals(nsDecl.getURL())) return(nsDecl);
        }
      }
      if (e == cut) break;
      e = e.getParent();
    }
    return(null);
  }

  // =========================================================================
  /**
   * Redeclares namespace needed by element.
   * Namespace declaration is searched from the namespace declarations of element's ancestors.
   * The corresponding declaration is added to element's redeclaration namespace list.
   */
  private static void redeclare(Elem elem, String url, Elem cut)
  throws Exception {
    // Nothing is added when the URL is already redeclared on this element or an ancestor up to
    // cut. Otherwise the URL must be declared between elem and cut, or an exception is thrown.
    if (getNSDecl(elem, url, cut, true) != null) return;
    NSDecl decl = getNSDecl(elem, url, cut, false);
    if (decl == null) throw new Exception("namespace for \""+(url==null?"null":url)+"\" not found");
    if (elem.redeclNS == null) elem.redeclNS = new Vector();
    elem.redeclNS.addElement(decl);
  }

  // =========================================================================
  private static boolean isInRedeclaredNS(Elem elem, NSDecl decl) {
    String pfx = decl.getPrefix();
    if (elem.redeclNS == null) return(false);
    Enumeration decls = elem.redeclNS.elements();
    while (decls.hasMoreElements()) {
      NSDecl d = (NSDecl)decls.nextElement();
      String dpfx = d.getPrefix();
      // Prefixes match when they are equal or both null.
      if ((pfx == null) && (dpfx == null)) return(true);
      else if ((pfx != null) && pfx.equals(dpfx)) return(true);
    }
    return(false);
  }

  // =========================================================================
  /* 
   * Redeclares the element's namespace declarations whose prefixes are in
   * prefixList and that are not yet redeclared on the element.
   */
  private static void redeclareInclusiveNSPrefix(Elem elem, String prefixList) {
    if (elem.nsDecls == null) return;
    Enumeration nsDecls = elem.nsDecls.elements();
    NSDecl nsDecl = null;
    while (nsDecls.hasMoreElements()) {
      nsDecl = (NSDecl)nsDecls.nextElement();
      if (! isInNSPfxList(nsDecl, prefixList)) continue;
      if (isInRedeclaredNS(elem, nsDecl)) continue;
      if (elem.redeclNS == null) elem.redeclNS = new Vector();
      elem.redeclNS.addElement(nsDecl);
    }
  }

  // =========================================================================
  /** @return The default namespace the nearest output ancestor (elem up to cut) renders, or "". */
  private static String renderedDefaultNS(Elem elem, Elem cut) {
    for (Elem e = elem; e != null; e = (e == cut) ? null : e.getParent()) {
      if (e.redeclNS == null) continue;
      for (int i = 0; i < e.redeclNS.size(); i++) {
        NSDecl d = (NSDecl)e.redeclNS.elementAt(i);
        if ("".equals(d.getPrefix())) return(d.getURL());
      }
    }
    return("");
  }

  // =========================================================================
  private static void redeclareNS(Elem elem, Elem cut, String prefixList)
  throws Exception {
    if (elem instanceof Text) return;
    // The element's own namespace must be resolvable; qName must be non-null. An unqualified
    // element takes xmlns="" only where the nearest output ancestor renders a non-empty default.
    if (elem.qName.getNamespaceURI().length() > 0) redeclare(elem, elem.qName.getNamespaceURI(), cut);
    else if ((elem != cut) && (renderedDefaultNS(elem.getParent(), cut).length() > 0)) {
      if (elem.redeclNS == null) elem.redeclNS = new Vector();
      elem.redeclNS.addElement(new NSDecl("", ""));
    }
    /* Process element's attributes. */
    if (elem.attrs != null) {
      for (int i=0; i<elem.attrs.getLength(); i++) {
        String uri = elem.attrs.getURI(i);
        // Unqualified attributes need no declaration.
        if ((uri == null) || "".equals(uri)) continue;
        redeclare(elem, uri, cut);
      }
    }
    if (prefixList != null) {
      redeclareInclusiveNSPrefix(elem, prefixList);
    }
    /* Process element's children. */
    if (elem.children == null) return;
    Enumeration children = elem.children.elements();
    while (children.hasMoreElements()) {
      Elem child = (Elem)children.nextElement();
      redeclareNS(child, cut, prefixList);
    }
  }

  // =========================================================================
  /**
   * Redeclares namespaces needed by element.
   * All descendent elements are processed as well.
   * When a namespace is redeclared, the declaration is added to the element's
   * redeclaration list, which then replaces the element's namespace declarations.
   * The result form is called the redeclared form used by Exclusive Canonicalized form.
   * 
   * @param elem Element to process.
   */
  private static void redeclareNS(Elem elem, String prefixList) 
  throws Exception {
    // The root is redeclared like every other element, relative to itself as cut: it renders the
    // collected declarations it uses itself (or lists), and leaves the rest to its descendants.
    redeclareNS(elem, elem, prefixList);
    // The swap happens only after all redeclaration, because the lookups above still read the
    // original nsDecls.
    traverse(elem, new SwapNSDecls());
  }

  // =========================================================================
  /**
   * Return true if prefix is found in white space separated list prefixList.
   */
  private static boolean containsNSPrefix(String prefix, String prefixList) {
    if ((prefix == null) || (prefix == ""))  return(false);
    if (prefixList == null) return(false);
    int i = 0;
    int l = prefixList.length();
    if (l == 0) return(false);
    // Each occurrence is checked, e.g. "ns" in "ns1 ns" fails at 0 because '1' follows, then
    // matches at 4.
    int j = prefixList.indexOf(prefix);
    /* Check each occurrence, as an earlier one may be part of a longer prefix. */
    while (j >= 0) {
      int end = j + prefix.length();
      boolean startOk = (j == 0) || CharUtils.isSpace(prefixList.charAt(j-1));
      boolean endOk = (end == l) || CharUtils.isSpace(prefixList.charAt(end));
      if (startOk && endOk) return(true);
      j = prefixList.indexOf(prefix, j+1);
    }
    return(false);
  }

  // =========================================================================
  /**
   * Exclusive canonicalization worker.
   * This method provides the public API for exclusive canonicalization.
   * 
   * @param elem Element to be processed.
   * @param prefixList White-space separated list of namepace prefixes. Prefixes in this list cannot be ignored.
   */
  public static Elem excC14N(Elem elem, String prefixList) throws Exception {
    // Order matters. Inherited declarations are collected first so the root holds everything in
    // scope. Unused ones are then pruned so only needed ones are redeclared, and sorting runs last
    // on the final lists.
    collectInheritedNS(elem);
    removeUnusedNS(elem, prefixList);
    redeclareNS(elem, prefixList);
    orderAttributes(elem);
    return(elem);
  }
  
  // =========================================================================
  /**
   * Exclusive canonicalization.
   * If the element and/or attribute uses a prefix, the corresponding 
   * namespace must be explicitly declared somewhere on the element 
   * or its ancestor elements.
   * 
   * @param elem Element to be processed.
   */
  public static Elem excC14N(Elem elem) throws Exception {
    // With no prefix list, only declarations that are actually used are kept.
    return(excC14N(elem,null));
  }
  
  // =========================================================================
  static final String defaultNSPrefix = "#default";
  
}
