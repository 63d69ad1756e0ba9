/*
 * Gleans bundled WSDL resources and inspects the parsed model directly: the ports table keyed by
 * QName, each port's operations, and the types table mapping a type QName to its QPart array.
 * glean loads a classpath resource by URL, and op picks one operation by name. The cases cover RPC
 * parameter order and result placement, SOAP-encoded arrays, document-literal messages with
 * per-binding SOAP actions, one-way operations, and a port whose binding is missing, which must
 * stop the parse with a SAXException naming it.
 */
package com.ibm.pvcws.wsdlgleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.xml.sax.SAXException;

/** The WSDLHandler rules that the gleaner, the proxies and the server rest on. */
public class WSDLHandlerTest {
    static final String CALC = "http://wsj2me.proxy.pvcws.ibm.com";
    static final String DOC = "urn:doclit";
    static final String XSD = WSDLHandler.XSD_NS;

    WSDLGleaner glean(String resource) throws Exception {
        WSDLGleaner g = new WSDLGleaner();
        g.glean(getClass().getResource(resource).toString());
        return g;
    }

    /**
     * Linear search over the port's ops array; a missing operation fails with AssertionError, but
     * a missing port gives a NullPointerException at the field access.
     */
    static WSDLOperation op(WSDLGleaner g, String ns, String port, String name) {
        WSDLOperation[] ops = ((WSDLPort) g.ports.get(new QName(ns, port))).ops;
        for (int i = 0; i < ops.length; i++)
            if (ops[i].name.equals(name))
                return ops[i];
        throw new AssertionError("no operation " + name);
    }

    @Test
    public void parameterOrderSetsTheSignatureAndTheSingleExtraOutputIsTheResult() throws Exception {
        WSDLOperation sub = op(glean("/proxy-calc.wsdl"), CALC, "Calc", "sub");
        assertArrayEquals(new QName[] { new QName("b"), new QName("a") }, sub.signature);
        assertEquals(new QName("a"), sub.in[0].name);
        // Worked example: the message lists a then b, but the signature is b, a. So a sits at
        // message index 0 and signature index 1, and b at 1 and 0, which makes both position maps
        // {1, 0}.
        assertArrayEquals(new int[] { 1, 0 }, sub.inSigPos);
        assertArrayEquals(new int[] { 1, 0 }, sub.sigInPos);
        // The single out part, subReturn, is not in the signature, so it becomes the result at out
        // index 0, and its signature position is -1.
        assertEquals(new QName("subReturn"), sub.result);
        assertEquals(0, sub.resultPos);
        assertArrayEquals(new int[] { -1 }, sub.outSigPos);
        assertEquals(new QName(CALC, "subRequest"), sub.qRequest);
    }

    @Test
    public void soapEncodedArraysBecomeOneUnboundedItem() throws Exception {
        WSDLGleaner g = glean("/proxy-calc.wsdl");
        // wsdl:arrayType form and the restriction-of-soapenc:Array sequence form
        String[][] arrays = { { "ArrayOf_xsd_int", "int" }, { "ArrayOf_xsd_string", "string" } };
        for (int i = 0; i < arrays.length; i++) {
            QPart[] parts = (QPart[]) g.types.get(new QName(CALC, arrays[i][0]));
            assertEquals(1, parts.length);
            assertEquals(new QName(XSD, arrays[i][1]), parts[0].qType);
            assertEquals(new QName("item"), parts[0].name);
            // Both array forms reduce to one part named item that carries the BOGUS_ARRAY marker
            // as maxOccurs. By contrast, maxOccurs unbounded in the doclit test gives
            // Integer.MAX_VALUE.
            assertEquals(QPart.BOGUS_ARRAY, parts[0].maxOccurs);
            assertTrue(parts[0].isArray);
        }
        // A plain two-member structure checks that ordinary sequences are not taken for arrays.
        QPart[] point = (QPart[]) g.types.get(new QName(CALC, "Point"));
        assertEquals(2, point.length);
        assertFalse(point[0].isArray);
    }

    @Test
    public void documentLiteralMessagesTakeTheElementsPartsAndSoapActionsFollowTheirBinding()
        throws Exception {
        WSDLGleaner g = glean("/doclit.wsdl");
        WSDLOperation one = op(g, DOC, "Echo", "echo");
        WSDLOperation two = op(g, DOC, "Echo2", "echo");

        assertEquals(new QName(DOC, "echo"), one.qRequest);
        assertEquals(new QName(DOC, "echoResponse"), one.qResponse);
        assertEquals(2, one.in.length);
        assertEquals(new QName(DOC, "text"), one.in[0].name);   // elementFormDefault="qualified"
        assertTrue(one.in[0].isNillable);
        assertTrue(one.in[1].isArray && one.in[1].isOptional);
        assertEquals(Integer.MAX_VALUE, one.in[1].maxOccurs);      // maxOccurs="unbounded"
        assertEquals(new QName(DOC, "echoReturn"), one.result);

        // Both ports have an operation named echo yet get different actions and addresses, so each
        // value comes from that port's own binding rather than from the operation name alone.
        assertEquals("urn:echo:one", one.soapAction);
        assertEquals("urn:echo:two", two.soapAction);
        assertEquals("http://127.0.0.1:1/one", ((WSDLPort) g.ports.get(new QName(DOC, "Echo"))).location);
        assertEquals("http://127.0.0.1:1/two", ((WSDLPort) g.ports.get(new QName(DOC, "Echo2"))).location);
    }

    @Test
    public void typedElementsAttributesAndOneWayOperationsAreReadAndPortErrorsStopTheParse()
        throws Exception {
        // doclit.wsdl: a top-level element with type= before the element echo, whose type also
        // declares an xsd:attribute; the one-way operation ping
        WSDLGleaner g = glean("/doclit.wsdl");
        // Two parts, the same two inputs checked above, so the type's xsd:attribute adds no part.
        QPart[] echo = (QPart[]) g.types.get(new QName(DOC, "echo"));
        assertEquals(2, echo.length);
        WSDLOperation ping = op(g, DOC, "Echo", "ping");
        // A one-way operation gets an empty out array rather than null, and no result.
        assertEquals(0, ping.out.length);
        assertEquals(null, ping.result);
        assertEquals("urn:ping", ping.soapAction);

        // a port naming a binding that is not there
        String wsdl = new String(getClass().getResourceAsStream("/doclit.wsdl").readAllBytes(), "UTF-8")
            .replace("binding=\"tns:Echo2Binding\"", "binding=\"tns:NoBinding\"");
        try {
            // The edited text goes in as a stream, which uses the InputStream form of glean.
            new WSDLGleaner().glean(new ByteArrayInputStream(wsdl.getBytes("UTF-8")));
            fail("gleaned a port without its binding");
        } catch (SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoBinding"));
        }
    }
}
