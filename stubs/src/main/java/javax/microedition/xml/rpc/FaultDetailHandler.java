/*
 * Stand-in for the JSR-172 API interface javax.microedition.xml.rpc.FaultDetailHandler, which no
 * package registry serves. Written from its callers: describes the detail of a SOAP fault by name.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

public interface FaultDetailHandler {

    Element handleFault(QName faultDetailName);
}
