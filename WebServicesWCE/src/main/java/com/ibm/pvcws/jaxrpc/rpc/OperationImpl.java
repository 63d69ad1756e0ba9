package com.ibm.pvcws.jaxrpc.rpc;

import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.CharUtils;
import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Body;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.MessageHandler;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;
import com.ibm.pvcws.jaxrpc.util.Cookies;
import com.ibm.pvcws.jaxrpc.util.HTTP;
import com.ibm.pvcws.jaxrpc.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailException;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * Represents a SOAP encoded operation (remote function).
 *
 * <p>
 * An Operation captures the definition of a Web Service operation
 * and performs encoding/marshalling as well as decoding/unmarshalling
 * of this Web Service being invoked.
 * </p>
 */
public class OperationImpl extends Operation {

  static Class ObjectArray = null; // Object[] array;
  static Class BooleanClass = null; // java.lang.Boolean;
  static Class booleanArray = null; // boolean[] array;
  static Class ByteClass = null; // java.lang.Byte;
  static Class byteArray = null; // byte[] array;
  static Class ShortClass = null; // java.lang.Short;
  static Class shortArray = null; // short[] array;
  static Class IntegerClass = null; // java.lang.Integer;
  static Class intArray = null; // int[] array;
  static Class LongClass = null; // java.lang.Long;
  static Class longArray = null; // long[] array;
  static Class StringClass = null; // java.lang.String;
  static Class ComplexTypeClass = null; // javax.microedition.xml.rpc.ComplexType;

  static {
    try {
      ObjectArray = new Object[0].getClass(); // Object[] array;
      BooleanClass = Class.forName("java.lang.Boolean");
      booleanArray = new boolean[0].getClass(); // boolean[] array;
      ByteClass = Class.forName("java.lang.Byte");
      byteArray = new byte[0].getClass(); // byte[] array;
      ShortClass = Class.forName("java.lang.Short");
      shortArray = new short[0].getClass(); // short[] array;
      IntegerClass = Class.forName("java.lang.Integer");
      intArray = new int[0].getClass(); // int[] array;
      LongClass = Class.forName("java.lang.Long");
      longArray = new long[0].getClass(); // long[] array;
      StringClass = Class.forName("java.lang.String");
      ComplexTypeClass = Class.forName("javax.microedition.xml.rpc.ComplexType");
    } catch (Exception e) {
      // just let null object refs cause an error down the road
    }
  }


  /**
   * Defines a property used to specify an implementor of the MessageHandler interface.
   *
   * @see MessageHandler.
   */
  static final String MESSAGE_HANDLER_PROPERTY = "com.ibm.pvcws.jaxrpc.msg.handler";

  /**
   * Defines a property used to configure an implementor of the MessageHandler interface.
   *
   * @see MessageHandler.
   */
  static final String HANDLER_CONFIG_PROPERTY = "com.ibm.pvcws.jaxrpc.msg.config";

  /**
   * Property holding the SOAPAction URI sent in the HTTP header.
   */
  public static final String SOAPACTION_URI_PROPERTY = "javax.xml.rpc.soap.http.soapaction.uri";

  /** map of properties for this operation(property name/value pairs) */
  Hashtable _properties = new Hashtable();

  /** qualified name of operation */
  QName _name;

  /** definition of input parameters */
  Element _input;

  /** definition of output parameters */
  Element _output;

  /** repository for fault information */
  FaultDetailHandler _faultDetailHandler;

  Socket _connection = null;
  InputStream _inStream = null;
  OutputStream _outStream = null;

  /** standard 'xsi' namespace for the 'nil' attribute */
  protected static final QName XSI_NIL = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil");

  /** name of the faultstring element */
  static final QName FAULT_STRING_NAME = new QName("faultstring");

  /** name of the detail element */
  static final QName DETAIL_NAME = new QName("detail");

  /**
   * creates an OperationImpl object corresponding to a client-side
   * representation of a WSDL component.
   *
   * This interface is typically used by a JAX-RPC runtime implementation,
   * not by a client application.
   *
   * @param name QName of the operation
   * @param input input parameters
   * @param output output parameters
   * @param faultDetailHandler optional repository of error information for invocations
   *        (can be null).
   */
  public OperationImpl(
    QName name,
    Element input,
    Element output,
    FaultDetailHandler faultDetailHandler) {
    _name			= name;
    _input		= input;
    _output		= output;
    _faultDetailHandler	= faultDetailHandler;
  }

  /**
   * Sets a property on this operation.
   *
   * @param propertyName name of the property
   * @param propertyValue property value
   */
  public void setProperty(String propertyName, String propertyValue)
  throws IllegalArgumentException {
    _properties.put(propertyName, propertyValue);
  }

  /**
   * Executes the operation and returns its result
   * after ensuring that the correct parameters and content are
   * applied based on what was passed to the constructor of
   * the OperationImpl class.
   *
   * @param param input parameters
   *
   * @return result of the operation, or null if it has no output
   *
   * @exception JAXRPCException if the marshalling fails, the output data from
   *            the operation fails to unmarshall into the correct JAXRPC types
   *            or any other part of the operation that causes a runtime exception.
   */
  public Object invoke(Object param) throws JAXRPCException {
    try {
      String endpoint					= getProperty("javax.xml.rpc.service.endpoint.address");
      String username					= getProperty("javax.xml.rpc.security.auth.username");
      String password					= getProperty("javax.xml.rpc.security.auth.password");
      boolean sessionMaintain				= "true".equals(getProperty("javax.xml.rpc.session.maintain"));
      String soapActionURI				= getProperty(SOAPACTION_URI_PROPERTY);
      String messageHandlerClassName	= getProperty(MESSAGE_HANDLER_PROPERTY);
      String messageHandlerConfig			= getProperty(HANDLER_CONFIG_PROPERTY);
      MessageHandler messageHandler		= null;

      if (messageHandlerClassName != null) {
        messageHandler = (MessageHandler)Class.forName(messageHandlerClassName).newInstance();
        if (messageHandlerConfig != null)
          messageHandler.configure(messageHandlerConfig);
      }

      // prepare the content to send
      Message requestMessage = encodeOperation(param);
      if (messageHandler != null) {
        messageHandler.request(requestMessage);
      }

      String body = requestMessage.getEnvelope().toXMLString(false);

      // ---- trace the request body ----

      Logger.log(Logger.DEBUG, "HTTP request body:");
      Logger.log(Logger.DEBUG, "\n" + requestMessage.getEnvelope().toXMLString(true));

      StringBuffer hdr = new StringBuffer();
      URL url = new URL(endpoint);

      // The request target: the path ("/" when empty) and the query, if any.
      hdr.append("POST " + (url.getPath().length() == 0 ? "/" : url.getPath())
        + (url.getQuery() == null ? "" : "?" + url.getQuery()) + " HTTP/1.1\r\n");
      hdr.append("Host: " + url.getHost() + "\r\n");
      hdr.append("Connection: close\r\n");

      String credentials = null;
      if (username != null && password != null) {
        credentials = getCredentials(username, password);
        hdr.append("Authorization: Basic " + credentials + "\r\n");
      }

      hdr.append("Content-Type: text/xml; charset=utf-8\r\n");
      hdr.append("Content-Length: " + Integer.toString(body.getBytes("utf-8").length) + "\r\n");
      hdr.append("SOAPAction: " + (soapActionURI != null ? "\"" + soapActionURI + "\"" : "") + "\r\n");

      if (sessionMaintain) {
        Cookies.purge();
        String cookies = Cookies.get(url);
        if (cookies != null)
          hdr.append("Cookie: " + cookies + "\r\n");
      }
      hdr.append("\r\n");

      // --- present the HTTP header and HTTP body for tracing ---

      // leave the credentials out of the trace
      String tracedHdr = hdr.toString();
      if (credentials != null)
        tracedHdr = tracedHdr.replace(credentials, "****");
      Logger.log(Logger.INFO, "HTTP header:\r\n" + tracedHdr);
      Logger.log(Logger.INFO, "HTTP body:" + "\r\n" + body);

      // ---- send the constructed HTTP request to the endpoint ----

      openConnection(url);

      HTTP.send(_outStream, hdr.toString().getBytes(), body.getBytes("utf-8"));

      // ---- retrieve the HTTP response from the endpoint ----

      Message returnMessage = null;
      Vector  replyHdr      = null;
      do {
        replyHdr = HTTP.getHdr(_inStream);
        if (replyHdr == null)
          throw new JAXRPCException("no HTTP reply hdr");
      }
      while (HTTP.getStatus((String)replyHdr.elementAt(0)) == HTTP.CONTINUE);

      int status = HTTP.getStatus((String)replyHdr.elementAt(0));
      // any 2xx status carries a reply, and a 500 status carries a SOAP fault
      if (!statusOK(status) && status != HTTP.INTERNAL_SERVER_ERROR)
        throw new JAXRPCException((String)replyHdr.elementAt(0) );

      // keep the session cookie when the session is maintained
      if (sessionMaintain) {
        String cookie = HTTP.getSetCookie(replyHdr);
        if (cookie != null)
          Cookies.set(url, cookie);
      }

      byte[] returnSOAP = HTTP.getBody(_inStream, replyHdr);
      if (returnSOAP == null)
        throw new JAXRPCException("no HTTP reply body");

      _connection.close();
      _inStream.close();
      _outStream.close();
      _connection = null;
      _inStream = null;
      _outStream = null;

      // ---- decode the SOAPMessage to inspect for the returned result or any SOAP fault ----

      String encoding = getEncoding(HTTP.getHdrField(replyHdr, "Content-Type:"));
      if (encoding != null) encoding = encoding.toUpperCase();
      else                  encoding = "utf-8";

      returnMessage = MessageContentHandler.parse(returnSOAP, encoding);

      if (messageHandler != null)
        messageHandler.response(returnMessage);

      if (status == HTTP.INTERNAL_SERVER_ERROR)
        raiseSOAPFault(returnMessage);

      // --- present the HTTP response body for tracing ---

      Logger.log(Logger.DEBUG, "HTTP reply body:");
      Logger.log(Logger.DEBUG, "\n" + returnMessage.getEnvelope().toXMLString(true));

      return decodeOperation(returnMessage);
    }
    catch (JAXRPCException e) { throw e; }
    catch (Exception e) { e.printStackTrace(); throw new JAXRPCException(e); }
    finally {
      // an error reply or a failure leaves the connection open: close it, so that the next
      // invoke opens a new one
      try {
        if (_connection != null) _connection.close();
        if (_inStream != null) _inStream.close();
        if (_outStream != null) _outStream.close();
      } catch (IOException e) { }
      _connection = null;
      _inStream = null;
      _outStream = null;
    }
  }

  /**
   * encodes a SOAPMessage from a WSDL Operation and its parameters
   * prior to writing it over a transport stream.
   *
   * @param param object to send
   *
   * @exception IOException if I/O error occurs
   * @exception JAXRPCException if the parameters don't match their description
   */
  protected Message encodeOperation(Object param) throws IOException, JAXRPCException {
    Message msg =
      new Message();
    Envelope envelope =	new Envelope(msg, null);
    checkParentChild(msg, envelope);
    Body body = new Body(envelope, null);
    checkParentChild(envelope, body);
    encodeElement(_input, param, body);
    return msg;
  }

  /**
   * encodes an Operation and its parameters prior to writing it over a transport stream.
   *
   * @param paramDescr operation description
   * @param param operation parameetrs
   * @param body SOAP body to attach params
   *
   * @exception IOException if I/O error occurs
   * @exception JAXRPCException if the parameters don't match their description
   */
  protected void encodeElement(Element paramDescr, Object param, Elem body) throws IOException, JAXRPCException {
    // by definition, optional empty object
    if (param == null && paramDescr.isOptional)
      return;

    // detect a SOAP/xsi:nil request
    if (param == null) {
      checkNillable(paramDescr);
      encodeNil(paramDescr.name, body);
      return;
    }

    switch (paramDescr.contentType.value) {
    case 0 : // boolean
      if (paramDescr.isArray) {
        if (paramDescr.isNillable) {
          checkType(param, ObjectArray);
          Object[] a = (Object[])param;
          for (int i=0; i<a.length; i++) {
            if (a[i] == null)	encodeNil(paramDescr.name, body);
            else {
              checkType(a[i], BooleanClass);
              encodeBoolean(paramDescr.name, ((Boolean)a[i]).booleanValue(), body);
            }
          }
        }
        else {
          checkType(param, booleanArray);
          boolean[] arg = (boolean[])param;
          for (int i=0; i<arg.length; i++)
            encodeBoolean(paramDescr.name, arg[i], body);
        }
      }
      else {
        checkType(param, BooleanClass);
        encodeBoolean(paramDescr.name, ((Boolean)param).booleanValue(), body);
      }
      break;
    case 1 : // byte
      if (paramDescr.isArray) {
        if (paramDescr.isNillable) {
          checkType(param, ObjectArray);
          Object[] a = (Object[])param;
          for (int i=0; i<a.length; i++) {
            if (a[i] == null)	encodeNil(paramDescr.name, body);
            else {
              checkType(a[i], ByteClass);
              encodeByte(paramDescr.name, ((Byte)a[i]).byteValue(), body);
            }
          }
        }
        else {
          checkType(param, byteArray);
          byte[] raw = (byte[])param;
          byte[] encoded = PrimitiveSerializer.encode_base64(raw);
          Text arg = new Text(new String(encoded), body);
          checkParentChild(body, arg);
        }
      }
      else {
        checkType(param, ByteClass);
        encodeByte(paramDescr.name, ((Byte)param).byteValue(), body);
      }
      break;
    case 2 : // short
      if (paramDescr.isArray) {
        if (paramDescr.isNillable) {
          checkType(param, ObjectArray);
          Object[] a = (Object[])param;
          for (int i=0; i<a.length; i++) {
            if (a[i] == null)	encodeNil(paramDescr.name, body);
            else {
              checkType(a[i], ShortClass);
              encodeShort(paramDescr.name, ((Short)a[i]).shortValue(), body);
            }
          }
        }
        else {
          checkType(param, shortArray);
          short[] arg = (short[])param;
          for (int i=0; i<arg.length; i++)
            encodeShort(paramDescr.name, arg[i], body);
        }
      }
      else {
        checkType(param, ShortClass);
        encodeShort(paramDescr.name, ((Short)param).shortValue(), body);
      }
      break;
    case 3 : // int
      if (paramDescr.isArray) {
        if (paramDescr.isNillable) {
          checkType(param, ObjectArray);
          Object[] a = (Object[])param;
          for (int i=0; i<a.length; i++) {
            if (a[i] == null)	encodeNil(paramDescr.name, body);
            else {
              checkType(a[i], IntegerClass);
              encodeInt(paramDescr.name, ((Integer)a[i]).intValue(), body);
            }
          }
        }
        else {
          checkType(param, intArray);
          int[] arg = (int[])param;
          for (int i=0; i<arg.length; i++)
            encodeInt(paramDescr.name, arg[i], body);
        }
      }
      else {
        checkType(param, IntegerClass);
        encodeInt(paramDescr.name, ((Integer)param).intValue(), body);
      }
      break;
    case 4 : // long
      if (paramDescr.isArray) {
        if (paramDescr.isNillable) {
          checkType(param, ObjectArray);
          Object[] a = (Object[])param;
          for (int i=0; i<a.length; i++) {
            if (a[i] == null)	encodeNil(paramDescr.name, body);
            else {
              checkType(a[i], LongClass);
              encodeLong(paramDescr.name, ((Long)a[i]).longValue(), body);
            }
          }
        }
        else {
          checkType(param, longArray);
          long[] arg = (long[])param;
          for (int i=0; i<arg.length; i++)
            encodeLong(paramDescr.name, arg[i], body);
        }
      }
      else {
        checkType(param, LongClass);
        encodeLong(paramDescr.name, ((Long)param).longValue(), body);
      }
      break;
    case 5 :
    case 6 :
    case 7 : // types carried as String
      if (paramDescr.isArray) {
        checkType(param, ObjectArray);
        Object[] a = (Object[])param;
        for (int i=0; i<a.length; i++) {
          if (a[i] == null) {
            checkNillable(paramDescr);
            encodeNil(paramDescr.name, body);
          }
          else {
            checkType(a[i], StringClass);
            encodeString(paramDescr.name, (String)a[i], body);
          }
        }
      }
      else {
        checkType(param, StringClass);
        encodeString(paramDescr.name, (String)param, body);
      }
      break;
    default :
      checkType(param, ObjectArray);
      checkType(paramDescr.contentType, ComplexTypeClass);
      Object[] params = (Object[])param;
      ComplexType type = (ComplexType)paramDescr.contentType;
      if (paramDescr.isArray) {
        for (int i=0; i<params.length; i++) {
          if (params[i] == null) {
            checkNillable(paramDescr);
            encodeNil(paramDescr.name, body);
          }
          else {
            checkType(params[i], ObjectArray);
            encodeComplexType(paramDescr.name, type, (Object[])params[i], body);
          }
        }
      }
      else
        encodeComplexType(paramDescr.name, type, params, body);
      break;
    }
  }

  void encodeBoolean(QName name, boolean arg, Elem parent) {
    Elem elem = new Elem(name, parent);
    checkParentChild(parent, elem);
    Text  text = new Text(arg+"", elem);
    checkParentChild(elem, text);
  }
  void encodeByte(QName name, byte arg, Elem parent) {
    Elem elem = new Elem(name, parent);
    checkParentChild(parent, elem);
    Text  text = new Text(arg+"", elem);
    checkParentChild(elem, text);
  }
  void encodeInt(QName name, int arg, Elem parent) {
    Elem elem = new Elem(name, parent);
    checkParentChild(parent, elem);
    Text  text = new Text(arg+"", elem);
    checkParentChild(elem, text);
  }
  void encodeLong(QName name, long arg, Elem parent) {
    Elem elem = new Elem(name, parent);
    checkParentChild(parent, elem);
    Text  text = new Text(arg+"", elem);
    checkParentChild(elem, text);
  }
  void encodeShort(QName name, short arg, Elem parent) {
    Elem elem = new Elem(name, parent);
    checkParentChild(parent, elem);
    Text  text = new Text(arg+"", elem);
    checkParentChild(elem, text);
  }
  void encodeString(QName name, String arg, Elem parent) {
    Elem elem = new Elem(name, parent);
    checkParentChild(parent, elem);
    Text  text = new Text(arg, elem);
    checkParentChild(elem, text);
  }

  /**
   * encodes a ComplexType and its parameters prior to writing
   * it over a transport stream.
   *
   * @param name name of the element to create
   * @param paramDescr complex type definition to apply
   * @param params values of the parameters within the complex type
   * @param body SOAP body to append parameters in the SOAP message
   */
  protected void encodeComplexType(QName name, ComplexType paramDescr, Object[] params, Elem body)
  throws IOException {
    Elem elem = new Elem(name, body);
    checkParentChild(body, elem);
    for (int i=0; i < paramDescr.elements.length && params.length > i; i++)
      encodeElement(paramDescr.elements[i], params[i], elem);
  }

  protected Elem encodeNil(QName name, Elem parent) {
    Elem nil = new Elem(name, parent);
    checkParentChild(parent, nil);
    nil.addAttribute(new Attribute(XSI_NIL, "true"));
    return nil;
  }

  /**
   * decodes an Operation and its parameters
   * after reading it from a transport stream.
   *
   * @param message SOAP message being unmarshalled
   */
  protected Object decodeOperation(Message message) throws IOException, JAXRPCException {
    Body body= message.getEnvelope().getBody();
    Object returnObj;
    if (_output != null)
      returnObj = decodeElement(_output, body);
    else
      returnObj = null;
    return returnObj;
  }

  /**
   * decodes an element and its parameters
   * after reading it from a SOAP message over a transport stream.
   *
   * @param paramDescr element to unmarshall
   * @param elem parent of the element being unmarshalled
   */
  protected Object decodeElement(Element paramDescr, Elem elem)
  throws IOException, JAXRPCException {
    Elem child = elem.getChild(paramDescr.name);
    if (elem instanceof Text)
      throw new JAXRPCException("unexpected Text instead of: " + paramDescr.name);

    // byte arrays are read from the parent itself, so there is no single child to check
    if (paramDescr.contentType.value != Type.BYTE.value || !paramDescr.isArray) {
      if (child == null) {
        if (paramDescr.isOptional)
          return null;

        throw new JAXRPCException("null but not optional: " + paramDescr.name);
      }

      // detect null actual object parameters under xsi:nil; an array is null only when its one
      // item is nil (as a null array is encoded), a nil item among others is a null item
      if (child.getAttribute(XSI_NIL) != null
          && (!paramDescr.isArray || getArraySize(elem, paramDescr.name) == 1)) {
        checkNillable(paramDescr);
        // Assume NULL
        return null;
      }
    }

    switch (paramDescr.contentType.value) {
    case 0 : // boolean
      if (paramDescr.isArray) {
        if (paramDescr.isNillable)	{
          Object[] decoded = new Boolean[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            if (nextChild.getAttribute(XSI_NIL) != null)	decoded[i++] = null;
            else				decoded[i++]= new Boolean (PrimitiveSerializer.deserializeBoolean(nextChild));
          }
          return decoded;
        }
        else {
          boolean[] decoded = new boolean[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name)) continue;
            decoded[i++] = PrimitiveSerializer.deserializeBoolean(nextChild);
          }
          return decoded;

        }
      }
      else {
        return new Boolean(PrimitiveSerializer.deserializeBoolean(child));
      }


    case 1 : // byte
      if (paramDescr.isArray) {
        if (paramDescr.isNillable)	{
          Object[] decoded = new Byte[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            if (nextChild.getAttribute(XSI_NIL) != null)	decoded[i++]= null;
            else				decoded[i++]= new Byte(PrimitiveSerializer.deserializeByte(nextChild));
          }
          return decoded;
        }
        else {
          // Assume base64Binary, parse it as a base64Binary string
          return PrimitiveSerializer.deserializeBase64Binary(elem);
        }
      }
      else {
        return new Byte(PrimitiveSerializer.deserializeByte(child));
      }


    case 2 : // short
      if (paramDescr.isArray) {
        if (paramDescr.isNillable)	{
          Object[] decoded = new Short[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            if (nextChild.getAttribute(XSI_NIL) != null)	decoded[i++]= null;
            else				decoded[i++]= new Short(PrimitiveSerializer.deserializeShort(nextChild));
          }
          return decoded;
        }
        else {
          short[] decoded = new short[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            decoded[i++]= PrimitiveSerializer.deserializeShort(nextChild);
          }
          return decoded;
        }
      }
      else {
        return new Short(PrimitiveSerializer.deserializeShort(child));
      }
    case 3 : // int
      if (paramDescr.isArray) {
        if (paramDescr.isNillable) {
          Object[] decoded = new Integer[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            if (nextChild.getAttribute(XSI_NIL) != null)	decoded[i++]= null;
            else				decoded[i++]= new Integer(PrimitiveSerializer.deserializeInt(nextChild));
          }
          return decoded;
        }
        else {
          int[] decoded = new int[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            decoded[i++] = PrimitiveSerializer.deserializeInt(nextChild);
          }
          return decoded;
        }
      }
      else {
        return new Integer(PrimitiveSerializer.deserializeInt(child));
      }


    case 4 : // long
      if (paramDescr.isArray) {
        if (paramDescr.isNillable)	{
          Object[] decoded = new Long[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            if (nextChild.getAttribute(XSI_NIL) != null)	decoded[i++]= null;
            else				decoded[i++]= new Long(PrimitiveSerializer.deserializeLong(nextChild));
          }
          return decoded;
        }
        else {
          long[] decoded = new long[getArraySize(elem, paramDescr.name)];
          int i = 0;
          for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
            Elem nextChild = (Elem)e.nextElement();
            if (!isArrayElement(nextChild, paramDescr.name))	continue;
            decoded[i++] =PrimitiveSerializer.deserializeLong(nextChild);
          }
          return decoded;
        }
      }
      else {
        return new Long(PrimitiveSerializer.deserializeLong(child));
      }


    case 5 :
    case 6 :
    case 7 : // types carried as String
      if (paramDescr.isArray) {

        String[] decoded = new String[getArraySize(elem, paramDescr.name)];
        int i = 0;
        for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
          Elem nextChild = (Elem)e.nextElement();
          if (!isArrayElement(nextChild, paramDescr.name))	continue;
          if (nextChild.getAttribute(XSI_NIL) != null) {
            checkNillable(paramDescr);
            decoded[i++] = null;
          } else {
            decoded[i++] = PrimitiveSerializer.deserializeString(nextChild);
          }
        }
        return decoded;
      }
      else {
        return PrimitiveSerializer.deserializeString(child);
      }



    default :
      // handle complex types
      checkType(paramDescr.contentType, ComplexTypeClass);
      ComplexType ct = (ComplexType)paramDescr.contentType;
      if (paramDescr.isArray) {
        Object[][] decoded = new Object[getArraySize(elem, paramDescr.name)][];
        int i = 0;
        for (Enumeration e = elem.getChildren(); e.hasMoreElements();) {
          Elem nextChild = (Elem)e.nextElement();
          if (!isArrayElement(nextChild, paramDescr.name))	continue;
          if (nextChild.getAttribute(XSI_NIL) != null)	{
            checkNillable(paramDescr);
            decoded[i++] = null;
          } else {
            decoded[i++] = decodeComplexType(ct, nextChild);
          }
        }
        return decoded;
      }
      else
        return decodeComplexType(ct,child);
    }
  }

  /**
   * decodes a complex type and its parameters from a
   * transport stream.
   *
   * @param paramDescr complex type to unmarshall
   * @param child corresponding DOM element for unmarshalling the type
   */
  Object[] decodeComplexType(ComplexType paramDescr, Elem child) throws IOException, JAXRPCException {
    Object[] returnObjs= new Object[paramDescr.elements.length];
    for (int i = 0; i < paramDescr.elements.length; i++) {
      Element paramElement = paramDescr.elements[i];
      if (paramElement != null) {
        returnObjs[i] = decodeElement(paramElement, child);
      }
    }
    return returnObjs;
  }

  /**
   * returns the value of a property.
   *
   * @param name property name
   */
  String getProperty(String name) { return (String)_properties.get(name); }

  /**
   * converts User/Password to base64 encoded Basic auth string.
   *
   * @param username basic authentication user name
   * @param password based authentication password
   */
  String getCredentials(String username, String password) throws IOException {
    StringBuffer sb = new StringBuffer(username);
    sb.append(":");
    sb.append(password);
    byte[] bytes = PrimitiveSerializer.encode_base64(sb.toString().getBytes());
    return new String(bytes);
  }

  /**
   * open a new socket connection if one isn't there already
   */
  void openConnection(URL url) throws IOException {
    if (_connection != null && _inStream != null && _outStream != null) return;
    _connection = new Socket(url.getHost(), url.getPort());
    _outStream	= _connection.getOutputStream();
    _inStream		= _connection.getInputStream();
  }

  /**
   * check if an HTTP status code is any kind of success code
   *
   * @param status HTTP status code
   */
  boolean statusOK(int status) {
    return (status >= 200 && status < 300);
  }

  /* check the Content-Type header to find out the
   * encoding specification for the reply stream.
   * Content-type: text/xml; charset=ISO-8859-1
   * note the appearance of any of single/double quotes or whitespace.
   *
   * @param contentType Content-Type HTTP header
   */
  String getEncoding(String contentType) {
    int idx = contentType.indexOf("charset");
    if (idx < 0) return "utf-8";
    idx += 7;
    int length = contentType.length();
    StringBuffer sb = new StringBuffer();
    // skip up to the '=';
    for (; idx < length; idx++)
      if      (contentType.charAt(idx) == '=') break;
    idx++;

    char ch = '\u0000';

    // skip up to the first non-blank space or single quote
    for (; idx < length; idx++) {
      ch = contentType.charAt(idx);
      if (!CharUtils.isSpace(ch)) break;
    }
    char delim = '\u0000'; // non-blank space terminates the encoding type name
    if (ch == '\'' || ch == '"') {
      delim = ch;
      idx++;
    }
    for (; idx<length; idx++) {
      ch = contentType.charAt(idx);
      if (ch == delim || CharUtils.isSpace(ch)) break;
      sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * get the faultString and faultDetail (if present) from a returned SOAPMessage
   * with a SOAP fault and then throw an equivalent JAX-RPC error to our client.
   *
   * @param message SOAPMessage containing a SOAP fault from the Web Service implementation
   */
  void raiseSOAPFault(Message message) throws JAXRPCException {
    String faultString;
    Elem faultDetail = null;
    Elem fault = null;
    try {
      fault = message.getEnvelope().getBody().getChild(Message.faultName);
      faultDetail = fault.getChild(DETAIL_NAME);
    }
    catch (NullPointerException e) {
      throw new JAXRPCException("unable to find soap:fault inside soap:message: " + message.getQName());
    }
    try {
      faultString = ((Text)fault.getChild(FAULT_STRING_NAME).getChild(0)).getValue();
    }
    catch (Exception e) {
      throw new JAXRPCException("unable to find faultString inside soap:fault: " + fault.getQName());
    }
    FaultDetailException fd;
    if (_faultDetailHandler == null)
      fd = new FaultDetailException (null, null);
    else {
      if (faultDetail == null || faultDetail.getNbrChildren() == 0)
        fd = new FaultDetailException (null, null);
      else {
        Elem errorCont = faultDetail.getChild(0);
        QName errorCode  = errorCont.getQName();
        Element description = _faultDetailHandler.handleFault(errorCode);
        Object detail = null;
        try {
          detail = decodeElement(description, faultDetail);
          fd = new FaultDetailException (errorCode, detail);
        } catch (IOException e) {
          throw new JAXRPCException(e);
        }
      }
    }
    throw new JAXRPCException(faultString, fd);
  }

  /**
   * check that the instantiated JAXRPC object matches the class type
   *
   * @param object instance
   * @param desired type of the instance
   * @exception JAXRPCException if class doesn't match expected description
   */
  void checkType(Object object, Class desired) throws JAXRPCException {
    if (!desired.isInstance(object))
      throw new JAXRPCException(
        "expected " + desired.getName() +
        ": " + (object.getClass().getName()));
  }

  /**
   * encoding rules can designate 'null' object content under xsi:nil='true',
   * this detects both possibilities.
   *
   * @param paramDescr parameter type description
   */
  protected void checkNillable(Element paramDescr) throws JAXRPCException {
    if (!paramDescr.isNillable)
      throw new JAXRPCException("null or xsi:nil but not nillable: " + paramDescr.name);
  }

  /**
   * if this is our first visitation of a child Elem with respect to its parent,
   * make sure that the parent blesses the child prior to adding it.
   *
   * If not, doom the emerging SOAPMessage with an IllegalArgumentException.
   *
   * @param parent The parent Elem
   * @param child The child Elem being added
   */
  public void checkParentChild(Elem parent, Elem child) {
    if (child.getParent() != parent) {
      throw new IllegalArgumentException();
    }
    if (parent.getChildren() != null) {
      boolean first = true;
      for (Enumeration e = parent.getChildren(); e.hasMoreElements(); ) {
        if (child == e.nextElement()) {
          first = false;
          break;
        }
      }
      if (!first)
        return;
    }
    parent.addChild(child);
  }

  /**
   * counts the children of an Elem that are array elements with the given name.
   *
   * @param child parent of the array elements
   * @param name name of the array elements
   */
  protected int getArraySize(Elem child, QName name) throws JAXRPCException {
    int size = 0;
    for (Enumeration e = child.getChildren(); e.hasMoreElements();) {
      Elem next = (Elem)e.nextElement();
      if (!isArrayElement(next, name))
        continue;

      size++;
    }
    return size;
  }

  protected boolean isArrayElement(Elem elem, QName name) {
    if (elem instanceof Text)
      return false;

    if (!name.equals(elem.getQName()))
      return false;

    return true;
  }
}
