package com.ibm.pvcws.jaxrpc.msg;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * Represents a SOAP message: the root that holds the SOAP Envelope element.
 */
public class Message extends Elem {
  /** SOAP envelope namespace. */
  private static final String soapenvURI = "http://schemas.xmlsoap.org/soap/envelope/";
  /** Envelope element name. */
  public static final QName envelopeName = new QName(soapenvURI, "Envelope");
  /** Header element name. */
  public static final QName headerName = new QName(soapenvURI, "Header");
  /** Body element name. */
  public static final QName bodyName = new QName(soapenvURI, "Body");
  /** Fault element name. */
  public static final QName faultName = new QName(soapenvURI, "Fault");

  /**
   * Constructs an empty message.
   */
  public Message() {
    super(null, null);
  }

  /**
   * @return SOAP envelope, or null if the message holds none.
   */
  public Envelope getEnvelope() {
    Enumeration e = getChildren();
    while ((e != null) && e.hasMoreElements()) {
      Object c = e.nextElement();
      if (c instanceof Envelope) return((Envelope)c);
    }
    return(null);
  }
}
