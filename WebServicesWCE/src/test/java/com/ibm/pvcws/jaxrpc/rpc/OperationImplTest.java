/*
 * Drives OperationImpl over HTTP against a loopback server that start creates before each test and
 * stop shuts down after it. The server's handler records each request into requests and answers
 * with the status, reply and setCookie the test set before invoking. operation builds an operation
 * whose input is add (a, b, s, repeated n) and whose output is addResponse. The fault mapper gives
 * every fault detail name one int element, code. The tests check argument encoding, reply
 * decoding, handler calls, Basic auth, session cookies, SOAP faults, error statuses, a reply
 * without Content-Length, and primitive text.
 */
package com.ibm.pvcws.jaxrpc.rpc;

import static org.junit.Assert.*;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.MessageHandler;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailException;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SOAP calls through OperationImpl to a loopback HTTP responder. */
public class OperationImplTest {

  static final String NS = "urn:calc";
  static final String ENV = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n <soap:Body>\n";
  static final String END = "\n </soap:Body>\n</soap:Envelope>";

  HttpServer server;
  /**
   * Holds one five-string array per request, in the order of the comment; the tests read it as
   * seen[0] SOAPAction through seen[4] request target.
   */
  Vector requests = new Vector();   // {SOAPAction, Authorization, Cookie, body, target} per request
  /**
   * status, reply and setCookie are read by the handler at request time, so a test must set them
   * before each invoke; a null setCookie sends no Set-Cookie header.
   */
  int status;
  String reply;
  String setCookie;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port, which operation and the tests read back through
    // server.getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/calc", x -> {
      requests.addElement(new String[] { x.getRequestHeaders().getFirst("SOAPAction"),
        x.getRequestHeaders().getFirst("Authorization"), x.getRequestHeaders().getFirst("Cookie"),
        new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), x.getRequestURI().toString() });
      // The body length sent is the UTF-8 byte count, not the character count, so non-ASCII
      // replies would still be framed exactly.
      byte[] b = reply.getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      if (setCookie != null) x.getResponseHeaders().set("Set-Cookie", setCookie);
      x.sendResponseHeaders(status, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Wraps the given child elements in a new ComplexType and names the result, for both the
   * operation's messages and nested structures such as point.
   */
  static Element complex(QName name, Element[] elements) {
    ComplexType t = new ComplexType();
    t.elements = elements;
    return new Element(name, t);
  }

  Operation operation(String path) {
    Element in = complex(new QName(NS, "add"), new Element[] {
      new Element(new QName("a"), Type.INT), new Element(new QName("b"), Type.INT),
      new Element(new QName("s"), Type.STRING),
      new Element(new QName("n"), Type.INT, 0, Element.UNBOUNDED, false) });
    Element out = complex(new QName(NS, "addResponse"), new Element[] {
      new Element(new QName("result"), Type.INT), new Element(new QName("text"), Type.STRING),
      new Element(new QName("item"), Type.INT, 0, Element.UNBOUNDED, false),
      complex(new QName("point"), new Element[] {
        new Element(new QName("x"), Type.LONG), new Element(new QName("y"), Type.BOOLEAN) }),
      new Element(new QName("note"), Type.STRING, 0, Element.UNBOUNDED, true) });
    // The fourth argument maps a fault detail name to its type;
    // soapFaultBecomesJAXRPCExceptionWithDetail relies on its single int element code to read 17.
    Operation op = new OperationImpl(new QName(NS, "add"), in, out,
      name -> complex(name, new Element[] { new Element(new QName("code"), Type.INT) }));
    op.setProperty("javax.xml.rpc.service.endpoint.address",
      "http://127.0.0.1:" + server.getAddress().getPort() + path);
    return op;
  }

  /**
   * Records the handler calls in order: configure appends the config text, then request and
   * response append the QName of the first Body child. log is static, so the exact string asserted
   * below holds only while no other call appends to it.
   */
  public static class Recorder implements MessageHandler {
    static StringBuffer log = new StringBuffer();
    public void configure(String config) { log.append(config); }
    public void request(Message m) { log.append(" request " + m.getEnvelope().getBody().getChild(0).getQName()); }
    public void response(Message m) { log.append(" response " + m.getEnvelope().getBody().getChild(0).getQName()); }
  }

  @Test
  public void callEncodesArgumentsAndDecodesReply() throws Exception {
    Operation op = operation("/calc?client=x");
    op.setProperty(Operation.SOAPACTION_URI_PROPERTY, "urn:calc#add");
    op.setProperty("javax.xml.rpc.security.auth.username", "user");
    op.setProperty("javax.xml.rpc.security.auth.password", "pa:ss");
    // Session maintenance makes the Set-Cookie of the first reply come back as a Cookie header on
    // the second call.
    op.setProperty("javax.xml.rpc.session.maintain", "true");
    op.setProperty("com.ibm.pvcws.jaxrpc.msg.handler", Recorder.class.getName());
    op.setProperty("com.ibm.pvcws.jaxrpc.msg.config", "cfg");
    status = 200;
    setCookie = "SID=42; Path=/";
    reply = ENV + "  <ns:addResponse xmlns:ns=\"urn:calc\">\n   <result>5</result><text>a &amp; b</text>"
      + "<item>1</item><item>2</item><point><x>9000000000</x><y>true</y></point>"
      + "<note xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"/><note>n</note>\n  </ns:addResponse>" + END;
    // The arguments follow the input elements a, b, s, n; the int array fills the unbounded n, so
    // it is sent as two n elements.
    Object[] args = { Integer.valueOf(2), Integer.valueOf(3), "x<&>y", new int[] { 7, 8 } };

    Object[] r = (Object[])op.invoke(args);

    assertEquals(Integer.valueOf(5), r[0]);
    assertEquals("a & b", r[1]);
    assertArrayEquals(new int[] { 1, 2 }, (int[])r[2]);
    assertEquals(Arrays.asList(Long.valueOf(9000000000L), Boolean.TRUE), Arrays.asList((Object[])r[3]));
    // a nil first item of a nillable array is a null item, not a null array
    assertArrayEquals(new String[] { null, "n" }, (String[])r[4]);
    assertEquals("cfg request {urn:calc}add response {urn:calc}addResponse", Recorder.log.toString());

    String[] seen = (String[])requests.elementAt(0);
    assertEquals("\"urn:calc#add\"", seen[0]);
    // The header is Base64 of "user:pa:ss": the username and the password joined by a colon, with
    // the password's own colon kept.
    assertEquals("Basic dXNlcjpwYTpzcw==", seen[1]);
    // No cookie was kept before the first reply arrived, so the first request carries none.
    assertNull(seen[2]);
    assertEquals("/calc?client=x", seen[4]);
    // the server reads the request body back into the arguments
    Elem add = MessageContentHandler.parse(seen[3].getBytes(StandardCharsets.UTF_8), "UTF-8")
      .getEnvelope().getBody().getChild(new QName(NS, "add"));
    // Six slots for five expected children: the last must stay null, proving nothing extra was
    // encoded.
    String[] values = new String[6];
    for (int i = 0; i < add.getNbrChildren(); i++)
      values[i] = add.getChild(i).getQName().getLocalPart() + "=" + ((Text)add.getChild(i).getChild(0)).getValue();
    assertEquals(Arrays.asList("a=2", "b=3", "s=x<&>y", "n=7", "n=8", null), Arrays.asList(values));

    // the session cookie goes back to the same server on the next call
    setCookie = null;
    op.invoke(args);
    assertEquals("SID=42", ((String[])requests.elementAt(1))[2]);
  }

  @Test
  public void soapFaultBecomesJAXRPCExceptionWithDetail() {
    status = 500;
    reply = ENV + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>division by zero</faultstring>"
      + "<detail><e:calcFault xmlns:e=\"urn:calc\"><code>17</code></e:calcFault></detail></soap:Fault>" + END;
    try {
      // Status 500 with a SOAP Fault body must become a JAXRPCException, not a decoded result.
      operation("/calc").invoke(new Object[] { Integer.valueOf(1), Integer.valueOf(0), "", new int[0] });
      fail();
    } catch (JAXRPCException e) {
      assertEquals("division by zero", e.getMessage());
      FaultDetailException fd = (FaultDetailException)e.getLinkedCause();
      assertEquals(new QName(NS, "calcFault"), fd.getFaultDetailName());
      assertEquals(Integer.valueOf(17), ((Object[])fd.getFaultDetail())[0]);
    }
    // any other error status is no SOAP reply
    Operation op = operation("/nothing");
    try {
      op.invoke(new Object[] { Integer.valueOf(1), Integer.valueOf(0), "", new int[0] });
      fail();
    } catch (JAXRPCException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("404"));
    }
    // and leaves no connection behind: the next call of the same operation gets its own reply
    op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + server.getAddress().getPort() + "/calc");
    try {
      op.invoke(new Object[] { Integer.valueOf(1), Integer.valueOf(0), "", new int[0] });
      fail();
    } catch (JAXRPCException e) {
      assertEquals("division by zero", e.getMessage());
    }
  }

  @Test
  public void replyWithoutContentLengthIsReadUntilClose() throws Exception {
    // an HTTP/1.0 reply whose body follows its header a moment later and ends with the connection
    // the endpoint has no path, only a query (with a colon, a slash): the request target is "/" and the query
    byte[] request = new byte[8192];
    // A raw socket is used so the reply can be HTTP/1.0 with no Content-Length, which the
    // HttpServer above always sends.
    java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(() -> {
      try (java.net.Socket s = ss.accept()) {
        s.getInputStream().read(request);
        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n".getBytes());
        s.getOutputStream().flush();
        // The pause lets the client see the header before any body bytes; the body then ends only
        // when the socket closes.
        Thread.sleep(300);
        s.getOutputStream().write((ENV + "<ns:addResponse xmlns:ns=\"urn:calc\"><result>4</result>"
          + "<text/><point><x>1</x><y>0</y></point></ns:addResponse>" + END).getBytes());
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    t.start();
    Operation op = operation("/calc");
    op.setProperty("javax.xml.rpc.service.endpoint.address", "http://127.0.0.1:" + ss.getLocalPort() + "?client=a:/b");
    Object[] r = (Object[])op.invoke(new Object[] { Integer.valueOf(2), Integer.valueOf(2), "", new int[0] });
    // An empty text element decodes to "", and the absent item elements give a null array rather
    // than an empty one.
    assertEquals(Arrays.asList(Integer.valueOf(4), "", null), Arrays.asList(r).subList(0, 3));
    t.join(5000);
    // The endpoint has no path, so the request line must start with "/" followed by the query
    // exactly as given.
    assertTrue(new String(request, StandardCharsets.UTF_8).startsWith("POST /?client=a:/b HTTP/1.1\r\n"));
    ss.close();
  }

  @Test
  public void primitiveTextKeepsSignAndSummerTimeOffset() {
    StringBuffer buf = new StringBuffer();
    PrimitiveSerializer.serializeByte((byte)-1, "b", buf);
    PrimitiveSerializer.serializeShort((short)-2, "s", buf);
    assertEquals("<b>-1</b>\r\n<s>-2</s>\r\n", buf.toString());
    // a summer date in a zone with daylight saving carries the summer offset
    TimeZone zone = TimeZone.getDefault();
    try {
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
      // 1719835200000 ms is 2024-07-01 12:00 UTC. Zurich is then on summer time, UTC+2, so the
      // local text is 14:00 with offset +02:00.
      assertEquals("2024-07-01T14:00:00+02:00", PrimitiveSerializer.date2Str(new Date(1719835200000L)));
    } finally {
      // Restoring the default zone keeps later tests in the same JVM from seeing Zurich time.
      TimeZone.setDefault(zone);
    }
  }
}
