/*
 * Checks J2MESAXParserFactory's feature table and the parser it creates. The same document is
 * parsed once from bytes and once from an http system id served by a Responder. Recorder flattens
 * the SAX events into one string, which is compared with SEEN.
 */
package com.ibm.xml.b2b.wme;

import static org.junit.Assert.*;

import com.ibm.pvcws.jaxrpc.rpc.Responder;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.xml.sax.Attributes;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.helpers.DefaultHandler;

/** The WME parser factory, parsing a byte stream and a system id opened by Connector. */
public class J2MESAXParserFactoryTest {
	@Rule public Timeout timeout = Timeout.seconds(30);

	static final String SAX = "http://xml.org/sax/features/";
	static final String DOC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+ "<p:root xmlns:p=\"urn:t\"><p:item n=\"1\">one</p:item><item>two</item></p:root>";
	/**
	 * Braced URI, then local name, attributes and text. The unprefixed item has an empty URI
	 * because the document declares no default namespace.
	 */
	static final String SEEN = "{urn:t}root {urn:t}item n=1 one {}item two ";

	static class Recorder extends DefaultHandler {
		StringBuffer seen = new StringBuffer();

		public void startElement(String uri, String local, String qName, Attributes atts) {
			seen.append("{" + uri + "}" + local + " ");
			// Attributes are recorded by qName, so n=1 shows the unprefixed attribute name.
			for (int i = 0; i < atts.getLength(); i++)
				seen.append(atts.getQName(i) + "=" + atts.getValue(i) + " ");
		}

		public void characters(char[] ch, int start, int length) {
			seen.append(new String(ch, start, length) + " ");
		}
	}

	/**
	 * Starts from namespaces false and namespace-prefixes true. setNamespaceAware(true) flips
	 * both, and an unknown name is rejected by getFeature before anything is stored.
	 */
	static SAXParser namespaceAwareParser() throws Exception {
		J2MESAXParserFactory f = new J2MESAXParserFactory();
		assertFalse(f.getFeature(SAX + "namespaces"));
		assertTrue(f.getFeature(SAX + "namespace-prefixes"));
		f.setNamespaceAware(true);
		assertTrue(f.isNamespaceAware());
		assertTrue(f.getFeature(SAX + "namespaces"));
		assertFalse(f.getFeature(SAX + "namespace-prefixes"));
		try {
			f.setFeature(SAX + "unknown", true);
			fail("unknown feature accepted");
		} catch (SAXNotRecognizedException e) {
		}
		// The parser carries namespace awareness on and validation off from the factory.
		SAXParser p = f.newSAXParser();
		assertTrue(p.isNamespaceAware());
		assertFalse(p.isValidating());
		return p;
	}

	@Test
	public void parsesByteStream() throws Exception {
		Recorder r = new Recorder();
		namespaceAwareParser().parse(new ByteArrayInputStream(DOC.getBytes("utf-8")), r);
		assertEquals(SEEN, r.seen.toString());
	}

	@Test
	public void parsesSystemIdOpenedThroughConnector() throws Exception {
		Responder server = new Responder() {
			protected String answer(String header, String body) {
				return reply("200 OK", "", DOC);
			}
		};
		try {
			Recorder r = new Recorder();
			namespaceAwareParser().parse("http://127.0.0.1:" + server.port() + "/doc.xml", r);
			assertEquals(SEEN, r.seen.toString());
			// The path of the system id becomes the GET request target.
			assertTrue(((String) server.headers.elementAt(0)).startsWith("GET /doc.xml "));
		} finally {
			server.close();
		}
	}
}
