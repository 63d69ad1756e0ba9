/*
 * Describes one message part or schema element as a JSR-172 Element, taking its Type from a static
 * table of eight XSD primitives filled once at class load. Any other type maps to one shared
 * ComplexType. The constructor can drop the name's namespace, and it turns a base64Binary part
 * into an unbounded byte array.
 */
package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;

import java.util.Hashtable;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;

public class QPart extends Element {
    static Hashtable typeTable = new Hashtable(10);

    /**
     * Equals Integer.MAX_VALUE-1, i.e. 2147483646, one below the maxOccurs that the constructor
     * gives base64Binary parts.
     */
    public static final int  BOGUS_ARRAY = Integer.MAX_VALUE-1;

    public static ComplexType COMPLEX;
    static {
        typeTable.put(PrimitiveSerializer.xsdBoolean, Type.BOOLEAN);
        typeTable.put(PrimitiveSerializer.xsdByte,    Type.BYTE);
        typeTable.put(PrimitiveSerializer.xsdShort,   Type.SHORT);
        typeTable.put(PrimitiveSerializer.xsdInt,     Type.INT);
        typeTable.put(PrimitiveSerializer.xsdLong,    Type.LONG);
        typeTable.put(PrimitiveSerializer.xsdFloat,   Type.FLOAT);
        typeTable.put(PrimitiveSerializer.xsdDouble,  Type.DOUBLE);
        typeTable.put(PrimitiveSerializer.xsdString,  Type.STRING);
        // One instance serves every unmapped type, so all parts with non-primitive types share
        // this same ComplexType object.
        COMPLEX = new ComplexType();
    }

    /**
     * A miss, such as a type declared in the WSDL's own schema, yields COMPLEX rather than null.
     */
    static Type getTypeCode(QName qname) {
        Type t = (Type) typeTable.get(qname);
        if (t == null)
            t = COMPLEX;
        return t;
    }

    public QName   qType;

    public QPart(QName name, QName clazz, int mino, int maxo, boolean nillable, boolean qualifyName) {
        // With qualifyName false only the local part is kept, so {urn:svc}id becomes id; the Type
        // is chosen from clazz, not from name.
        super(qualifyName ? name : new QName(name.getLocalPart()), getTypeCode(clazz), mino, maxo, nillable);
        qType = clazz;
        // Overrides the counts passed in: a base64Binary part becomes a byte array with minOccurs
        // 0 and maxOccurs Integer.MAX_VALUE.
        if (clazz.equals(PrimitiveSerializer.xsdBase64Binary)) {
            minOccurs = 0;
            maxOccurs = Integer.MAX_VALUE;
            contentType = Type.BYTE;
            isArray = true;
        }
    }

    /**
     * A nillable array part named data with base64Binary type prints as "data: " followed by the
     * type QName's text, then "(nillable)[]".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(": ");
        sb.append(qType);
        if (isNillable)
            sb.append("(nillable)");
        if (isArray)
            sb.append("[]");
        return sb.toString();
    }
}
