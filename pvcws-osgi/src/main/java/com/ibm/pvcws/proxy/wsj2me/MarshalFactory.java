/*
 * Builds, once, a table from each WSDL type name to the Marshal for its Java class, and answers
 * MarshalOperation's lookups. The type map passed in is kept and also read directly. An entry
 * holding an Element marks an array type, and wrapper types made of one unbounded part share
 * nullMarshal instead of a Marshal bound to a class.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.xml.rpc.Element;
import javax.xml.namespace.QName;

public class MarshalFactory {

    Hashtable marshalHash = null;  // QName -> Marshal
    Hashtable typeMap = null;

    /**
     * Shared marker compared by identity; it has no class or parts, so callers test for it before
     * using any member.
     */
    public static Marshal nullMarshal = new Marshal();

	ClassLoader cl;

    public Marshal getDeMarshaller (QName typeName) {
        return get(typeName);
    }


    public Marshal getMarshaller (QName typeName) {
        return get(typeName);
    }

    /**
     * A type counts as an array when its type-map entry is an Element rather than a part list.
     */
    public boolean isArray (QName typeName) {
        return getElementType(typeName) != null;
    }

    public Element getElementType (QName typeName) {

    	if (typeName == null)
    		return null;

    	Object elemType = typeMap.get(typeName);
    	return (elemType instanceof Element) ? (Element)elemType : null;
    }


	/**
	 * Only keys that are not QNameElement and map to a QPart[] get an entry; the others are
	 * skipped, so a later get for them throws. A class that cannot be loaded, or a part with
	 * neither both accessors nor a public field, stops construction.
	 */
	public MarshalFactory (ClassLoader cl, WSDLPort port, Hashtable typeMap)
     throws NoSuchFieldException, ClassNotFoundException
    {

        this.cl         = cl;

        this.typeMap    = typeMap;
        marshalHash     = new Hashtable();

        Enumeration keys = typeMap.keys();
        while (keys.hasMoreElements()) {
            QName typeName = (QName) keys.nextElement();

            if (!(typeName instanceof QNameElement)) {

                Object descriptor;
                QPart[] parts;
                if (!((descriptor = typeMap.get(typeName))
                 instanceof QPart[]))
                    continue;

                parts = (QPart[])descriptor;



                // single unbounded part: array wrapper, handled without a class
                if (parts.length == 1  &&
                 parts[0].maxOccurs == QPart.BOGUS_ARRAY) {
                    marshalHash.put(typeName, nullMarshal);
                    continue;
                }

                // The Java class name is derived from the type QName and loaded through the given
                // class loader.
                String className = WSDLGleaner.getFullClassName (typeName);

                Marshal other = new Marshal(cl.loadClass(className), typeName, parts);
                marshalHash.put(typeName, other);
            }
        }
    }

    /**
     * A null name yields null; a non-null name missing from the table throws a RuntimeException.
     */
    private Marshal get (QName name) {

        if (name == null)
            return null;
        Marshal marshalObj = (Marshal) marshalHash.get(name);
        if (marshalObj == null)
            throw new RuntimeException("Error: No marshal object for type: " + name);
        return marshalObj;
    }
}
