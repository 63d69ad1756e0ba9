/*
 * A QName subtype with no state of its own; dumpClasses in WSDLGleaner skips type-table keys of
 * this class, so the class alone sets those keys apart from plain QNames.
 */
package com.ibm.pvcws.wsdlgleaner;

import javax.xml.namespace.QName;

public class QNameElement extends QName {
    public QNameElement(String ns) {
        super(ns);
    }

    public QNameElement(String ns, String s) {
        super(ns, s);
    }

    // Promote a QName to a QNameElement
    public QNameElement(QName o) {
        super(o.getNamespaceURI(), o.getLocalPart());
    }
}
