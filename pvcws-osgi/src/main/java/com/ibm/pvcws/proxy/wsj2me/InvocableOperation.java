package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.WSDLOperation;

import java.lang.reflect.Method;

/**
 * A WSDL operation bound to the method of a served object that carries it out, with the factory
 * and the message wrappers WebSvcServer decodes the request and encodes the reply with.
 */
public class InvocableOperation {
    public WSDLOperation  wop;
    public Method         meth;
    public Object         svc;
    public MarshalFactory factory;
    public SpecialElement input;
    public SpecialElement output;

    public InvocableOperation(WSDLOperation wop, Method meth, Object svc,
                              MarshalFactory factory,
                              SpecialElement input, SpecialElement output) {
        this.wop     = wop;
        this.meth    = meth;
        this.svc     = svc;
        this.factory = factory;
        this.input   = input;
        this.output  = output;
    }
}
