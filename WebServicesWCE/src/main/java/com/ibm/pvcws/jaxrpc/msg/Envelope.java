package com.ibm.pvcws.jaxrpc.msg;

import java.util.Vector;

/**
 * Represents a SOAP Envelope element. 
 */
public class Envelope extends Elem {
  /**
   * This object is used as a "not looked up yet" marker, because null is a valid lookup result.
   * After the first lookup the result, even null, is cached, so later changes to the children are
   * not seen.
   */
  private Elem body = this;
  private Elem header = this;

  /**
   * Constructs an Envelope object.
   */
  public Envelope(Elem parent,
                  Vector nsDecls) {
    super(Message.envelopeName, parent, nsDecls);
  }

  /**
   * @return SOAP message body. 
   */
  public Body getBody() {
    if (body == this) body = (Body)getChild(Message.bodyName);
    return((Body)body);
  }

  /**
   * @return SOAP message header.
   */
  public Header getHeader() {
    if (header == this) header = (Header)getChild(Message.headerName);
    return((Header)header);
  }
}
