/*
 * Stand-in for the JSR-172 API class javax.microedition.xml.rpc.FaultDetailException, which no
 * package registry serves. Written from its callers: carries the decoded detail of a SOAP fault.
 */
package javax.microedition.xml.rpc;

import javax.xml.namespace.QName;

public class FaultDetailException extends Exception {

    private final QName faultDetailName;
    private final Object faultDetail;

    public FaultDetailException(QName faultDetailName, Object faultDetail) {
        this.faultDetailName = faultDetailName;
        this.faultDetail = faultDetail;
    }

    public QName getFaultDetailName() {
        return faultDetailName;
    }

    public Object getFaultDetail() {
        return faultDetail;
    }
}
