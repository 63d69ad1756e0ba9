package com.ibm.pvcws.example;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;

/**
 * Calls the SOAP operation add(a, b) at an endpoint and prints its int result.
 * The request body holds {namespace}add with the unqualified int elements a and b;
 * the reply body holds {namespace}addResponse with the unqualified int element result.
 *
 * Usage: AddClient endpoint-url namespace-uri a b
 */
public class AddClient {

  public static void main(String[] args) {
    if (args.length != 4) {
      System.err.println("usage: AddClient <endpoint-url> <namespace-uri> <a> <b>");
      System.exit(2);
    }
    String ns = args[1];
    ComplexType in = new ComplexType();
    in.elements = new Element[] {
      new Element(new QName("a"), Type.INT), new Element(new QName("b"), Type.INT) };
    ComplexType out = new ComplexType();
    out.elements = new Element[] { new Element(new QName("result"), Type.INT) };

    Operation op = Operation.newInstance(new QName(ns, "add"),
      new Element(new QName(ns, "add"), in), new Element(new QName(ns, "addResponse"), out));
    op.setProperty("javax.xml.rpc.service.endpoint.address", args[0]);

    Object[] result = (Object[])op.invoke(new Object[] { Integer.valueOf(args[2]), Integer.valueOf(args[3]) });
    System.out.println(result[0]);
  }
}
