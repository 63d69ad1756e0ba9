/*
 * Extends the generic operation encoder and decoder so that values pass through the factory's
 * Marshal objects. Both directions recurse over elements in four cases tested in order: a
 * SpecialElement wrapping an operation's parts as an Object[]; simple content handled by the
 * superclass, with float and double values carried as text; single-part array wrappers marked by
 * nullMarshal; and complex types built or read member by member, repeated for arrays. SOAP fault
 * codes are resolved by looking them up in the factory's type map.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.rpc.OperationImpl;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public class MarshalOperation extends  OperationImpl {

    MarshalFactory factory;


    /**
     * Every construction reads the log level system property and applies it to the shared Logger;
     * a value that does not parse as a byte is logged and ERROR is used.
     */
    MarshalOperation(QName qn, Element in, Element out, MarshalFactory fac) {
        super(qn, in, out, new FaultHandler(fac.typeMap));

        this.factory = fac;

        String logLevelProperty = System.getProperty("com.ibm.pvcws.osgi.logLevel");
        byte logLevel = Logger.ERROR;
        if (logLevelProperty != null) {
            try {
                logLevel = Byte.parseByte(logLevelProperty);
            }
			catch (Exception e) {
                Logger.log(Logger.ERROR, "Invalid logLevel property: " + logLevelProperty);
            }
        }
        Logger.setLevel(logLevel);
    }


    public static class FaultHandler implements FaultDetailHandler {
        Hashtable map;

        public FaultHandler(Hashtable map) { this.map = map; }

        /**
         * Returns the type-map entry for the fault code, or null when the code is unknown; the
         * entry must be an Element or the cast throws.
         */
        public Element handleFault(QName errorCode) throws IllegalArgumentException {

            System.out.println("Got fault: " + errorCode) ;

            return (Element) map.get(errorCode);
        }
    }

    /**
     * Returns an Object[] for wrappers, converted simple values, a Java array for array parts, or
     * a filled instance for complex parts.
     */
    protected Object decodeElement(Element element, Elem elem)
     throws IOException, JAXRPCException {


        if (element instanceof SpecialElement) {

            // The wrapper's parts are read from the child with the wrapper's own name, not from
            // elem itself.
            Elem subElement = elem.getChild(element.name);

            QPart[] parts = ((SpecialElement) element).parts;
            Object[] decodedResult = new Object[parts.length];

            for (int i = 0 ; i < parts.length ; i++) {
                decodedResult[i]  = decodeElement(parts[i], subElement);
            }
            return decodedResult;
        }


        // Content codes below 8 go to the superclass decoder; anything else is treated as a QPart
        // with a complex type.
        if (element.contentType.value < 8) {


            Object result = super.decodeElement(element, elem);


            if (element.contentType.equals(Type.DOUBLE) ||
                 element.contentType.equals(Type.FLOAT)   ) {
                result = string2Float(element, result);
            }
            return result;
        }



        Elem subElement = elem.getChild(element.name);

        QPart part = (QPart) element;
        Marshal deMarshallObj = factory.getDeMarshaller(part.qType);

        // A wrapper type has exactly one part, which is decoded inside the wrapper's child
        // element, so the wrapper itself never becomes a Java object.
        if (deMarshallObj == MarshalFactory.nullMarshal) {

            QPart[] parts = (QPart[])factory.typeMap.get(part.qType);


            if (parts.length != 1) {

                throw new RuntimeException(
                 "Array wrapper has " + parts.length + " parts.");
            }



            return decodeElement(parts[0], subElement);

        }



        if (element.isArray) {

            // The array is sized by getArraySize for children named element.name, then filled in
            // document order, skipping children that isArrayElement rejects.
            Object[] result = (Object[]) deMarshallObj.newArray(getArraySize(elem, element.name));

            int index = 0;

            Enumeration children = elem.getChildren();
            while (children.hasMoreElements()) {

                Elem arrayElem = (Elem) children.nextElement();
                if (!isArrayElement(arrayElem, element.name))
                  continue;


                // checkNillable is consulted before an xsi:nil entry is stored as null.
                if (arrayElem.getAttribute(OperationImpl.XSI_NIL) != null) {
                    checkNillable(element);
                    result[index++] = null;
                    continue;
                }

                result[index++] =
                 decodeComplexType(element, arrayElem, deMarshallObj);
            }

            return result;
        }


        // A single complex value is read from the child with the element's name.
        return decodeComplexType(element, subElement, deMarshallObj);
    }


    /**
     * Nillable arrays become Float[] or Double[]; other arrays become primitive arrays. For
     * example, {"1.5","2"} as non-nillable double gives double[]{1.5, 2.0}. A nil value or entry
     * stays null.
     */
    private Object string2Float(Element element, Object result) {

        // DOUBLE content gives Double values; any other content reaching here is treated as FLOAT.
        boolean isDouble = element.contentType.equals(Type.DOUBLE);

        if (result == null)
            return null;

        if (element.isArray) {

            String[] stringResult = (String[]) result;



            if (element.isNillable) {

                Object[] wfResult =
                 isDouble ?
                  (Object[])(new Double[stringResult.length]) :
                    (Object[])(new Float[stringResult.length]);

                for (int i = 0; i < wfResult.length; i++)
                    wfResult[i] = (stringResult[i] == null) ? null
                                : isDouble ? (Object)(new Double(stringResult[i]))
                                           : (Object)(new Float(stringResult[i]));
                return wfResult;
            }



            // Non-nillable arrays become primitive arrays parsed entry by entry.
            if (isDouble) {
                double[] df = new double[stringResult.length];
                for (int i = 0; i < df.length; i++)
                    df[i] = Double.parseDouble(stringResult[i]);
                return df;
            }
            else {
                float[] ff = new float[stringResult.length];
                for (int i = 0; i < ff.length; i++)
                    ff[i] = Float.parseFloat(stringResult[i]);
                return ff;
            }

        }


        // Single value: "2.5" gives Float 2.5 or Double 2.5.
        return isDouble ? (Object)(new Double((String)result)) : (Object)(new Float((String)result));

    }


    /**
     * A SpecialElement decodes its parts straight from elem into an Object[]. Any other element
     * creates a new instance and sets member i from part i, so the Marshal's float conversion
     * applies to each member.
     */
    private Object decodeComplexType (Element element, Elem elem, Marshal deMarshallObj)
     throws JAXRPCException, IOException   {

        Object result;



        if (element instanceof SpecialElement) {

            QPart parts[] = ((SpecialElement) element).parts;
            result = new Object[parts.length];

            for (int i = 0; i < parts.length; i++)
                ((Object[])result)[i] = decodeElement(parts[i], elem);
            return result;
        }


        result = deMarshallObj.newInstance();

        int memberCount = deMarshallObj.getMemberCount();
        for (int i = 0; i < memberCount; i++)
            deMarshallObj.setMember
             (result, i, decodeElement(deMarshallObj.getPart(i), elem));

        return result;
    }


    protected void encodeElement(Element element, Object instance, Elem elem)
     throws IOException, JAXRPCException {


        if (element instanceof SpecialElement) {

            // Wrapper parts go under a new child named for the request or response, and instance
            // must be an Object[] with one entry per part in part order.
            Elem subElement = new Elem(element.name, elem);


            checkParentChild(elem, subElement);

            SpecialElement specialElem = (SpecialElement)element;
            Object[] theObject                  = (Object[])instance;

            for (int i = 0 ; i < specialElem.parts.length ; i++) {
                encodeElement(specialElem.parts[i], theObject[i], subElement);
            }

            return;
        }


        if (element.contentType.value < 8) {


            if (element.contentType.equals(Type.DOUBLE) ||
                 element.contentType.equals(Type.FLOAT)   ) {
                // Float and double values are turned into text before the superclass encodes them.
                instance = float2String(element, instance);
            }

            super.encodeElement(element, instance, elem);
            return;
        }



        QPart part = (QPart) element;
        Marshal marshalObj = factory.getMarshaller(part.qType);


        // The wrapper gets its own child element, and its single part is encoded inside it with
        // the same value.
        if (marshalObj == MarshalFactory.nullMarshal) {

            QPart[] parts = (QPart[])factory.typeMap.get(part.qType);



            if (parts == null || parts.length == 1) {

                Elem subElement = new Elem(element.name, elem);

                checkParentChild(elem, subElement);
                encodeElement(parts[0], instance, subElement);
            }
            else {
                throw new RuntimeException(
                 "Array wrapper with " + parts.length + " elements");
            }
            return;
        }



        // Skip a null value for an optional element
        if (instance == null && element.isOptional)
            return;


        // A required null must be nillable, or encoding stops with JAXRPCException; a nillable one
        // is written through encodeNil.
        if (instance == null) {



            if (!element.isNillable)
                throw new JAXRPCException("null but not nillable: " + element.name);
            encodeNil(element.name,  elem);
            return;
        }

        Object[] theArray = element.isArray ? (Object[])instance : null;
        ComplexType contentType = (ComplexType)element.contentType;



        // Each entry becomes its own sibling named element.name under elem, so a three-entry array
        // gives three children; checkNillable is consulted before a null entry is written as nil.
        if (element.isArray) {

            for (int i = 0 ; i < theArray.length ; i++) {


                if (theArray[i] == null) {
                    checkNillable(element);
                    encodeNil(element.name, elem);
                }
                else {
                    encodeComplexType(element.name, element, theArray[i], elem);
                }
            }
            return;
        }



        // A single complex value becomes one child element.
        encodeComplexType(element.name, element, instance, elem);
    }


    /**
     * The inverse of string2Float. Nillable arrays are expected as Object[], others as primitive
     * arrays: double[]{1.5} gives {"1.5"}. A null value or entry stays null.
     */
    private Object float2String(Element element, Object result) {

        if (result == null)
            return null;

        if (element.isArray) {

            // Nillable arrays hold Float or Double objects, converted with toString.
            if (element.isNillable) {
                Object[] wfResult = (Object[]) result;

                String[] stringResult = new String[wfResult.length];

                for (int i = 0; i < stringResult.length; i++)
                    stringResult[i] = (wfResult[i] == null) ? null : wfResult[i].toString();
                return stringResult;
            }


            // Other arrays are primitive: double[] when the content type is DOUBLE, otherwise
            // float[].
            if (element.contentType.equals(Type.DOUBLE)) {
                double[] df = (double[])result;
                String[] strings = new String[df.length];
                for (int i = 0; i < strings.length; i++)
                    strings[i] = Double.toString(df[i]);
                return strings;
            }


            float[] ff = (float[])result;
            String[] strings = new String[ff.length];
            for (int i = 0; i < strings.length; i++)
                strings[i] = Float.toString(ff[i]);
            return strings;

        }

        // Single value: Float 2.5 gives "2.5".
        return result.toString();
    }


    /**
     * Members are read through the Marshal for the part's type and encoded in part order under a
     * new child named elementName.
     */
    private void encodeComplexType(QName elementName , Element element, Object instance, Elem elem)
     throws JAXRPCException, IOException  {

        QPart part           =  (QPart)element;
        Marshal marshalObj   = factory.getMarshaller(part.qType);

        Elem subElem = new Elem(elementName, elem);



        checkParentChild(elem, subElem);

        // getMember already applies floatMarshal, so float and double members reach encodeElement
        // as text.
        for (int i = 0 ; i < marshalObj.getMemberCount() ; i++) {
            QPart complexPart = marshalObj.getPart(i);

            encodeElement(complexPart, marshalObj.getMember(instance,i), subElem);
        }
    }


    public Object decodeOperation(Message msg) throws IOException, JAXRPCException {
        return super.decodeOperation(msg);
    }


    public Message encodeOperation(Object msg) throws IOException, JAXRPCException {
        return super.encodeOperation(msg);
    }


    /**
     * Only forwards to the superclass, so this class's helpers and its callers share one check.
     */
    public void checkParentChild(Elem parentElem, Elem subElement) {
        super.checkParentChild(parentElem, subElement);
    }
}
