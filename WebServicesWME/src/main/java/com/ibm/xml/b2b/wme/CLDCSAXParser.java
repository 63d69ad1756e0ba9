/*
 * Provides a SAX parser for CLDC devices that opens a system ID through the Connector framework
 * when no byte stream is supplied.
 */
package com.ibm.xml.b2b.wme;

import com.ibm.xml.b2b.j2me.J2MESAXParser;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;

import org.xml.sax.InputSource;

public final class CLDCSAXParser extends J2MESAXParser {
	public CLDCSAXParser(boolean validate, boolean namespaceaware, Hashtable features) {
		super(validate, namespaceaware, features);
	}

	protected void checkInputSource(InputSource input) throws IOException {
		String sysid = input.getSystemId();
		// A caller's byte stream takes precedence. Only a bare system ID is opened, as a Connector
		// URL.
		if (input.getByteStream() == null && sysid != null) {
			input.setByteStream(Connector.openInputStream(sysid));
		}
	}
}
