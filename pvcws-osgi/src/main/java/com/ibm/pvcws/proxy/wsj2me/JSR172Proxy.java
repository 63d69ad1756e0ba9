/*
 * Runs the web service call behind a dynamic proxy method. _doOperation builds request and
 * response wrapper elements from the WSDL operation's parts and creates a MarshalOperation bound
 * to the proxy's shared MarshalFactory. It then sets the endpoint, the SOAP action and the user
 * properties, and invokes the call with the arguments reordered into part order. The call returns
 * an array: entries listed in outSigPos are copied into Holder arguments, and the entry at
 * resultPos becomes the return value. doOperation turns every failure into a RemoteException.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.rpc.OperationImpl;
import com.ibm.pvcws.proxy.WSProxy;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

public class JSR172Proxy extends WSProxy {

    /**
     * Built once per proxy from the first operation's type map and used by every call.
     */
    private MarshalFactory  marshalFactory = null;

    static {
        // Sets the shared logger to ERROR when the class loads; each MarshalOperation constructor
        // sets the level again.
        Logger.setLevel(Logger.ERROR);
    }

    private static Hashtable typeHash = null;

    /**
     * Null when the Holder interface cannot be loaded; holder handling is then skipped for both
     * inputs and outputs.
     */
    static Class holderClass;
    static Field holderValueField;

    static {
        try {
            // Holder itself declares no value field: each holder class has its own, read per call.
            holderClass = Class.forName("javax.xml.rpc.holders.Holder");
        }
        catch (Exception e) {
            holderClass = null;
        }
    }

    /**
     * port.ops must hold at least one operation, because the marshaller table comes from
     * ops[0].types. Loading a type's class can fail here with ClassNotFoundException or
     * NoSuchFieldException.
     */
    public JSR172Proxy (ClassLoader parent, WSDLPort port, Dictionary properties, com.ibm.pvcws.proxy.Logger logger)
     throws NoSuchFieldException, ClassNotFoundException {
        super(parent, port, properties, logger);



        this.marshalFactory = new MarshalFactory(parent, port,
         port.ops[0].types
         );
    }


    /**
     * Any Throwable, including runtime and reflection errors, is printed and rethrown as a
     * RemoteException that carries only its toString text.
     */
    public Object doOperation (WSDLOperation op, Method javaMethod, Object[] args)
     throws RemoteException {

        try {
            return _doOperation(op, javaMethod, args);
        }
		catch (Throwable e) {
            e.printStackTrace();
            throw new RemoteException(e.toString());
        }
    }


    private Object _doOperation (WSDLOperation op, Method javaMethod, Object[] args)
     throws Throwable {


        OperationImpl operation = null;


        QName qName = op.qname;
        String location = port.location;

        try {

            // The request wrapper is named by the operation QName and the response wrapper by
            // op.qResponse. Each wraps that side's parts. A one-way operation has no response
            // wrapper.
            SpecialElement inputElement 	= new SpecialElement(qName,   op.in);


            SpecialElement outputElement = (op.qResponse == null) ? null : new SpecialElement(op.qResponse, op.out);

            operation =
             new MarshalOperation(qName, inputElement,  outputElement,  marshalFactory);
        } catch (JAXRPCException e) {
            e.printStackTrace();
            throw new RemoteException (e.toString());
        }

        // These JAX-RPC property names select the target URL and, when the WSDL gives one, the
        // SOAPAction value.
        operation.setProperty(
         "javax.xml.rpc.service.endpoint.address",
         location);



         if (op.soapAction != null) {
         operation.setProperty(
         "javax.xml.rpc.soap.http.soapaction.uri",
         op.soapAction
         );
         }

        // User properties are set after the endpoint and SOAP action. Every key and value must be
        // a String, or the cast throws and doOperation reports a RemoteException.
        if (properties != null) {

            Enumeration names = properties.keys();
            while (names.hasMoreElements()) {
            	String name = (String) names.nextElement();
                operation.setProperty(name, (String) properties.get(name));
            }
        }

        // One invoke argument per input part, taken from args at the part's signature position.
        // When the holderClass check matches, the argument is replaced by its public value field.
        QPart[] parts = op.in;
        Object[] invokeArgs = new Object[parts.length];
        for (int i = 0 ; i < parts.length ; i++) {

            int sigPos = op.inSigPos[i];
            Object currentArg = args[sigPos];

            // isInstance is false for null, so a null argument passes through unchanged.
            if ((holderClass != null) &&  holderClass.isInstance(currentArg) ) {
                Class argClass = currentArg.getClass();

                Field field = argClass.getField("value");
                currentArg = field.get(currentArg);
            }
            invokeArgs[i] = currentArg;
        }

        Object[] invocationResult = null;
        Object[] outputs = new Object[op.out.length];



        Object result = outputs;

        // invoke must return an Object[] or null, or this cast throws.
        invocationResult = (Object[]) operation.invoke(invokeArgs);

        if (invocationResult != null &&  invocationResult.length > 0) {


            // outSigPos[i] gives the argument position for result entry i, or -1 when that entry
            // has no argument slot. Example: with outSigPos {-1, 2} and resultPos 0,
            // invocationResult[0] is returned and invocationResult[1] goes into the value field of
            // args[2] when args[2] is a Holder.
            for (int i = 0 ; i < op.outSigPos.length ; i++) {


                int index = op.outSigPos[i];

                if ((index != -1)   && (holderClass != null)) {

                    Object origParam = args[index];

                    if (holderClass.isInstance(origParam)) {



                        // The holder's public value field is written directly, not through a
                        // setter.
                        ClassMaker.setMember(
                         origParam.getClass().getField("value"),
                         origParam,
                         invocationResult[i]);
                    }
                }
            }

            // resultPos -1 marks a method with no return value, so null is returned even when
            // results exist.
            if (op.resultPos != -1) {
                result = invocationResult[op.resultPos];
            }
            else {
            	result = null;
            }
        }
		else {
            result = null;
        }
        return result;
    }

}
