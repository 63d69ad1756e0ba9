package com.ibm.pvcws.jaxrpc.msg;

import java.util.Vector;

/**
 * Represents a SOAP Body element.
 */
public class Body extends Elem {
  /**
   * Constructs a Body object.
   */
  public Body(Elem parent,
              Vector nsDecls) {
    super(Message.bodyName, parent, nsDecls);
  }
}
