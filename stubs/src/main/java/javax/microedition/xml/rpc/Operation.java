/*
 * Stand-in for the JSR-172 API class javax.microedition.xml.rpc.Operation, which no package
 * registry serves. Written from its callers: newInstance hands on to the runtime on the class
 * path, com.ibm.pvcws.jaxrpc.rpc.OperationImpl of either flavour.
 */
package javax.microedition.xml.rpc;

import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public abstract class Operation {

    public static final String SOAPACTION_URI_PROPERTY = "javax.xml.rpc.soap.http.soapaction.uri";

    protected Operation() {
    }

    public static Operation newInstance(QName name, Element input, Element output) {
        return newInstance(name, input, output, null);
    }

    public static Operation newInstance(QName name, Element input, Element output,
            FaultDetailHandler faultDetailHandler) {
        try {
            return (Operation) Class.forName("com.ibm.pvcws.jaxrpc.rpc.OperationImpl")
                .getConstructor(new Class[] {QName.class, Element.class, Element.class, FaultDetailHandler.class})
                .newInstance(new Object[] {name, input, output, faultDetailHandler});
        } catch (Exception e) {
            throw new JAXRPCException(e);
        }
    }

    /**
     * The WCE form: the operation is described at invoke time by ValueTypes (see ValueType).
     */
    public static Operation newInstance(QName name) {
        return new ValueType.Call(name);
    }

    public abstract void setProperty(String name, String value);

    /** Only an operation made by newInstance(QName) takes a type map and value types. */
    public void setTypeMap(Hashtable typeMap) {
        throw new JAXRPCException("operation is described by elements");
    }

    public void invoke(ValueType[] inParams, ValueType[] outParams) throws JAXRPCException {
        throw new JAXRPCException("operation is described by elements");
    }

    public abstract Object invoke(Object inParams) throws JAXRPCException;
}
