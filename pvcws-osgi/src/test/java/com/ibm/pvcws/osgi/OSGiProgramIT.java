/*
 * Integration tests that start a fresh embedded framework before each test and stop it after. The
 * tests drive that framework from outside in two ways: over HTTP, with plain GETs for the WSDL and
 * hand-built SOAP POSTs, and through the proxy service, reached by reflection. startFelix picks a
 * free port and passes it in as com.ibm.pvcws.osgi.port, so the URLs built from base reach the
 * server the framework opens. stopFelix stops the framework and then deletes its storage
 * directory. The helpers call, get, post and bundleAt keep the tests free of compile-time links to
 * bundle classes.
 */
package com.ibm.pvcws.osgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The OSGi program in an embedded Felix: the packaged pvcws-osgi bundle (system property
 * pvcws.bundle) and the example bundle (example.bundle). Objects from inside the framework are
 * reached by reflection, since their classes come from the bundles' class loaders.
 */
public class OSGiProgramIT {

	/**
	 * Set again by startFelix before each test: the framework, its storage directory, the system
	 * bundle's context, the example bundle, and the port with the example service's URL by pid.
	 */
	Framework felix;
	File cache;
	BundleContext bc;
	Bundle example;
	int port;
	String base;

	@Before
	public void startFelix() throws Exception {
		// Port 0 lets the OS pick any free port; closing the socket releases that number so the
		// framework can bind it.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		// The other tests derive the unknown-pid and sid URLs from this one by replacing text in
		// it.
		base = "http://127.0.0.1:" + port + "/ws/pid/example.calc";

		// A new temporary storage directory, cleaned on first init, keeps bundles installed by one
		// test from showing up in the next.
		cache = Files.createTempDirectory("felix").toFile();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, cache.getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("com.ibm.pvcws.osgi.port", String.valueOf(port));
		felix = new FrameworkFactory().newFramework(config);
		felix.start();
		bc = felix.getBundleContext();
		// The system properties name the jar files; if one is unset, new File(null) throws
		// NullPointerException before anything is installed.
		Bundle ws = bc.installBundle(new File(System.getProperty("pvcws.bundle")).toURI().toString());
		example = bc.installBundle(new File(System.getProperty("example.bundle")).toURI().toString());
		ws.start();
		example.start();
	}

	@After
	public void stopFelix() throws Exception {
		// Waiting for the stop lets the bundles release their files before the storage directory
		// is deleted; waitForStop gives up after 10000 ms.
		felix.stop();
		felix.waitForStop(10000);
		delete(cache);
	}

	/** The WSDL with its location fixed, and a SOAP call answered by the service. */
	@Test(timeout = 30000)
	public void servesServiceByPid() throws Exception {
		String wsdl = get(base + "?wsdl");
		String host = InetAddress.getLocalHost().getHostAddress();
		assertTrue(wsdl, wsdl.contains("location=\"http://" + host + ":" + port + "/ws/pid/example.calc\""));
		assertTrue(wsdl.contains("<wsdl:portType name=\"Calc\">"));

		// add with a=2, b=3 must come back as 5; move shifts point (1,2) by (10,20) to (11,22).
		String reply = post(base, "add", "<a>2</a><b>3</b>");
		assertTrue(reply, reply.contains("<result>5</result>"));
		reply = post(base, "move", "<p><x>1</x><y>2</y></p><dx>10</dx><dy>20</dy>");
		assertTrue(reply, reply.contains("<x>11</x><y>22</y>"));
	}

	/** A request that cannot be carried out is answered with a SOAP fault (HTTP status 500). */
	@Test(timeout = 30000)
	public void failingRequestsGetSoapFaults() throws Exception {
		// Each row holds the URL, the operation, the argument XML and a text the faultstring must
		// contain.
		String[][] requests = {
			{ base, "divide", "<a>2</a><b>3</b>", "No operation" },            // no such operation
			{ base.replace("example.calc", "nope"), "add", "<a>2</a><b>3</b>", "No operation" },
			{ base, "add", "<a>two</a><b>3</b>", "NumberFormatException" },    // arguments do not decode
			{ base, "range", "<n>2147483647</n>", "OutOfMemoryError" } };      // the service throws
		for (int i = 0; i < requests.length; i++) {
			String reply = post(requests[i][0], requests[i][1], requests[i][2]);
			// All four cases, including the decode failure, must carry the Server fault code.
			assertTrue(reply, reply.contains(":Fault>") && reply.contains("<faultcode>soapenv:Server</faultcode>"));
			assertTrue(reply, reply.contains("<faultstring>") && reply.contains(requests[i][3]));
		}
		// A normal call after the faults shows the server still answers.
		assertTrue(post(base, "add", "<a>2</a><b>3</b>").contains("<result>5</result>"));
	}

	/** The paths: by service.id too, unknown pids, and nothing served once the service is gone. */
	@Test(timeout = 30000)
	public void routesByIdAndForgetsUnregisteredServices() throws Exception {
		// The first service the example registered is taken; its service.id addresses the same
		// operations under /ws/sid/.
		ServiceReference ref = example.getRegisteredServices()[0];
		String bySid = "http://127.0.0.1:" + port + "/ws/sid/" + ref.getProperty(Constants.SERVICE_ID);
		assertTrue(get(bySid + "?wsdl").contains("/ws/sid/"));
		assertTrue(post(bySid, "greet", "<name>Bob</name>").contains(">Hello, Bob!</result>"));

		// get reads only the normal stream, which HttpURLConnection refuses with an exception on a
		// 4xx or 5xx status, so this page must come with a success status.
		assertTrue(get(base.replace("example.calc", "nope") + "?wsdl").contains("There is no such service"));

		get(base + "?wsdl");
		example.stop();
		assertTrue(get(base + "?wsdl").contains("There is no such service"));
	}

	/**
	 * Register on the served WSDL makes a started "ws:" bundle that imports the example's
	 * interface package and registers a proxy whose calls reach the example service.
	 */
	@Test(timeout = 60000)
	public void registerListUnregister() throws Exception {
		Object svc = proxyService();
		String url = base + "?wsdl";
		// An empty property table leaves genclass off, so the proxy bundle imports the example's
		// interface package rather than carrying its own classes.
		assertEquals(Boolean.TRUE, call(svc, "register", url, new Hashtable()));
		Bundle proxyBundle = bundleAt("ws:" + url);
		assertEquals(Bundle.ACTIVE, proxyBundle.getState());

		Class calc = example.loadClass("org.example.calc.Calc");
		Class point = example.loadClass("org.example.calc.Point");
		// the example's own Calc service has the pid; the order of the references is not fixed
		ServiceReference ref = bc.getAllServiceReferences(calc.getName(), "(!(service.pid=example.calc))")[0];
		assertEquals(proxyBundle, ref.getBundle());
		Object proxy = bc.getService(ref);
		assertTrue(calc.isInstance(proxy));
		assertEquals(5, calc.getMethod("add", int.class, int.class).invoke(proxy, 2, 3));
		assertArrayEquals(new int[] {1, 2, 3}, (int[]) calc.getMethod("range", int.class).invoke(proxy, 3));
		// Point (1,2) moved by (10,20) gives y = 22, which is checked through the bean decoded
		// from the reply.
		Object moved = calc.getMethod("move", point, int.class, int.class)
			.invoke(proxy, point.getConstructor(int.class, int.class).newInstance(1, 2), 10, 20);
		assertEquals(22, point.getMethod("getY").invoke(moved));

		assertArrayEquals(new String[] {url}, (String[]) call(svc, "list"));
		// Unregistering by URL uninstalls the proxy bundle and empties list.
		call(svc, "unregister", url);
		assertEquals(Bundle.UNINSTALLED, proxyBundle.getState());
		assertEquals(0, ((String[]) call(svc, "list")).length);
	}

	/**
	 * With genclass the proxy bundle carries its own interface and bean classes; registering the
	 * same URL again updates that bundle; unregisterAll removes every proxy.
	 */
	@Test(timeout = 60000)
	public void genclassUpdateAndUnregisterAll() throws Exception {
		Object svc = proxyService();
		String url = base + "?wsdl";
		Hashtable props = new Hashtable();
		props.put("genclass", "true");
		assertEquals(Boolean.TRUE, call(svc, "register", url, props));
		// Registering the same URL a second time still returns TRUE, and list keeps a single
		// entry.
		assertEquals(Boolean.TRUE, call(svc, "register", url, props));
		assertEquals(1, ((String[]) call(svc, "list")).length);
		Bundle proxyBundle = bundleAt("ws:" + url);

		Class calc = proxyBundle.loadClass("org.example.calc.Calc");
		Class point = proxyBundle.loadClass("org.example.calc.Point");
		// The class loaded through the proxy bundle must differ from the example's, which shows
		// the bundle carries its own generated classes.
		assertNotSame(example.loadClass("org.example.calc.Calc"), calc);
		Object proxy = bc.getService(proxyBundle.getRegisteredServices()[0]);
		assertEquals("Hello, Ann!", calc.getMethod("greet", String.class).invoke(proxy, "Ann"));
		// Only x is set, so y stays 0, and moving by (10,20) gives (11,20).
		Object p = point.getConstructor().newInstance();
		point.getMethod("setX", int.class).invoke(p, 1);
		Object moved = calc.getMethod("move", point, int.class, int.class).invoke(proxy, p, 10, 20);
		assertEquals(11, point.getMethod("getX").invoke(moved));
		assertEquals(20, point.getMethod("getY").invoke(moved));

		call(svc, "unregisterAll");
		assertEquals(Bundle.UNINSTALLED, proxyBundle.getState());
		// The check also holds when no bundle is left at the location, because equals(null) is
		// false.
		assertFalse(proxyBundle.equals(bundleAtOrNull("ws:" + url)));
	}

	/** All references: the test's class path also holds these classes, unwired to the bundles'. */
	Object proxyService() throws Exception {
		return bc.getService(bc.getAllServiceReferences("com.ibm.pvcws.osgi.proxy.WSProxyService", null)[0]);
	}

	/**
	 * Linear scan of the installed bundles by location string; returns the first match, or null.
	 */
	Bundle bundleAtOrNull(String location) {
		Bundle[] all = bc.getBundles();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getLocation().equals(location)) {
				return all[i];
			}
		}
		return null;
	}

	Bundle bundleAt(String location) {
		Bundle b = bundleAtOrNull(location);
		assertTrue("no bundle at " + location, b != null);
		return b;
	}

	/**
	 * Takes the first public method with the name and the argument count, so overloads of equal
	 * count cannot be told apart; with no args it matches only zero-parameter methods.
	 */
	static Object call(Object o, String name, Object... args) throws Exception {
		Method[] methods = o.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				return methods[i].invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static String get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	/**
	 * Wraps args in an element named after the operation, in the example's namespace, inside a
	 * SOAP 1.1 envelope, and sends an empty SOAPAction.
	 */
	static String post(String url, String op, String args) throws Exception {
		String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
			+ "<ns:" + op + " xmlns:ns=\"http://calc.example.org/\">" + args + "</ns:" + op + ">"
			+ "</soapenv:Body></soapenv:Envelope>";
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"\"");
		OutputStream out = c.getOutputStream();
		out.write(soap.getBytes("UTF-8"));
		out.close();
		// A fault comes with status 500, whose body is only on the error stream; getInputStream
		// would throw instead.
		return read(c.getResponseCode() == 500 ? c.getErrorStream() : c.getInputStream());
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; listFiles returns
	 * null for a plain file, which ends the recursion.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
		}
		f.delete();
	}
}
