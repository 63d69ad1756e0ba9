/*
 * Generates stubs from Calc.wsdl once for six platform settings, compiles the output against the
 * J2ME APIs, and calls a local SOAP responder through compiled stubs. generate() writes each
 * PLATFORMS row's files to its own folder, out0 to out5, and appends the StubWriterFile system
 * property that the run leaves. The tests check those file sets, compile a row's folder at most
 * once through compile(int), and load the classes in a URLClassLoader. StubWizardPage.platform is
 * a static field the generator factories read, so it is set before every generation.
 */
package com.ibm.wstkme.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the generator the way the stub wizard does, on a WSDL with a simple, an array and a complex
 * type (with a double member), for each platform; compiles what it writes and calls a service
 * through a WCE stub, a threaded WME stub and a kSOAP stub. Two more WSDLs (Names, Color) show
 * other shapes of operations and names.
 */
public class WSDL2MEjavaTest {

    /**
     * A class rule, so the generated and compiled folders outlive a single test and compile(int)
     * can reuse them.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String JSR172 = "com.ibm.wstkme.generators.Jsr172GeneratorFactory";
    static final String KSOAP = "com.ibm.wstkme.generators.KSoapGeneratorFactory";

    /** platform bits, factory, files written, the stub StubWriterFile names */
    static final Object[][] PLATFORMS = {
        {1, JSR172, "Calc.java Calc_Stub.java Point.java", "Calc_"},
        {0x41, JSR172, "Calc.java CalcThreaded_Stub.java Calc_Listener.java Calc_Stub.java Point.java", "CalcThreaded_"},
        {0x11, JSR172, "Calc.java Calc_Midlet.java Calc_Stub.java Point.java", "Calc_"},
        {2, JSR172, "Calc.java Calc_Stub.java Point.java", "Calc_"},
        {4, JSR172, "Calc_Interface.java Calc_Stub.java Point.java", "Calc_"},
        {0x18, KSOAP, "Calc_Midlet.java Calc_Stub.java", "Calc_"},
    };

    /**
     * Path of the Calc.wsdl test resource, set by generate().
     */
    static String wsdl;

    @BeforeClass
    public static void generate() throws Exception {
        wsdl = new File(WSDL2MEjavaTest.class.getResource("/Calc.wsdl").toURI()).getPath();
        for (int i = 0; i < PLATFORMS.length; i++) {
            StubWizardPage.platform = ((Integer) PLATFORMS[i][0]).intValue();
            // Cleared so the value read afterwards was set by this run only.
            System.getProperties().remove("StubWriterFile");
            new WSDL2MEjava().doGenerate(new String[] {"-F", (String) PLATFORMS[i][1], "-p", "calc",
                "-o", out(i).getPath(), wsdl});
            // Each row grows a fifth element, the StubWriterFile value of its run, which the tests
            // read once generate() has run.
            PLATFORMS[i] = new Object[] {PLATFORMS[i][0], PLATFORMS[i][1], PLATFORMS[i][2], PLATFORMS[i][3],
                System.getProperty("StubWriterFile")};
        }
    }

    static File out(int i) {
        return new File(tmp.getRoot(), "out" + i);
    }

    @Test
    public void eachPlatformWritesItsFilesAndNamesTheStub() {
        for (int i = 0; i < PLATFORMS.length; i++) {
            // Sorted by the TreeSet to match the expected names, which are in alphabetical order.
            String[] files = new File(out(i), "calc").list();
            assertEquals("platform " + PLATFORMS[i][0], PLATFORMS[i][2],
                String.join(" ", new TreeSet<String>(Arrays.asList(files))));
            // For row 1 (0x41) this is <StubWriter>file=calc.CalcThreaded_Stub.java</StubWriter>;
            // every other row names Calc_Stub.java.
            assertEquals("<StubWriter>file=calc." + PLATFORMS[i][3] + "Stub.java</StubWriter>", PLATFORMS[i][4]);
        }
    }

    @Test
    public void failuresAreThrown() throws Exception {
        // The first arguments give no WSDL and the second a file that does not exist; both must
        // throw.
        StubWizardPage.platform = 2;
        String[][] bad = {
            {"-F", JSR172, "-o", tmp.getRoot().getPath()},
            {"-F", JSR172, "-o", tmp.getRoot().getPath(), new File(tmp.getRoot(), "none.wsdl").getPath()},
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new WSDL2MEjava().doGenerate(bad[i]);
                fail("no failure for " + Arrays.asList(bad[i]));
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void generatedCodeCompiles() throws Exception {
        // WME stubs, threaded stub, listener and MIDlet; the WCE and the SMF stubs; with the beans
        // (on WME the double member is a String); the kSOAP stub and MIDlet
        int[] compiled = {1, 2, 3, 4, 5};
        for (int k = 0; k < compiled.length; k++)
            compile(compiled[k]);
        // Row 1 is a WME platform, where the double member weight becomes a String.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(out(1), "calc/Point.java").toPath()), "UTF-8")
            .contains("public void setWeight(java.lang.String weight)"));
    }

    @Test
    public void callThroughWceStubReturnsComputedValue() throws Exception {
        // Row 3 is platform 2, WCE, where the bean keeps its double.
        File classes = compile(3);
        HttpServer server = responder();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()},
                getClass().getClassLoader())) {
            Class stubClass = loader.loadClass("calc.Calc_Stub");
            Class pointClass = loader.loadClass("calc.Point");
            Object stub = stubClass.getConstructor().newInstance();
            stubClass.getMethod("_setProperty", String.class, Object.class).invoke(stub,
                javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint(server));

            // The responder adds the parts, so 2 + 3 gives 5, and sum of 1, 2, 3 and 4 gives 10.
            assertEquals(5, stubClass.getMethod("add", int.class, int.class).invoke(stub, 2, 3));
            assertEquals(10, stubClass.getMethod("sum", int[].class).invoke(stub, new int[] {1, 2, 3, 4}));

            Object p = pointClass.getConstructor().newInstance();
            pointClass.getMethod("setX", int.class).invoke(p, 1);
            pointClass.getMethod("setY", int.class).invoke(p, 2);
            pointClass.getMethod("setLabel", String.class).invoke(p, "p");
            pointClass.getMethod("setWeight", double.class).invoke(p, 1.5);
            // move adds 10 to x, y and weight, so 1 becomes 11, 2 becomes 12 and 1.5 becomes 11.5;
            // the label comes back unchanged.
            Object moved = stubClass.getMethod("move", pointClass, int.class).invoke(stub, p, 10);
            assertEquals(11, pointClass.getMethod("getX").invoke(moved));
            assertEquals(12, pointClass.getMethod("getY").invoke(moved));
            assertEquals("p", pointClass.getMethod("getLabel").invoke(moved));
            assertEquals(11.5, pointClass.getMethod("getWeight").invoke(moved));

            // a second stub does not list the property names again
            stubClass.getConstructor().newInstance();
            // Read as a static field, so one Vector is shared by all instances of the stub class.
            assertEquals(4, ((java.util.Vector) stubClass.getField("propertyNames").get(null)).size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void callThroughKsoapStubReturnsComputedValue() throws Exception {
        // Row 5, the kSOAP stub, takes and returns plain objects: Integer arguments, and the
        // result as text.
        File classes = compile(5);
        HttpServer server = responder();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()},
                getClass().getClassLoader())) {
            Class stubClass = loader.loadClass("calc.Calc_Stub");
            Object stub = stubClass.getConstructor().newInstance();
            stubClass.getField("endpoint").set(stub, endpoint(server));

            assertEquals("5", stubClass.getMethod("add", Integer.class, Integer.class).invoke(stub, 2, 3));
            // The complex argument is a kSOAP SoapObject, with weight given as text.
            Object p = new org.ksoap.SoapObject("urn:calc", "Point").addProperty("x", 1).addProperty("y", 2)
                .addProperty("label", "p").addProperty("weight", "1.5");
            assertEquals("moveReturn{x=11; y=12; label=p; weight=11.5; }",
                stubClass.getMethod("move", Object.class, Integer.class).invoke(stub, p, 10).toString());

            // The responder has no context at /none, so the server answers 404.
            stubClass.getField("endpoint").set(stub, endpoint(server).replace("/calc", "/none"));
            try {
                stubClass.getMethod("add", Integer.class, Integer.class).invoke(stub, 2, 3);
                fail("no IOException for HTTP 404");
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Reflection wraps what the stub threw; its cause must be an IOException.
                assertTrue(e.getCause() instanceof java.io.IOException);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void otherWsdlShapesGenerateCodeThatCompiles() throws Exception {
        // Names.wsdl: operation, part and element names that are no Java names, doubles in two
        // operations and a one-way operation; for WME (threaded, with MIDlet), WCE, SMF and kSOAP
        // (with MIDlet)
        Object[][] platforms = {{0x51, JSR172}, {2, JSR172}, {4, JSR172}, {0x18, KSOAP}};
        String names = new File(getClass().getResource("/Names.wsdl").toURI()).getPath();
        for (int i = 0; i < platforms.length; i++) {
            StubWizardPage.platform = ((Integer) platforms[i][0]).intValue();
            File out = new File(tmp.getRoot(), "names" + i);
            new WSDL2MEjava().doGenerate(new String[] {"-F", (String) platforms[i][1], "-p", "names", "-o", out.getPath(), names});
            // Only 0x51 has the WME bit 1 set; the wme flag does not matter for kSOAP, whose
            // classpath is ksoap.jar alone.
            compile(new File(out, "names"), new File(tmp.getRoot(), "namesClasses" + i), (String) platforms[i][1],
                (StubWizardPage.platform & 1) == 1);
        }
        // Color.wsdl: a parameter of a simple type, which has no elements, in a WME MIDlet
        StubWizardPage.platform = 0x11;
        File out = new File(tmp.getRoot(), "color");
        new WSDL2MEjava().doGenerate(new String[] {"-F", JSR172, "-p", "color", "-o", out.getPath(),
            new File(getClass().getResource("/Color.wsdl").toURI()).getPath()});
        // Only generation is checked here: the MIDlet file must have been written.
        assertTrue(new File(out, "color/Paint_Midlet.java").isFile());
    }

    @Test
    public void threadedStubMadeWithoutOperationNameTakesPropertiesForItsCalls() throws Exception {
        // Row 1 is platform 0x41, the threaded WME stub with its listener.
        File classes = compile(1);
        HttpServer server = responder();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()},
                getClass().getClassLoader())) {
            Class stubClass = loader.loadClass("calc.CalcThreaded_Stub");
            Class listenerClass = loader.loadClass("calc.Calc_Listener");
            Object stub = stubClass.getConstructor().newInstance();
            stubClass.getMethod("_setProperty", String.class, Object.class).invoke(stub,
                javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint(server));
            assertEquals(endpoint(server), stubClass.getMethod("_getProperty", String.class).invoke(stub,
                javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY));

            java.util.concurrent.BlockingQueue<Object> results = new java.util.concurrent.LinkedBlockingQueue<Object>();
            // Whatever listener method the stub calls, its second argument goes into the queue;
            // for add that is the result.
            Object listener = java.lang.reflect.Proxy.newProxyInstance(loader, new Class[] {listenerClass},
                (proxy, method, args) -> results.add(args[1]));
            stubClass.getMethod("add", int.class, int.class, listenerClass).invoke(stub, 2, 3, listener);
            // The result arrives through the listener, so this waits up to 20 seconds; a timeout
            // gives null and fails the assertion.
            assertEquals(5, results.poll(20, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    /** A loopback SOAP responder at /calc answering with answer(); other paths get HTTP 404. */
    static HttpServer responder() throws Exception {
        // Port 0 lets the system choose a free port, which endpoint() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A request that cannot be parsed or answered still gets status 200, with an empty body.
        server.createContext("/calc", exchange -> {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = answer(in).getBytes("UTF-8");
            } catch (Exception e) {
                reply = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        return server;
    }

    static String endpoint(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/calc";
    }

    /**
     * Compiles the code generated for PLATFORMS[i] against the JSR-172 API and its runtime (or the
     * kSOAP stand-in), and MIDP.
     */
    static File compile(int i) throws Exception {
        // A row's classes folder is reused when it already exists, so each row is compiled once
        // for all tests.
        File classes = new File(tmp.getRoot(), "classes" + i);
        if (classes.isDirectory())
            return classes;
        // Rows 0 to 2 are the WME platforms (1, 0x41 and 0x11); rows 3 to 5 compile against WCE or
        // kSOAP.
        compile(new File(out(i), "calc"), classes, (String) PLATFORMS[i][1], i < 3);
        return classes;
    }

    /** Compiles the sources in a folder for the factory's API, on WME or on WCE. */
    static void compile(File folder, File classes, String factory, boolean wme) throws Exception {
        classes.mkdirs();
        // factory is compared by reference, so callers pass the KSOAP constant itself. The
        // classpath is the kSOAP jar, or the JSR-172 classpath plus wme.jar or wce.jar, with MIDP
        // added in both cases.
        String api = factory == KSOAP ? System.getProperty("ksoap.jar") : System.getProperty("jsr172.classpath")
            + File.pathSeparator + System.getProperty(wme ? "wme.jar" : "wce.jar");
        // -proc:none turns off annotation processing; -nowarn and -XDsuppressNotes keep javac's
        // output down.
        List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-XDsuppressNotes", "-proc:none", "-d", classes.getPath(),
            "-cp", api + File.pathSeparator + System.getProperty("midp.classpath")));
        File[] sources = folder.listFiles();
        for (int k = 0; k < sources.length; k++)
            args.add(sources[k].getPath());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // javac returns 0 on success; the failure message lists the arguments.
        assertEquals("javac " + args, 0, javac.run(null, null, null, args.toArray(new String[0])));
    }

    /** The service: add, sum and move computed from the request. */
    static String answer(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace aware, so the SOAP Body is found by its namespace URI whatever prefix the stub
        // used.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(in);
        // The first element inside Body is the operation, and its local name selects what to
        // compute.
        Node op = firstElement(doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
        String name = op.getLocalName();
        String result;
        if (name.equals("add")) {
            result = "" + (value(op, "a", 0) + value(op, "b", 0));
        } else if (name.equals("sum")) {
            int sum = 0;
            // Adds up every values element in the request, e.g. 1, 2, 3 and 4 give 10.
            for (int k = 0; k < ((org.w3c.dom.Element) op).getElementsByTagName("values").getLength(); k++)
                sum += value(op, "values", k);
            result = "" + sum;
        } else {
            Node p = ((org.w3c.dom.Element) op).getElementsByTagName("p").item(0);
            int d = value(op, "d", 0);
            result = "<x>" + (value(p, "x", 0) + d) + "</x><y>" + (value(p, "y", 0) + d) + "</y><label>"
                + ((org.w3c.dom.Element) p).getElementsByTagName("label").item(0).getTextContent() + "</label><weight>"
                + (Double.parseDouble(((org.w3c.dom.Element) p).getElementsByTagName("weight").item(0).getTextContent()) + d)
                + "</weight>";
        }
        // The result goes in <nameReturn> inside <c:nameResponse> in urn:calc, e.g. <c:addResponse
        // ...><addReturn>5</addReturn></c:addResponse>.
        return "<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body><c:" + name
            + "Response xmlns:c='urn:calc'><" + name + "Return>" + result + "</" + name + "Return></c:" + name
            + "Response></e:Body></e:Envelope>";
    }

    /**
     * Skips whitespace and other non-element children; parent must have an element child.
     */
    static Node firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return n;
    }

    /**
     * Takes the index-th element of that name anywhere below parent, not only among its children,
     * and parses its trimmed text as an int.
     */
    static int value(Node parent, String name, int index) {
        NodeList list = ((org.w3c.dom.Element) parent).getElementsByTagName(name);
        return Integer.parseInt(list.item(index).getTextContent().trim());
    }
}
