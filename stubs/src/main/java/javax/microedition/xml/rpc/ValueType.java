/*
 * Stand-in for javax.microedition.xml.rpc.ValueType, the by-value call form that the generated
 * WCE and SMF stubs use, which no package registry serves. Written from its callers: a named
 * value with its content type; the element values are the value wrapped in an Object[] (a scalar,
 * a primitive array or a complex value's Object[]) or, for an array of objects, the array itself.
 * Call is the operation that Operation.newInstance(QName) gives: at invoke it describes the
 * values as Elements (complex types from the type map, under the value's name) and hands the call
 * to the runtime's OperationImpl through Operation.newInstance(name, input, output).
 */
package javax.microedition.xml.rpc;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public class ValueType {

    /** a complex value; its ComplexType is in the operation's type map */
    public static final Type COMPLEXTYPE = new Type(8);
    /** an array of complex values */
    public static final Type COMPLEXTYPE_ARRAY = new Type(9);

    QName name;
    Type type;
    Object value;

    public ValueType(QName name, Type type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public Object[] getElemValues() {
        if (value == null || value instanceof Object[])
            return (Object[]) value;
        return new Object[] {value};
    }

    static class Call extends Operation {
        private QName name;
        private Hashtable properties = new Hashtable();
        private Hashtable typeMap = new Hashtable();

        Call(QName name) {
            this.name = name;
        }

        public void setProperty(String name, String value) {
            if (value == null)
                properties.remove(name);
            else
                properties.put(name, value);
        }

        public void setTypeMap(Hashtable typeMap) {
            this.typeMap = typeMap;
        }

        public Object invoke(Object inParams) throws JAXRPCException {
            throw new JAXRPCException("operation " + name + " is called with value types");
        }

        /**
         * Request element: the operation name holding the in values; response element: the
         * operation name + "Response" holding the out values. The out values are set in place.
         */
        public void invoke(ValueType[] inParams, ValueType[] outParams) throws JAXRPCException {
            Object[] values = new Object[inParams.length];
            Element input = new Element(name, complexType(inParams, values));
            Element output = null;
            if (outParams.length > 0)
                output = new Element(new QName(name.getNamespaceURI(), name.getLocalPart() + "Response"),
                    complexType(outParams, null));

            Operation op = Operation.newInstance(name, input, output);
            for (Enumeration e = properties.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                op.setProperty(key, (String) properties.get(key));
            }
            Object[] results = (Object[]) op.invoke(values);
            for (int i = 0; i < outParams.length; i++) {
                Object result = results == null ? null : results[i];
                outParams[i].value = (outParams[i].type == COMPLEXTYPE_ARRAY) ? result : new Object[] {result};
            }
        }

        /**
         * Describes the value types as the elements of a complex type. With values given, the
         * value of each in parameter is put there in the form the runtime encodes.
         */
        private ComplexType complexType(ValueType[] params, Object[] values) {
            ComplexType ct = new ComplexType();
            ct.elements = new Element[params.length];
            for (int i = 0; i < params.length; i++) {
                ValueType v = params[i];
                Object[] elems = v.getElemValues();
                Type type = v.type;
                boolean array = (type == COMPLEXTYPE_ARRAY);
                boolean nillable = true;
                Object value = elems;
                if (type == COMPLEXTYPE || type == COMPLEXTYPE_ARRAY) {
                    type = (Type) typeMap.get(v.name);
                    if (type == null)
                        throw new JAXRPCException("no complex type for " + v.name);
                    if (!array && elems != null)
                        value = elems[0];
                } else if (values != null && elems != null
                        && elems.getClass() == Object[].class && elems.length == 1) {
                    // a scalar or a primitive array wrapped in an Object[]
                    value = elems[0];
                    array = value != null && value.getClass().isArray();
                    nillable = !array;
                } else if (values != null) {
                    // an array of objects, such as String[]
                    array = true;
                }
                ct.elements[i] = new Element(v.name, type, array ? 0 : 1,
                    array ? Element.UNBOUNDED : 1, nillable);
                if (values != null)
                    values[i] = value;
            }
            return ct;
        }
    }
}
