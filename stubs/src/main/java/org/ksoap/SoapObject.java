/*
 * Stand-in for the kSOAP 1 class org.ksoap.SoapObject, which no package registry serves. Only the
 * members the generated kSOAP stub and MIDlet call: the constructor, addProperty, and toString of
 * a structure that org.ksoap.transport.HttpTransport.call returns. Built into ksoap.jar (and, as
 * the same classes, ksoap.cod) in the plug-in folder, not into the stubs jar.
 */
package org.ksoap;

import java.util.Vector;

/**
 * A SOAP structure: the element {namespace}name and its properties in the order they were added.
 * As a request, HttpTransport sends it as the body's element; as a result, it is a structure
 * read from the reply.
 */
public class SoapObject {

    // read by HttpTransport (another package) by reflection, so that only the called members
    // are public
    private final String namespace;
    private final String name;
    private final Vector names = new Vector();
    private final Vector values = new Vector();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Adds a property: a String, a number or Boolean (sent as its text), a SoapObject (sent as a
     * structure), a Vector (each item sent as one element of the property's name) or null (nil).
     */
    public SoapObject addProperty(String name, Object value) {
        names.addElement(name);
        values.addElement(value);
        return this;
    }

    /** As kSOAP writes it: name{property=value; ...}. */
    public String toString() {
        StringBuffer buf = new StringBuffer(name).append('{');
        for (int i = 0; i < names.size(); i++)
            buf.append(names.elementAt(i)).append('=').append(values.elementAt(i)).append("; ");
        return buf.append('}').toString();
    }
}
