package com.ibm.pvcws.jaxrpc.msg;

import java.util.Vector;

/**
 * Represents a SOAP Header element.
 */
public class Header extends Elem {
  /**
   * Constructs a Header object.
   */
  public Header(Elem parent,
                Vector nsDecls) {
    super(Message.headerName, parent, nsDecls);
  }
}
