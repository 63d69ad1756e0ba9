/*
 * Parses XML with the J2ME SAX parser, first opening a URL stream for input sources that give only
 * a system ID.
 */
package com.ibm.xml.b2b.wce;

import com.ibm.xml.b2b.j2me.J2MESAXParser;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.InputSource;

public final class WCESAXParser extends J2MESAXParser {
    public WCESAXParser(boolean validating, boolean namespaceAware, Hashtable features) {
        super(validating, namespaceAware, features);
    }

    protected void checkInputSource(InputSource in) throws IOException {
        String systemid = in.getSystemId();
        // An existing byte stream is kept, and with no system ID nothing is opened.
        if (in.getByteStream() == null && systemid != null)
            in.setByteStream(new URL(systemid).openStream());
    }
}
