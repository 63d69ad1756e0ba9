/*
 * Stand-in for the kSOAP 1 class org.ksoap.transport.HttpTransport, which no package registry
 * serves. Only the members the generated kSOAP stub calls: the constructor and call. The call is
 * made for real: a SOAP 1.1 request over HTTP, the reply parsed with the JDK's XML parser. Built
 * into ksoap.jar (and, as the same classes, ksoap.cod) in the plug-in folder, not into the stubs
 * jar.
 */
package org.ksoap.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts a SoapObject as a SOAP 1.1 request to an endpoint with a SOAPAction.
 */
public class HttpTransport {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final String url;
    private final String soapAction;

    public HttpTransport(String url, String soapAction) {
        this.url = url;
        this.soapAction = soapAction;
    }

    /**
     * Sends the request (a SoapObject: the body's element {namespace}name holding its properties,
     * each an unqualified element) and returns the first value inside the reply's response element:
     * its text for simple content, a SoapObject for a structure, null when it is nil or there is
     * none.
     * A SOAP fault or an HTTP error is an IOException.
     */
    public Object call(Object request) throws IOException {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>");
        SoapObject rpc = (SoapObject) request;
        String ns = (String) field(rpc, "namespace");
        boolean qualified = ns != null && ns.length() > 0;
        String tag = (qualified ? "ns:" : "") + field(rpc, "name");
        xml.append('<').append(tag).append(qualified ? " xmlns:ns=\"" + escape(ns) + "\">" : ">");
        writeProperties(rpc, xml);
        xml.append("</").append(tag).append("></soapenv:Body></soapenv:Envelope>");
        byte[] body = xml.toString().getBytes("UTF-8");

        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        http.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        http.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        int status = http.getResponseCode();
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        String message = http.getResponseMessage();
        http.disconnect();

        Element content = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(reply));
            Node bodyNode = doc.getElementsByTagNameNS(ENV, "Body").item(0);
            content = bodyNode == null ? null : firstElement(bodyNode);
        } catch (Exception e) {
            if (status == 200)
                throw new IOException("reply is no SOAP message: " + e);
        }
        if (content != null && ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            Element reason = childNamed(content, "faultstring");
            throw new IOException("SOAP fault: " + (reason == null ? "" : reason.getTextContent()));
        }
        if (status != 200)
            throw new IOException("HTTP " + status + " " + message);
        if (content == null)
            throw new IOException("reply has no SOAP body content");
        Element first = firstElement(content);
        return first == null ? null : value(first);
    }

    /** Each property as an unqualified element of its name. */
    private static void writeProperties(SoapObject object, StringBuffer xml) throws IOException {
        Vector names = (Vector) field(object, "names");
        Vector values = (Vector) field(object, "values");
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            Object value = values.elementAt(i);
            if (value instanceof Vector) {
                for (int k = 0; k < ((Vector) value).size(); k++)
                    writeValue(name, ((Vector) value).elementAt(k), xml);
            } else {
                writeValue(name, value, xml);
            }
        }
    }

    private static void writeValue(String name, Object value, StringBuffer xml) throws IOException {
        if (value == null) {
            xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof SoapObject)
            writeProperties((SoapObject) value, xml);
        else
            xml.append(escape(value.toString()));
        xml.append("</").append(name).append('>');
    }

    /** Text for simple content; a SoapObject of the element's name for a structure. */
    private static Object value(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil")))
            return null;
        Element child = firstElement(e);
        if (child == null)
            return e.getTextContent();
        SoapObject object = new SoapObject(e.getNamespaceURI() == null ? "" : e.getNamespaceURI(), e.getLocalName());
        for (; child != null; child = nextElement(child))
            object.addProperty(child.getLocalName(), value(child));
        return object;
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    private static Element childNamed(Element parent, String localName) {
        for (Element e = firstElement(parent); e != null; e = nextElement(e))
            if (localName.equals(e.getLocalName()))
                return e;
        return null;
    }

    /** SoapObject keeps its content private (its public members are only those called). */
    private static Object field(SoapObject object, String name) throws IOException {
        try {
            Field f = SoapObject.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e.toString());
        }
    }

    private static String escape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') buf.append("&lt;");
            else if (c == '>') buf.append("&gt;");
            else if (c == '&') buf.append("&amp;");
            else if (c == '"') buf.append("&quot;");
            else buf.append(c);
        }
        return buf.toString();
    }
}
