/*
 * Maps one WSDL complex type onto a Java class: the type's parts, in order, are the class's
 * properties, reached through a ClassMaker built from the parts' local names. Members are read and
 * written by part index. Float and double values, and arrays of them, are converted between text
 * and Float or Double objects on the way in and out. Reflection failures are rethrown as a
 * RuntimeException holding only the message text. An instance made with the no-argument
 * constructor has no class or parts and serves only as a marker.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.xml.namespace.QName;

public class Marshal {

    // The WSDL type which this instance marshals
    QName qType = null;
    /**
     * Part i describes member i of classMaker; both follow the same array order.
     */
    QPart[] parts = null;

    ClassMaker classMaker;


    /**
     * Type names matched by the float conversions; the array names use a [] suffix in the XSD
     * namespace.
     */
    private static QName XSD_FLOAT = new QName(WSDLHandler.XSD_NS, "float");
    private static QName XSD_DOUBLE = new QName(WSDLHandler.XSD_NS, "double");
    private static QName XSD_FLOAT_ARRAY = new QName(WSDLHandler.XSD_NS, "float[]");
    private static QName XSD_DOUBLE_ARRAY = new QName(WSDLHandler.XSD_NS, "double[]");


    public Object newArray (int length) {
        try {
            return classMaker.newArray(length);
        }
		catch (IllegalAccessException e) {
            throw new RuntimeException (e.toString());
        } catch (InstantiationException e) {
            throw new RuntimeException (e.toString());
        }
    }


    /**
     * Passing an array of clazz with exactly the list's size makes toArray fill it in list order,
     * so the result's component type is clazz rather than Object.
     */
    public Object newArray (Vector list) {
        return list.toArray((Object[])newArray(list.size()));
    }


    public Object newInstance () {
        try {
            return classMaker.getInstance();
        }
		catch (IllegalAccessException e) {
            throw new RuntimeException (e.toString());
        } catch (InstantiationException e) {
            throw new RuntimeException (e.toString());
        }
    }


    /**
     * Float and double parts are converted before storing: "2.5" for an xsd:float part is stored
     * as Float 2.5.
     */
    public void setMember (Object instance, int index, Object value) {
        value = floatDeMarshal (value, parts[index].qType);
        try {
            classMaker.setMember(index, instance, value);
        }
		catch (IllegalAccessException e) {
            throw new RuntimeException (e.toString());
        } catch (InvocationTargetException e) {
            throw new RuntimeException (e.toString());
        }
    }


    /**
     * Inverse of setMember: a Float 2.5 read from an xsd:float member is returned as the String
     * "2.5".
     */
    public Object getMember (Object instance, int index) {
        Object result = null;
        try {
            result = classMaker.getMember(index, instance);
        }
		catch (IllegalAccessException e) {
            throw new RuntimeException (e.toString());
        } catch (InvocationTargetException e) {
            throw new RuntimeException (e.toString());
        }
        return floatMarshal (result, parts[index].qType);
    }

    public int getMemberCount () {
        return parts.length;
    }


    /**
     * Returns null rather than throwing for an out-of-range index.
     */
    public QPart getPart (int index) {
        if (index < 0  ||  index >= parts.length)
            return null;
        return parts[index];
    }

    // Default constructor
    public Marshal () { }


    // Specify the java field names and create the class instantiator
    public Marshal (Class clazz, QName qType, QPart[] parts)
     throws NoSuchFieldException
    {


        // Property names are the parts' local names, so ClassMaker index i and parts[i] refer to
        // the same member.
        String[] fieldNames = new String[parts.length];
        for (int i = 0; i < fieldNames.length; i++)
            fieldNames[i] = parts[i].name.getLocalPart();

        classMaker = new ClassMaker(clazz, fieldNames);

        this.qType = qType;
        this.parts = parts;
    }


    /**
     * Only the four float and double type names change the value. Arrays must be object arrays
     * such as Double[], because of the cast to Object[]. Example: Double[]{1.0, 2.5} becomes
     * {"1.0", "2.5"}.
     */
    public static Object floatMarshal (Object value, QName type) {
        if (type.equals (XSD_FLOAT) || (type.equals (XSD_DOUBLE)) ) {
            value = value.toString();
        }
        else if (type.equals (XSD_FLOAT_ARRAY) || (type.equals (XSD_DOUBLE_ARRAY)) )
		{
            String[] result = new String [((Object[])value).length];
            Object[] floatArray = (Object[])value;

            for (int i = 0; i < floatArray.length; i++)
                result[i] = floatArray[i].toString();
            value = result;
        }
        return value;
    }


    /**
     * Expects a String or a number, or a String[] for array types. Non-numeric text throws
     * NumberFormatException. Other types pass through unchanged.
     */
    public static Object floatDeMarshal (Object value, QName type) {
        // Single values go through toString, so for xsd:double both "3" and Integer 3 become
        // Double 3.0.
        if (type.equals(XSD_FLOAT))
            value = new Float (value.toString());
		else
            if (type.equals(XSD_DOUBLE))
                value = new Double(value.toString());
			else
                if (type.equals(XSD_FLOAT_ARRAY)) {
            		String[] stringArray = (String[])value;
                    Float[] floatArray = new Float[stringArray.length];

                    for (int i = 0; i < stringArray.length; i++)
                        floatArray[i] = new Float(stringArray[i]);
                    value = floatArray;
                } else
                    if (type.equals(XSD_DOUBLE_ARRAY)) {
                        String[] stringArray = (String[])value;
                        Double[] doubleArray = new Double[stringArray.length];

                        for (int i = 0; i < stringArray.length; i++)
                            doubleArray[i] = new Double(stringArray[i]);
                        value = doubleArray;
                    }

        return value;
    }

}
