/*
 * Tests WSDLProxy.getProxy against an in-process HttpServer on a loopback port chosen at bind
 * time. On a GET, handle serves the WSDL; on a POST it records the request and builds a canned
 * reply from the operation named in SOAPAction. Each test calls Calc through the proxy, then
 * checks the decoded value and, through request(i), the XML of the i-th POST. JUnit makes a new
 * instance for each test, so requests starts empty each time.
 */
package com.ibm.pvcws.proxy.wsj2me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.rpc.holders.IntHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A proxy from WSDLProxy.getProxy calls a SOAP endpoint on loopback. The responder serves
 * proxy-calc.wsdl (its location pointing back at itself), records each request and answers by
 * SOAPAction.
 */
public class WSDLProxyTest {
    static final String NS = "http://wsj2me.proxy.pvcws.ibm.com";

    HttpServer server;
    String base;
    /**
     * Only POSTs are recorded, so index i is the i-th proxy call in a test, not counting the WSDL
     * fetch.
     */
    Vector requests = new Vector();   // "path|soapAction|body"

    @Before
    public void start() throws Exception {
        // Port 0 binds any free port; base reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        String reply;
        if ("GET".equals(ex.getRequestMethod())) {
            try (InputStream in = getClass().getResourceAsStream("/proxy-calc.wsdl")) {
                // The placeholder host and port are replaced with base, so the WSDL's location
                // points back at this server.
                reply = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("http://127.0.0.1:PORT", base);
            }
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replace(" xmlns=\"\"", "");
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            requests.add(ex.getRequestURI().getPath() + "|" + action + "|" + body);
            // SOAPAction arrives quoted, for example "urn:sub"; the text between the first ':' and
            // the closing quote gives sub.
            String op = action.substring(action.indexOf(':') + 1, action.length() - 1);
            // The returns are fixed by operation: sum 6, move (5,2.5), mirror two points, halve
            // 0.5 and a nil, any other 7.
            String ret = op.equals("move") ? "<x>5</x><y>2.5</y>" : op.equals("sum") ? "6"
                : op.equals("mirror") ? "<item><x>2</x><y>1</y></item><item><x>4</x><y>3</y></item>"
                : op.equals("halve") ? "<item>0.5</item><item xsi:nil=\"true\"/>" : "7";
            // For scale, the in/out part v follows the return part.
            String out = op.equals("scale") ? "<v>6</v>" : "";
            String result = op.equals("invert") ? "<invertReturn xsi:nil=\"true\"/>"
                : "<" + op + "Return>" + ret + "</" + op + "Return>";
            reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body><ns1:" + op + "Response xmlns:ns1=\"" + NS + "\">"
                + result + out + "</ns1:" + op + "Response></soapenv:Body></soapenv:Envelope>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The reply length is known up front, so it is sent with a fixed Content-Length.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    String request(int i) {
        return (String) requests.elementAt(i);
    }

    @Test(timeout = 20000)
    public void callsGoOutAsSoapAndReturnDecodedValues() {
        Calc calc = (Calc) WSDLProxy.getProxy(Calc.class, base + "/calc?wsdl", null, null);
        assertNotNull(calc);

        // parameterOrder "b a": the Java arguments are (b, a), the message parts (a, b)
        assertEquals(7, calc.sub(3, 10));
        // The server answers 7 whatever the inputs, so the assert tests decoding, and the request
        // check tests argument order.
        assertTrue(request(0), request(0).startsWith("/calc|\"urn:sub\"|"));
        assertTrue(request(0), request(0).contains(":sub xmlns:") && request(0).contains("<a>10</a><b>3</b>"));

        assertEquals(6, calc.sum(new int[] { 1, 2, 3 }));
        assertTrue(request(1), request(1).contains("<values><item>1</item><item>2</item><item>3</item></values>"));

        Point p = calc.move(new Point(1, 2), 4);
        assertEquals(5, p.getX());
        assertEquals(2.5, p.getY(), 0);
        // y is a double, so 2 is sent as 2.0.
        assertTrue(request(2), request(2).contains("<p><x>1</x><y>2.0</y></p><dx>4</dx>"));

        Point[] m = calc.mirror(new Point[] { new Point(1, 2), new Point(3, 4) });
        assertEquals(2, m.length);
        assertEquals(4, m[1].getX());
        assertEquals(3, m[1].getY(), 0);
        assertTrue(request(3), request(3).contains(
            "<pts><item><x>1</x><y>2.0</y></item><item><x>3</x><y>4.0</y></item></pts>"));

        calc.log(1, 2);   // one-way: no output message
        assertTrue(request(4), request(4).startsWith("/calc|\"urn:log\"|") && request(4).contains("<a>1</a><b>2</b>"));
    }

    @Test(timeout = 20000)
    public void holdersCarryInOutValuesAndNilValuesStayNull() {
        Calc calc = (Calc) WSDLProxy.getProxy(Calc.class, base + "/calc?wsdl", null, null);

        // v is in/out; the reply's parts are scaleReturn then v
        IntHolder v = new IntHolder(3);
        // The return value 7 comes from scaleReturn, and v.value is set from the reply's v part,
        // 6.
        assertEquals(7, calc.scale(v, 2));
        assertTrue(request(0), request(0).contains("<v>3</v><f>2</f>"));
        assertEquals(6, v.value);

        // A null element goes out as a nil item, and the nil item in the reply comes back as null.
        Double[] half = calc.halve(new Double[] { 1.0, null });
        assertTrue(request(1), request(1).contains("<values><item>1.0</item><item ")
            && request(1).contains("nil=\"true\""));
        assertArrayEquals(new Double[] { 0.5, null }, half);

        // A null argument is sent as a nil x, and the nil return decodes to null.
        assertEquals(null, calc.invert(null));
        assertTrue(request(2), request(2).contains("<x ") && request(2).contains("nil=\"true\""));
    }

    @Test(timeout = 20000)
    public void endpointPropertyOverridesTheWsdlLocation() {
        Hashtable props = new Hashtable();
        // The property sends calls to /other instead of the WSDL's location; an empty array still
        // gets the fixed reply 6.
        props.put("javax.xml.rpc.service.endpoint.address", base + "/other");
        Calc calc = (Calc) WSDLProxy.getProxy(Calc.class, base + "/calc?wsdl", props, null);
        assertEquals(6, calc.sum(new int[0]));
        assertTrue(request(0), request(0).startsWith("/other|"));
    }
}
