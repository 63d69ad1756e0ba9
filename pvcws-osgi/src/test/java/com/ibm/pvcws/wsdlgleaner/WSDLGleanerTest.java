/*
 * Runs the gleaner's command line on the bundled calculator WSDL and checks the text it prints.
 * Standard output is swapped for an in-memory UTF-8 stream around the main call and restored in a
 * finally block, so the whole dump can be searched as one string for the port header, two
 * operation signatures with their message parts, and the Types section.
 */
package com.ibm.pvcws.wsdlgleaner;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The WSDLGleaner command line dumps ports, operations, parts and types of a WSDL URL. */
public class WSDLGleanerTest {

    @Test(timeout = 20000)
    public void mainDumpsPortsOperationsPartsAndTypes() throws Exception {
        String url = getClass().getResource("/proxy-calc.wsdl").toString();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            WSDLGleaner.main(new String[] { url });
        } finally {
            // Restoring in finally keeps later tests printing to the real console even when main
            // throws.
            System.setOut(out);
        }
        String dump = buf.toString("UTF-8");
        String ns = "{http://wsj2me.proxy.pvcws.ibm.com}";
        String xsd = "{http://www.w3.org/2001/XMLSchema}";
        // Each assertion passes the dump as its message, so a failure prints the whole output.
        assertTrue(dump, dump.startsWith("class " + ns + "Calc {\n  @http://127.0.0.1:PORT/calc\n"));
        // The signature lists b before a, the parameter order that WSDLHandlerTest checks in the
        // parsed model.
        assertTrue(dump, dump.contains("   subReturn " + ns + "sub(b, a)\n"
            + "    In message parts: " + xsd + "int " + xsd + "int \n"
            + "    Out message parts: " + xsd + "int \n"));
        assertTrue(dump, dump.contains("   moveReturn " + ns + "move(p, dx)\n"
            + "    In message parts: " + ns + "Point " + xsd + "int \n"));
        assertTrue(dump, dump.contains("\nTypes:\n"));
        assertTrue(dump, dump.contains(ns + "Point:\n    x: " + xsd + "int\n    y: " + xsd + "double\n"));
        assertTrue(dump, dump.contains(ns + "ArrayOf_xsd_int:\n    item: " + xsd + "int[]\n"));
    }
}
