/*
 * Drives the WME Operation runtime against a loopback Responder that stands in as the SOAP
 * endpoint. The first test checks request encoding, HTTP headers, response decoding, session
 * cookie reuse and the default request target. The second checks SOAP faults with a decoded detail
 * and HTTP errors. Responder stores each request's header and body in arrival order, so index n of
 * headers and bodies is the (n+1)th invoke.
 */
package com.ibm.pvcws.jaxrpc.rpc;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.StreamConnection;
import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailException;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** A SOAP call through the WME OperationImpl, which talks over Connector socket://. */
public class OperationImplTest {
	/**
	 * Bounds each test, since a missing request would otherwise leave the client waiting on the
	 * Responder's socket.
	 */
	@Rule public Timeout timeout = Timeout.seconds(30);

	/**
	 * Qualifies only the wrapper elements (add, addResponse, calcFault); their member elements use
	 * unqualified names.
	 */
	static final String NS = "urn:calc";
	/**
	 * ENV and END wrap the body of every reply the responders build.
	 */
	static final String ENV = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
	static final String END = "</soapenv:Body></soapenv:Envelope>";

	Responder responder;

	/**
	 * Closing the server socket makes the responder's blocked accept throw, which ends its thread.
	 */
	@After
	public void stop() throws Exception {
		if (responder != null)
			responder.close();
	}

	/**
	 * The wrapper's members are kept in order, and invoke's argument array and result array follow
	 * that same order.
	 */
	static Element complex(String name, Element[] members) {
		ComplexType t = new ComplexType();
		t.elements = members;
		return new Element(new QName(NS, name), t);
	}

	/**
	 * a and b are ints and note is a nillable string array with zero to unbounded items, so invoke
	 * takes an Integer, an Integer and a String[].
	 */
	static Element addIn() {
		return complex("add", new Element[] {
			new Element(new QName("a"), Type.INT), new Element(new QName("b"), Type.INT),
			new Element(new QName("note"), Type.STRING, 0, Element.UNBOUNDED, true) });
	}

	/**
	 * part is non-nillable and repeatable, so it decodes to an int[]; note stays a nillable
	 * String[].
	 */
	static Element addOut() {
		return complex("addResponse", new Element[] {
			new Element(new QName("result"), Type.INT),
			new Element(new QName("part"), Type.INT, 0, Element.UNBOUNDED, false),
			new Element(new QName("note"), Type.STRING, 0, Element.UNBOUNDED, true) });
	}

	/**
	 * Returns the first integer text of an element with an optional prefix and any attributes:
	 * "<a>3</a>" gives 3. The assertion fails if no such element is found.
	 */
	static int value(String xml, String name) {
		Matcher m = Pattern.compile("<(\\w+:)?" + name + "[^>]*>(-?\\d+)<").matcher(xml);
		assertTrue(name + " in " + xml, m.find());
		return Integer.parseInt(m.group(2));
	}

	@Test
	public void callEncodesSendsAndDecodes() throws Exception {
		// Echoes a and b back as two part items and sends a nil first note, along with a session
		// cookie.
		responder = new Responder() {
			protected String answer(String header, String body) {
				int a = value(body, "a"), b = value(body, "b");
				return reply("200 OK", "Set-Cookie: JSESSIONID=s1\r\n", ENV + "<ns:addResponse xmlns:ns=\"urn:calc\"><result>"
					+ (a + b) + "</result><part>" + a + "</part><part>" + b + "</part><note xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:nil=\"true\"/><note>n</note></ns:addResponse>" + END);
			}
		};
		Operation op = Operation.newInstance(new QName(NS, "add"), addIn(), addOut());
		// the WME runtime's own OperationImpl is the one on the class path
		assertEquals(StreamConnection.class, OperationImpl.class.getDeclaredField("_connection").getType());
		assertTrue(op instanceof OperationImpl);
		// The query string must carry into the request line.
		op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + responder.port() + "/calc?client=x");
		op.setProperty(Operation.SOAPACTION_URI_PROPERTY, "urn:calc#add");
		op.setProperty("javax.xml.rpc.security.auth.username", "a");
		op.setProperty("javax.xml.rpc.security.auth.password", "b");
		// Makes the runtime resend the cookie from a reply on later calls.
		op.setProperty("javax.xml.rpc.session.maintain", "true");

		// The null second note must go out as a nil element; the pattern check after the header
		// asserts this.
		Object[] r = (Object[]) op.invoke(new Object[] { new Integer(3), new Integer(4), new String[] { "x", null } });
		assertEquals(new Integer(7), r[0]);
		// The two repeated part elements become one int[].
		assertArrayEquals(new int[] { 3, 4 }, (int[]) r[1]);
		// a nil first item of a nillable array is a null item, not a null array
		assertArrayEquals(new String[] { null, "n" }, (String[]) r[2]);

		String header = (String) responder.headers.elementAt(0), body = (String) responder.bodies.elementAt(0);
		assertTrue(header, header.startsWith("POST /calc?client=x HTTP/1.1\r\n"));
		assertTrue(header, header.contains("SOAPAction: \"urn:calc#add\"\r\n"));
		// The Basic credentials are built from the username and password properties.
		assertTrue(header, header.contains("Authorization: Basic YTpi\r\n"));
		assertTrue(body, body.contains("Envelope") && body.contains("urn:calc") && body.contains(">x<"));
		assertTrue(body, Pattern.compile("<(\\w+:)?note[^>]*nil=\"true\"").matcher(body).find());

		// the session cookie of the first reply goes out with the next call
		r = (Object[]) op.invoke(new Object[] { new Integer(-5), new Integer(2), new String[0] });
		// -5 + 2 = -3 shows that negative numbers round-trip; the minus sign is allowed by the
		// pattern in value.
		assertEquals(new Integer(-3), r[0]);
		assertTrue((String) responder.headers.elementAt(1), ((String) responder.headers.elementAt(1)).contains("Cookie: JSESSIONID=s1"));
		// an endpoint with no path: the request target is "/"
		op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + responder.port());
		// This is the third request, so it is recorded at index 2.
		op.invoke(new Object[] { new Integer(1), new Integer(1), new String[0] });
		assertTrue((String) responder.headers.elementAt(2), ((String) responder.headers.elementAt(2)).startsWith("POST / HTTP/1.1\r\n"));
	}

	@Test
	public void faultAndHttpErrorBecomeJAXRPCException() throws Exception {
		// Any path other than /calc gets a 404. /calc gets a 500 fault whose detail code echoes b.
		responder = new Responder() {
			protected String answer(String header, String body) {
				if (!header.startsWith("POST /calc "))
					return reply("404 Not Found", "", "");
				return reply("500 Internal Server Error", "", ENV + "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
					+ "<faultstring>division by zero</faultstring><detail><ns:calcFault xmlns:ns=\"urn:calc\"><code>"
					+ value(body, "b") + "</code></ns:calcFault></detail></soapenv:Fault>" + END);
			}
		};
		// The handler returns this element only for a calcFault name, which lets the runtime
		// decode the detail into its members.
		final Element detail = complex("calcFault", new Element[] { new Element(new QName("code"), Type.INT) });
		Operation op = Operation.newInstance(new QName(NS, "add"), addIn(), addOut(), new FaultDetailHandler() {
			public Element handleFault(QName name) {
				return name.equals(detail.name) ? detail : null;
			}
		});
		op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + responder.port() + "/calc");
		try {
			// b is 0, so the fault detail code is 0.
			op.invoke(new Object[] { new Integer(1), new Integer(0), null });
			fail("fault expected");
		} catch (JAXRPCException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("division by zero"));
			Throwable t = e;
			// Follows getLinkedCause for JAXRPCException and getCause otherwise, until a
			// FaultDetailException is found.
			while (t != null && !(t instanceof FaultDetailException))
				t = t instanceof JAXRPCException ? ((JAXRPCException) t).getLinkedCause() : t.getCause();
			assertNotNull("FaultDetailException in the chain", t);
			FaultDetailException fde = (FaultDetailException) t;
			assertSame("the fault's own linked cause", fde, e.getLinkedCause());
			assertEquals(detail.name, fde.getFaultDetailName());
			// The detail decodes to an Object[] with one item per member of calcFault.
			assertArrayEquals(new Object[] { new Integer(0) }, (Object[]) fde.getFaultDetail());
		}

		// The request line starts with "POST /none ", which the responder answers with 404.
		op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + responder.port() + "/none");
		try {
			op.invoke(new Object[] { new Integer(1), new Integer(2), null });
			fail("HTTP error expected");
		} catch (JAXRPCException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		// and leaves no connection behind: the next call of the same operation gets its own reply
		op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + responder.port() + "/calc");
		try {
			// The exact message equals the faultstring, which shows this reply belongs to this
			// call and not to the earlier 404.
			op.invoke(new Object[] { new Integer(1), new Integer(0), null });
			fail("fault expected");
		} catch (JAXRPCException e) {
			assertEquals("division by zero", e.getMessage());
		}
	}
}
