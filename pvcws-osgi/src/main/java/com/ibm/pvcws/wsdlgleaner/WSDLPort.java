package com.ibm.pvcws.wsdlgleaner;

import javax.xml.namespace.QName;

/**
 * A parsed port type with its operations. WSDLHandler keys it by qname in WSDLGleaner.ports and
 * sets location from the soap:address of a binding of this port type.
 */
public class WSDLPort {
  public QName qname;
  public String location;
  public WSDLOperation[] ops;
}
