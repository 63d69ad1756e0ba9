/*
 * Element carrying an operation's request or response parts; MarshalOperation tests for this class
 * first, so its INT content type is not consulted there.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.wsdlgleaner.QPart;

import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;

public class SpecialElement extends Element {

    public QPart[] parts;


    public SpecialElement (QName qName, QPart[] parts) throws java.lang.IllegalArgumentException {

        super (qName, Type.INT);
        this.parts = parts;
    }

}
