/*
 * Holds one parse context per XML element: its attributes keyed by QName, plus a link to the
 * enclosing element's context. getAttribute walks up that parent chain, so an element inherits
 * attributes set on any ancestor, while getLocalAttribute looks only at this element. A chain is
 * built top-down by passing the current context as parent when the next one is made.
 */
package com.ibm.pvcws.wsdlgleaner;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class WSDLContext {
	QName tag;
	Hashtable attribs;
	WSDLContext parent;

	static QName xmlnsQName = new QName("", "xmlns");

	/**
	 * Searches from index 1, never index 0, for an entry "key=value" and returns the text after
	 * "key="; for example key "a" matches "a=5" and gives "5". It returns null when nothing
	 * matches.
	 */
	String findValue(Vector v, String key) {
		String searchKey = key + "=";
		for(int i=1; i<v.size(); i++) {
			String s = (String) v.elementAt(i);
			if (s.startsWith(searchKey)) {
				return s.substring(searchKey.length());
			}
		}
		return null;
	}

	WSDLContext(QName tag, Attributes att, WSDLContext parent) {
		this.parent = parent;
		attribs = new Hashtable(6);
		for (int i = 0; i< att.getLength(); i++) {
			QName qname;
			String uri = att.getURI(i);
			// Attributes without a namespace are keyed by a QName holding only the local name, so
			// callers look them up with new QName(localName).
			if (uri == null || uri.length()==0) {
				qname = new QName(att.getLocalName(i));
			} else {
				qname = new QName(att.getURI(i), att.getLocalName(i));
			}
			attribs.put(qname, att.getValue(i));
		}
		this.tag = tag;
	}

	/**
	 * Looks up, through the parent chain, the attribute whose namespace is "xmlns" and whose local
	 * part is the prefix; if none exists, the prefix itself is returned as the namespace.
	 */
	private String getNamespaceFromPrefix(String nsPrefix) {
		String ns;
		String prefix = getAttribute(new QName("xmlns", nsPrefix));
		if (prefix == null)
			ns = nsPrefix;
		else
			ns = prefix;
		return ns;
	}

	public String getAttribute(QName qname) {
		String value = (String) attribs.get(qname);
		// Null here means the attribute is not set on this element, so the search continues
		// upward; it returns null only when no ancestor has the attribute either.
		if (parent != null && value == null) {
			value = parent.getAttribute(qname);
		}
		return value;
	}

	public String getLocalAttribute(QName qname) {
		return (String) attribs.get(qname);
	}

	/**
	 * With recurse, the parent is dumped first, so the output runs from the root context down to
	 * this one.
	 */
	public void dumpAttributes(boolean recurse) {
		if (recurse && parent != null) {
			parent.dumpAttributes(true);
		}
		System.out.println("Dumping attributes for " + tag);
		Enumeration e = attribs.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			System.out.println(key.toString() + '=' + attribs.get(key));
		}
		System.out.println("--------");
	}
}
