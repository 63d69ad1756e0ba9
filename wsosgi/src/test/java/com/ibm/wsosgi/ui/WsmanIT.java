/*
 * Drives the /wsman web pages end to end. Each test starts an embedded Felix with its own storage
 * and free ports, installs the servlet, HTTP service, pvcws, example and UI bundles from jar paths
 * given as system properties, and requests pages over HTTP. The first test consumes the example
 * Calc WSDL, lists and runs the resulting proxy, restarts the UI bundle under a new base URL and
 * removes the proxy. The second checks that a WSDL location is escaped on the list page.
 */
package com.ibm.wsosgi.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The /wsman pages, through the real servlet on the Felix HTTP service, with the pvcws-osgi
 * bundle and the example Calc bundle in an embedded Felix.
 */
public class WsmanIT
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Framework felix;
    private Bundle ui;
    private File storage;
    private String base;
    private String wsdl;

    /**
     * Binds port 0 so the system picks an unused port, then closes it so Felix can bind it.
     */
    private static int freePort() throws Exception
    {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Before
    public void startFelix() throws Exception
    {
        // One port is for the HTTP service that serves the pages, the other for the pvcws endpoint
        // the Calc WSDL is fetched from.
        int httpPort = freePort();
        int wsPort = freePort();
        base = "http://127.0.0.1:" + httpPort + "/wsman";
        wsdl = "http://127.0.0.1:" + wsPort + "/ws/pid/example.calc?wsdl";
        Map<String, String> config = new HashMap<String, String>();
        // A fresh storage folder per test starts Felix with no cached bundles; the UI bundle's
        // data area is found in it later.
        storage = tmp.newFolder("felix");
        config.put("org.osgi.framework.storage", storage.getPath());
        config.put("org.osgi.service.http.port", "" + httpPort);
        config.put("org.apache.felix.http.host", "127.0.0.1");
        config.put("com.ibm.pvcws.osgi.port", "" + wsPort);
        felix = new FrameworkFactory().newFramework(config);
        felix.start();
        BundleContext bc = felix.getBundleContext();
        String[] jars = {"servlet.bundle", "http.bundle", "pvcws.bundle", "example.bundle", "wsosgi.bundle"};
        Bundle[] bundles = new Bundle[jars.length];
        // All bundles are installed before any is started, so each can resolve against the others
        // whatever their order.
        for (int i = 0; i < jars.length; i++)
            bundles[i] = bc.installBundle(new File(System.getProperty(jars[i])).toURI().toString());
        for (int i = 0; i < jars.length; i++)
            bundles[i].start();
        // The UI bundle is the last jar in the list.
        ui = bundles[jars.length - 1];
    }

    @After
    public void stopFelix() throws Exception
    {
        // felix stays null if the framework could not be created.
        if (felix != null)
        {
            felix.stop();
            felix.waitForStop(20000);
        }
    }

    /**
     * Sends a GET, or a form POST when form is given. For an error status the body comes from the
     * error stream, so a 404 page can still be checked, and it is decoded as ISO-8859-1, one char
     * per byte.
     */
    private static String http(String url, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        if (form != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            page.write(buf, 0, n);
        in.close();
        return page.toString("ISO-8859-1");
    }

    private static String enc(String s) throws Exception
    {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test(timeout = 120000)
    public void consumeListTestUnregister() throws Exception
    {
        assertTrue(http(base + "/consume", null).contains("name=\"quickwsdl\""));
        // An unknown page gives an Invalid Request page.
        assertTrue(http(base + "/nowhere", null).contains("Invalid Request"));

        String page = http(base + "/consume", "wsdl=" + enc(wsdl) + "&quickwsdl=None&genclass=No");
        assertTrue(page, page.contains("/wsman/list"));
        assertFalse(page, page.contains("Error"));

        page = http(base + "/list", null);
        // The proxy bundle's location is "ws:" followed by the WSDL URL, the prefix the test page
        // looks for.
        assertTrue(page, page.contains("ws:" + wsdl));
        assertTrue(page, page.contains("<b>org.example.calc.Calc</b>"));

        String test = base + "/test?__test=org.example.calc.Calc";
        page = http(test, null);
        // No test service is registered for Calc, so the dynamic test lists its operations, add
        // among them, with links to the input step.
        assertTrue(page, page.contains("Dynamic Mode") && page.contains("__testName=add&amp;__step=input"));

        // The run step calls add with 40 and 2 through the proxy, giving 42.
        page = http(base + "/test", "__test=org.example.calc.Calc&__step=run&__testName=add&add.arg0.a=40&add.arg1.b=2");
        assertTrue(page, page.contains("Success") && page.contains("</b> 42<br>"));

        // The arguments are remembered, across a stop (wsman.state) and start of the UI bundle too;
        // wsman.properties, beside it in the bundle's data area, moves the pages to its baseURL.
        ui.stop();
        // Felix keeps each bundle's data area under bundle<id>/data in the storage folder;
        // wsman.state must exist there once the UI bundle has stopped.
        File data = new File(storage, "bundle" + ui.getBundleId() + "/data");
        assertTrue(new File(data, "wsman.state").isFile());
        FileOutputStream props = new FileOutputStream(new File(data, "wsman.properties"));
        props.write("baseURL=/manager\n".getBytes("ISO-8859-1"));
        props.close();
        ui.start();
        // The old base no longer serves pages.
        assertTrue(http(base + "/index", null).contains("404"));
        base = base.replace("/wsman", "/manager");
        page = http(base + "/test?__test=org.example.calc.Calc&__step=input&__testName=add", null);
        // The input form is filled with the remembered 40.
        assertTrue(page, page.contains("name=\"add.arg0.a\" value=\"40\""));
        page = http(base + "/consume", null);
        // The consumed WSDL is offered again on the consume page.
        assertTrue(page, page.contains("<option>" + wsdl + "</option>"));

        page = http(base + "/list?remove=" + wsdl, null);
        assertTrue(page, page.contains("No Proxy Web Services Registered"));
    }

    @Test(timeout = 120000)
    public void listEscapesLocation() throws Exception
    {
        // A location with & and a tag in it, which the list page must show as text.
        String marked = wsdl + "&x=<i>";
        String page = http(base + "/consume", "wsdl=" + enc(marked) + "&genclass=No");
        assertTrue(page, page.contains("/wsman/list"));

        page = http(base + "/list", null);
        assertTrue(page, page.contains("<li>ws:" + wsdl + "&amp;x=&lt;i&gt;"));
        assertFalse(page, page.contains("x=<i>"));
    }
}
