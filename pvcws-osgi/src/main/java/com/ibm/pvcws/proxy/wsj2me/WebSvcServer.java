/*
 * Runs a small HTTP server that answers SOAP calls by reflection and hands out WSDL text. The
 * constructor registers the server with its WebSvcRegistry and binds the listening socket, and
 * each ServerThread accepts one connection, starts the next thread, then handles its request. A
 * request whose path contains "?wsdl" gets the registry's WSDL for that path; any other request is
 * parsed as a SOAP message, matched to an InvocableOperation by method name, invoked, and answered
 * with a SOAP response or fault. The static getOperations binds WSDL operations to methods of a
 * service object, and fixWSDL rewrites a location in WSDL text.
 */
package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Body;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;
import com.ibm.pvcws.jaxrpc.util.HTTP;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

public class WebSvcServer {
    /**
     * Both tables are keyed by the XSD type constants of PrimitiveSerializer. objTypes gives
     * wrapper classes, which can carry null for nillable parts, and primTypes gives primitive
     * classes; xsd:string maps to String in both because it has no primitive form.
     */
    static Hashtable objTypes  = new Hashtable(10);
    static Hashtable primTypes = new Hashtable(10);

  static {
    objTypes.put(PrimitiveSerializer.xsdBoolean, Boolean.class);
    objTypes.put(PrimitiveSerializer.xsdByte,    Byte.class);
    objTypes.put(PrimitiveSerializer.xsdDouble,  Double.class);
    objTypes.put(PrimitiveSerializer.xsdFloat,   Float.class);
    objTypes.put(PrimitiveSerializer.xsdInt,     Integer.class);
    objTypes.put(PrimitiveSerializer.xsdLong,    Long.class);
    objTypes.put(PrimitiveSerializer.xsdShort,   Short.class);
    objTypes.put(PrimitiveSerializer.xsdString,  String.class);

    primTypes.put(PrimitiveSerializer.xsdBoolean, boolean.class);
    primTypes.put(PrimitiveSerializer.xsdByte,    byte.class);
    primTypes.put(PrimitiveSerializer.xsdDouble,  double.class);
    primTypes.put(PrimitiveSerializer.xsdFloat,   float.class);
    primTypes.put(PrimitiveSerializer.xsdInt,     int.class);
    primTypes.put(PrimitiveSerializer.xsdLong,    long.class);
    primTypes.put(PrimitiveSerializer.xsdShort,   short.class);
    primTypes.put(PrimitiveSerializer.xsdString,  String.class);
  }

  // Returns the Java class for a part: the wrapper class if the part is
  // nillable, otherwise the primitive class.
  static Class getPrimitiveClass(QPart part) {
    // For example, a non-nillable xsd:int part yields int.class and a nillable one yields
    // Integer.class. A type in neither table yields null, which getOperations takes as the cue to
    // load a class by name instead.
    Object tmpObj = null;
    if (part.isNillable) {
      tmpObj = objTypes.get(part.qType);
    }
    else {
      tmpObj = primTypes.get(part.qType);
    }
    return (Class) tmpObj;
  }

  public static WSDLOperation[] class2ops(Class classObj) {
    Hashtable namesToCount = new Hashtable(10);
    return null;
  }

  static final
  byte header[] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes();

  static final
  byte defs[] = ("<wsdl:definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" " +
                 "xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                 "xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" "  +
                 "xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\" " +
                 "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n").getBytes();

  static final
  byte types[] = "<wsdl:types>".getBytes();


  public static void
  ops2WSDL(WSDLOperation ops[], OutputStream os) throws IOException {
    os.write(header);
    os.write(defs);
    os.write(types);
  }


    WebSvcRegistry webSvcReg;

    int port;

    public int getPort() {return port;}


    /**
     * The server registers with the registry before serve binds the socket. A port already in use
     * makes the constructor throw IOException. getPort returns the number passed here, not one
     * read back from the socket.
     */
    public
    WebSvcServer(int port, WebSvcRegistry webSvcReg)
      throws IOException
    {
        this.webSvcReg = webSvcReg;
        this.port = port;
        webSvcReg.setWebSvcServer(this);
        serve(port);
    }

    /**
     * Each instance starts itself on construction and accepts exactly one connection, kept in
     * socket. It creates the next thread before processing, so one thread waits in accept while
     * earlier ones finish their requests.
     */
    public static class ServerThread extends Thread {
        private final WebSvcServer server;
        ServerSocket ss;
        Socket socket;
        public
        ServerThread(WebSvcServer server, ServerSocket ss) {
            this.server = server;
            this.ss = ss;
            start();
        }
        public void process()
          throws IOException, ParserConfigurationException, SAXException
        {
            try {
              String encoding = "UTF-8";
              InputStream        is = socket.getInputStream();
              OutputStream os = socket.getOutputStream();

              Vector reqHdr = HTTP.getHdr(is);
              if (reqHdr == null) throw new JAXRPCException("no HTTP reply hdr");
              String requestStartLine = (String) reqHdr.firstElement();
              // The path lies between the first and second spaces of the start line: "GET
              // /svc/Calc?wsdl HTTP/1.0" gives "/svc/Calc?wsdl". A start line without a second
              // space makes substring throw.
              int serviceNameStartPos = 1 + requestStartLine.indexOf(' ');
              int serviceNameEndPos = requestStartLine.indexOf(' ', serviceNameStartPos);
              String httpRequest = requestStartLine.substring(serviceNameStartPos, serviceNameEndPos);
              byte requestBody[];
              // The body is read before deciding between the two branches. A null body ends the
              // request through the JAXRPCException catch, which sends a fault.
              requestBody = HTTP.getBody(is, reqHdr);
              if (requestBody == null) throw new JAXRPCException("no HTTP reply body");

              // Figure out if the GET is for the WSDL.
              int qIdx = httpRequest.indexOf("?wsdl");
              // The registry key is the path before "?wsdl", so "/svc/Calc?wsdl" looks up
              // "/svc/Calc". The 200 status line is written before the lookup, so an unknown
              // service still gets 200 with an HTML message.
              if (qIdx != -1) {
                  os.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                  System.out.println("Looking up "+httpRequest.substring(0,qIdx));
                  String wsdl = server.webSvcReg.getWSDL(httpRequest.substring(0,qIdx));
                  if (wsdl == null) {
                    os.write("<h1>There is no such service</h1>\n".getBytes());
                  }
                  else {
                    os.write(wsdl.getBytes());
                  }
              }
              else {
                // Must be an invocation - parse the XML message and hand
                // it to the implementation by reflection.
                Message msg =
                  MessageContentHandler.parse(requestBody,
                                              encoding);

                // Operations are looked up by the whole path as sent; getOperations on the
                // registry may return null.
                InvocableOperation opsArr[] =
                  server.webSvcReg.getOperations(httpRequest);
                Elem            b   = msg.getEnvelope().getBody();
                // The first child of the SOAP body is the operation's wrapper element, and its
                // local name selects the method.
                Elem            elem = b.getChild(0);

                // find the op that matches
                InvocableOperation op = null;
                // Matching is by Java method name against the local part only, ignoring the
                // namespace. If two operations share a name, the first one in the array wins.
                // With no service at the path there are no operations.
                for (int ii = 0; opsArr != null && ii < opsArr.length; ii++) {
                  if (opsArr[ii].meth.getName().equals(elem.getQName().getLocalPart())) {
                    op = opsArr[ii];
                    break;
                  }
                }
                if (op == null)
                  throw new JAXRPCException("No operation " + elem.getQName() + " at " + httpRequest);
                Message msg2 = invokeOperation(op, b);
                String respStr = msg2.getEnvelope().toXMLString(false);
                String hdrStr  =   "HTTP/1.0 200 OK\r\n" +
                    "Server: WSTK/0.0 BT\r\n" +
                    "Content-Type: text/xml; charset=utf-8\r\n" +
                    "Content-Language: en-US\r\n" +
                    "\r\n";
                System.out.println(respStr);
                // The header goes out in the platform's default encoding, while the envelope is
                // encoded as UTF-8 to match the declared charset.
                HTTP.send(os, hdrStr.getBytes(), respStr.getBytes("utf-8"));
            }
            }
            catch (JAXRPCException e) {
              e.printStackTrace();
              sendFault(e);
            }
            catch (IllegalArgumentException e) {
              e.printStackTrace();
              sendFault(e);
            }
            catch (IOException e) {
              e.printStackTrace();
            }
            catch (IllegalAccessException e) {
              e.printStackTrace();
              sendFault(e);
            }
            catch (InvocationTargetException e) {
              e.printStackTrace();
              // The reflective wrapper is unwrapped so that the fault text shows the service
              // method's own exception. An IOException gets no fault response and is only printed.
              sendFault(e.getTargetException());
            }
            finally {
              // The socket is closed on every path, including ParserConfigurationException and
              // SAXException, which are not caught here and propagate to run.
              socket.close();
            }
        }

      private Message
      invokeOperation(InvocableOperation op,
                      Elem body)
        throws JAXRPCException, IOException,
               IllegalArgumentException,
               IllegalAccessException,
               InvocationTargetException
      {
        // A MarshalOperation is built for each call from the operation's input and output wrappers
        // and its factory. The same instance decodes the request and encodes the reply.
        QName qname = op.wop.qname;
        SpecialElement input  = op.input;
        SpecialElement output = op.output;
        MarshalOperation procOp = new MarshalOperation(qname, input, output, op.factory);

        // The decoded array holds one argument per input part, in part order. That order matches
        // the parameter classes getOperations used to find op.meth.
        Object inParts[] = (Object[]) procOp.decodeElement(input, body);

        // Now invoke the operation on the server's implementation.
        Object o = op.meth.invoke(op.svc, inParts);

        // Construct the message body in the following.
        Message        msg = new Message();
        Envelope       env = new Envelope(msg, null);
        procOp.checkParentChild(msg, env);
        Body           b   = new Body(env, null);
        procOp.checkParentChild(env, b);
        // Each node is checked against its parent before the next is built: message, then
        // envelope, then body. The single return value is wrapped as a one-part array. A one-way
        // operation answers with an empty body.
        if (output != null)
          procOp.encodeElement(output, new Object[] { o }, b);

        return msg;
      }

      // Answers a request that could not be carried out with a SOAP fault under HTTP status 500,
      // which JAX-RPC clients raise as an exception; the fault string is the cause's text.
      private void sendFault(Throwable cause) {
        try {
          Message        msg = new Message();
          Envelope       env = new Envelope(msg, null);
          msg.addChild(env);
          Body           b   = new Body(env, null);
          env.addChild(b);
          Elem       fault   = new Elem(Message.faultName, b);
          b.addChild(fault);
          Elem       code    = new Elem(new QName("faultcode"), fault);
          fault.addChild(code);
          code.addChild(new Text("soapenv:Server", code));
          Elem       text    = new Elem(new QName("faultstring"), fault);
          fault.addChild(text);
          text.addChild(new Text(cause.toString(), text));
          String respStr = msg.getEnvelope().toXMLString(false);
          String hdrStr  =   "HTTP/1.0 500 Internal Server Error\r\n" +
              "Server: WSTK/0.0 BT\r\n" +
              "Content-Type: text/xml; charset=utf-8\r\n" +
              "Content-Language: en-US\r\n" +
              "\r\n";
          HTTP.send(socket.getOutputStream(), hdrStr.getBytes(), respStr.getBytes("utf-8"));
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }


            /**
             * accept blocks until a client connects. After shutdown closes ss, accept throws
             * IOException, which is printed here, and no new thread is created, so the chain of
             * threads stops.
             */
            public void run() {
                try {
                    socket = ss.accept();
                    new ServerThread(server, ss);
                    process();
                    socket.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (ParserConfigurationException pce) {
                  pce.printStackTrace();
                } catch (SAXException se) {
                  se.printStackTrace();
                }
            }
        }

    ServerSocket ss;
    void serve(int port) throws IOException {
        // Binding happens here, and the first ServerThread then waits for a connection.
        ss = new ServerSocket(port);
        // Make a thread to handle each client
        new ServerThread(this, ss);
    }
    /**
     * Only the listening socket is closed. Connections already accepted keep running in their own
     * threads.
     */
    public void shutdown() {
      // Could check to see if ss is running.
      try {
        ss.close();
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }



    /**
     * Builds an array parallel to operations. For each operation, every input part's class is
     * taken from the primitive tables, or else loaded by its full class name through the service's
     * class loader. The public method with the operation's name and those parameter classes is
     * then looked up. For example, an operation "add" with two non-nillable xsd:int parts resolves
     * to getMethod("add", int.class, int.class). A signature that does not match throws
     * NoSuchMethodException.
     */
    public static InvocableOperation[]
    getOperations(Object svc, WSDLOperation operations[],
                  MarshalFactory factory)
      throws ClassNotFoundException, SecurityException, NoSuchMethodException
    {
      StringBuffer mapping = new StringBuffer();
      Class svcClass = svc.getClass();
      InvocableOperation invoke[] = new InvocableOperation[operations.length];
      for (int ii = 0; ii < operations.length; ii++) {
        // Collect the parameter classes.
        Class inParams[] = new Class [operations[ii].in.length];
        int jj = 0;
        while (jj < inParams.length) {
          // If primitive...
          inParams[jj] = getPrimitiveClass(operations[ii].in[jj]);
          if (inParams[jj] == null) {
            // Or use the class name...
            ClassLoader cl =
              svcClass.getClassLoader();
            inParams[jj] =
              cl.loadClass(WSDLGleaner.getFullClassName(operations[ii].in[jj].qType));
          }
          jj++;
        }

        Method meth = svcClass.getMethod(operations[ii].name, inParams);
        SpecialElement inElement =
          new SpecialElement(operations[ii].qname,
                             operations[ii].in);
        // A one-way operation has no response wrapper.
        SpecialElement outElement = (operations[ii].qResponse == null) ? null :
          new SpecialElement(operations[ii].qResponse,
                             operations[ii].out);
        // Add it to the array.
        invoke[ii] =
          new InvocableOperation(operations[ii],
                                 meth, svc, factory,
                                 inElement, outElement);
      }
      return invoke;
    }

    // Changes the first address location in the WSDL text
    // without parsing the WSDL.
    public String fixWSDL(InputStream is, String newLoc) throws IOException {

      WSDLGleaner gleaner = new WSDLGleaner();
      String wsdl = getStringFromInputStream(is);

      String LOCATION_PATH = "location=\"";
      int idx = wsdl.indexOf(LOCATION_PATH);
      if (idx == -1) {
        throw new RuntimeException("No location in "+wsdl);
      }
      idx += LOCATION_PATH.length();
      int idx2 = wsdl.indexOf('"', idx);
      if (idx2 == -1) {
        throw new RuntimeException("No end quote for location");
      }
      return wsdl.substring(0, idx) + newLoc + wsdl.substring(idx2);
    }

  /**
   * Decodes the stream as UTF-8, falling back to the platform default encoding, and reads 4096
   * characters at a time until read reports the end. The stream is not closed here, so the caller
   * keeps ownership of it.
   */
  private static String getStringFromInputStream(InputStream is) throws IOException
  {
    InputStreamReader isr = null;
    try {
      isr = new InputStreamReader(is, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      isr = new InputStreamReader(is);
    }

    StringBuffer buf = new StringBuffer();
    char buffer[] = new char[4096];
    int len;
    while ((len = isr.read(buffer)) > 0) {
      buf.append(buffer, 0, len);
    }
    return buf.toString();
  }


}
