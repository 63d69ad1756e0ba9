/*
 * Builds, sends and decodes one SOAP call over HTTP for a single web service operation. invoke
 * reads its settings from the table filled by setProperty. It encodes the argument against the
 * input Element into an envelope, writes a hand-built HTTP/1.1 POST to a socket, and skips interim
 * 100 replies. It then parses the reply, raises a SOAP fault on status 500, and otherwise decodes
 * the result against the output Element. encodeElement and decodeElement recurse through complex
 * types, whose values are Object[] records with one slot per element. The connection fields are
 * shared with openConnection, and invoke leaves them null when it returns or throws.
 */
package com.ibm.pvcws.jaxrpc.rpc;

import com.ibm.pvcws.jaxp.util.CharUtils;
import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Body;
import com.ibm.pvcws.jaxrpc.msg.Elem;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * Type codes 0 to 7 of contentType.value select the primitive paths, and any other code is treated
 * as a ComplexType. Array items are written and read as sibling elements that sit directly under
 * the parent and share one name.
 */
public class OperationImpl extends Operation {	

  /* Used for isInstance() type checking */
  static Class ObjectArray   = null;
  static Class BooleanClass  = null;
  static Class booleanArray  = null;
  static Class ByteClass     = null;
  static Class byteArray     = null;
  static Class ShortClass    = null;
  static Class shortArray    = null;
  static Class IntegerClass  = null;
  static Class intArray      = null;
  static Class LongClass     = null;
  static Class longArray     = null;
  static Class StringClass   = null;
  static Class ComplexTypeClass = null;

  static {
    // Wrapper classes are resolved by name and array classes are taken from empty arrays, so
    // checkType can test values with isInstance.
    try {
      ObjectArray   = ((new Object[0]).getClass());
      BooleanClass  = Class.forName("java.lang.Boolean");
      booleanArray  = ((new boolean[0]).getClass());
      ByteClass     = Class.forName("java.lang.Byte");
      byteArray     = ((new byte[0]).getClass());
      ShortClass    = Class.forName("java.lang.Short");
      shortArray    = ((new short[0]).getClass());
      IntegerClass  = Class.forName("java.lang.Integer");
      intArray      = ((new int[0]).getClass());
      LongClass     = Class.forName("java.lang.Long");
      longArray     = ((new long[0]).getClass());
      StringClass   = Class.forName("java.lang.String");
      ComplexTypeClass = Class.forName("javax.microedition.xml.rpc.ComplexType");
    } catch (Exception e) {}
  }

  /**
   * Holds the class name of a MessageHandler, which invoke instantiates on every call.
   * HANDLER_CONFIG_PROPERTY, when also set, is passed to its configure method.
   */
  static final String MESSAGE_HANDLER_PROPERTY = "com.ibm.pvcws.jaxrpc.msg.handler";
  static final String HANDLER_CONFIG_PROPERTY  = "com.ibm.pvcws.jaxrpc.msg.config";
  /**
   * Holds the SOAPAction value, which invoke wraps in double quotes before putting it in the
   * header.
   */
  public static final String SOAPACTION_URI_PROPERTY = "javax.xml.rpc.soap.http.soapaction.uri";

  /**
   * Maps property name to String value. invoke reads every setting from here at the start of each
   * call, so a change takes effect on the next invoke.
   */
  Hashtable _properties = new Hashtable();
  QName  _name;
  /**
   * Describes the request content that encodeOperation places under the SOAP Body.
   */
  Element _input;
  /**
   * Describes the reply content. When it is null, decodeOperation returns null whatever the reply
   * body holds.
   */
  Element _output;
  /**
   * Maps the QName of the first fault detail child to an Element used to decode it. When it is
   * null, faults carry an empty FaultDetailException.
   */
  FaultDetailHandler _faultDetailHandler;

  /**
   * Set together by openConnection. invoke closes and nulls all three after reading the reply
   * body, and again in its finally block.
   */
  StreamConnection _connection = null;
  InputStream      _inStream   = null;
  OutputStream     _outStream  = null;

  /* xsi:nil attribute in the xsi namespace */
  protected static final QName XSI_NIL = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil");
  /**
   * Unqualified names, matched among the children of the soap:Fault element.
   */
  static final QName FAULT_STRING_NAME = new QName("faultstring");
  static final QName DETAIL_NAME = new QName("detail");

  /**
   * Stores the operation description as given, without checking it.
   */
  public OperationImpl(QName operationName, Element input, Element output,
					   FaultDetailHandler faultDetailHandler) {
	_name       = operationName;
	_input      = input;
	_output     = output;
	_faultDetailHandler = faultDetailHandler;
  }

  /**
   * Any key is accepted. Hashtable.put throws NullPointerException for a null key or value.
   */
  public void setProperty(String property, String value) throws IllegalArgumentException {
	_properties.put(property, value);
  }

  /**
   * Returns the value decoded from the reply body, or null when there is no output element. A
   * fault reply or a non-2xx status other than 500 becomes a JAXRPCException, and so does any
   * other exception, which gets wrapped.
   */
  public Object invoke(Object args) throws JAXRPCException {
	try {
	  // Only the endpoint is needed to build the request; the properties read after it are all
	  // optional.
	  String   endpoint = getProperty("javax.xml.rpc.service.endpoint.address");
	  /* optional authentication properties */
	  String   username = getProperty("javax.xml.rpc.security.auth.username");
	  String   password = getProperty("javax.xml.rpc.security.auth.password");
	  /* optional session maintenance property */
	  boolean maintainSession = "true".equals(getProperty("javax.xml.rpc.session.maintain"));
	  /* optional SOAPAction HTTP header field property */
	  String   soapAction = getProperty(SOAPACTION_URI_PROPERTY);
	  /* optional message handlers */
	  String handlerClassName = getProperty(MESSAGE_HANDLER_PROPERTY);
	  String handlerConfig    = getProperty(HANDLER_CONFIG_PROPERTY);
	  MessageHandler handler = null;
	  if (handlerClassName != null) {
		// A new handler is created through its no-argument constructor on every call. A class that
		// is not a MessageHandler causes a ClassCastException, which is wrapped in a
		// JAXRPCException.
		handler = (MessageHandler)Class.forName(handlerClassName).newInstance();
		if (handlerConfig != null)
		  handler.configure(handlerConfig);
	  }

	  /* Encode the arguments into a message tree. */
	  Message msg = encodeOperation(args);

	  /* Optional handler allows developer to review/update the message. */
	  if (handler != null)
		handler.request(msg);

	  /* Serialize message to a string. */
	  String body = msg.getEnvelope().toXMLString(false);
	  // Content-Length counts these UTF-8 bytes, not characters. For example, a body containing
	  // one "é" is one byte longer than its character count.
	  byte[] bodyBytes = body.getBytes("utf-8");

	  // The debug log serializes the envelope a second time in pretty form. The bytes sent are the
	  // compact form built above.
	  Logger.log(Logger.DEBUG, "HTTP request body:");
	  Logger.log(Logger.DEBUG, "\n" + msg.getEnvelope().toXMLString(true));

	  StringBuffer hdr = new StringBuffer();
	  URL url = new URL(endpoint);
	  // The request target: the path ("/" when empty) and the query, if any.
	  hdr.append("POST " + (url.getPath().length() == 0 ? "/" : url.getPath())
	    + (url.getQuery() == null ? "" : "?" + url.getQuery()) + " HTTP/1.1\r\n");
	  // Host carries only the host name, without the port.
	  hdr.append("Host: " + url.getHost() + "\r\n");
	  // The server is asked to close after replying. The streams are closed and nulled once the
	  // body is read, or when the call fails, so each invoke opens a new socket.
	  hdr.append("Connection: close\r\n");
	  // The Authorization line is added only when both username and password are set.
	  if (username != null && password != null) 
		hdr.append("Authorization: Basic " + getCredentials(username,password)+ "\r\n");
	  hdr.append("Content-Type: text/xml; charset=utf-8\r\n");
	  hdr.append("Content-Length: " + Integer.toString((bodyBytes.length)) + "\r\n");
	  /* SOAPAction MUST be enclosed in double quotes */
	  hdr.append("SOAPAction: " + (soapAction != null ? "\"" + soapAction + "\"" : "") + "\r\n");
	  if (maintainSession) {
		// Cookies.purge runs before the lookup on every request that maintains a session. Only a
		// cookie stored for this URL is sent.
		Cookies.purge();
		String cookie = Cookies.get(url);
		if (cookie != null)
		  hdr.append("Cookie: " + cookie + "\r\n");
	  }
	  // The empty line ends the header block.
	  hdr.append("\r\n");

	  String header = hdr.toString();
	  /* keep the credentials out of the log */
	  String logHeader = header;
	  // Only the logged copy is masked. A line "Authorization: Basic <token>" is logged as
	  // "Authorization: Basic ****", and the header that is sent keeps the token.
	  int authStart = header.indexOf("Authorization: Basic ");
	  if (authStart >= 0) {
		int authEnd = header.indexOf("\r\n", authStart);
		logHeader = header.substring(0, authStart) + "Authorization: Basic ****" + header.substring(authEnd);
	  }
	  Logger.log(Logger.INFO, "HTTP header:\r\n" + logHeader);
	  Logger.log(Logger.INFO, "HTTP body:\r\n" + body);

	  /* Send message to server using HTTP. */
	  openConnection(url);
	  // The header is converted with the platform default charset, while the body was converted as
	  // UTF-8.
	  HTTP.send(_outStream, header.getBytes(), bodyBytes);

	  /* Receive response from server.  */
	  Vector replyHdr;
	  int status;
	  // Element 0 of each reply header is the status line. Interim 100 Continue headers are read
	  // and dropped until a final status arrives.
	  while (true) {
		replyHdr = HTTP.getHdr(_inStream);

		if (replyHdr == null)
		  throw new JAXRPCException("no HTTP reply hdr");

		status = HTTP.getStatus((String)replyHdr.elementAt(0));
		if (status != HTTP.CONTINUE) break; // HTTP continue
	  }

	  // A 2xx or 500 reply goes on to body parsing, because 500 carries the soap:Fault. For
	  // example, a 404 throws, with its status line as the message.
	  if (!statusOK(status) && status != HTTP.INTERNAL_SERVER_ERROR) {
		throw new JAXRPCException((String)replyHdr.elementAt(0));
	  }

	  // A Set-Cookie is stored only from the final reply header and only when sessions are on.
	  if (maintainSession) {
		String cookie = HTTP.getSetCookie(replyHdr);
		if (cookie != null)
		  Cookies.set(url, cookie);
	  }

	  // The body is read before the connection is closed.
	  byte[] message = HTTP.getBody(_inStream, replyHdr);

	  if (message == null) {
		throw new JAXRPCException("no HTTP reply body");
	  }

	  _connection.close();
	  _inStream.close();
	  _outStream.close();
	  _connection = null;
	  _inStream   = null;
	  _outStream  = null;

	  String contentType = HTTP.getHdrField(replyHdr, "Content-Type:");

	  // For example, "text/xml; charset=\"utf-8\"" yields "utf-8", which is uppercased to "UTF-8"
	  // and passed to the parser.
	  String encoding = getEncoding(contentType);
	  if (encoding != null) {
		encoding = encoding.toUpperCase();
	  } else {
		encoding = "utf-8";
	  }

	  /* Parse the HTTP reply body into a Message tree. */
	  Message reply = MessageContentHandler.parse(message, encoding);

	  /* Optional handler allows developer to view/update entire message tree. */
	  if (handler != null)
		handler.response(reply);

	  /* raise a JAXRPCException if the server reported a soap:Fault. */
	  if (status == HTTP.INTERNAL_SERVER_ERROR)
		raiseSOAPFault(reply);

	  // This point is reached only for 2xx replies, because raiseSOAPFault always throws. By then
	  // a handler has already seen the reply, whether it was a fault or not.
	  Logger.log(Logger.DEBUG, "HTTP reply body:");
	  Logger.log(Logger.DEBUG, "\n" + reply.getEnvelope().toXMLString(true));

	  /* Deserialize the message into a Java object. */
	  return decodeOperation(reply);
	} catch (JAXRPCException e) {
	  // Rethrown as it is, so it is not wrapped a second time by the handler below.
	  throw e;
	} catch (Exception e) {
	  // Any other exception is wrapped in a new JAXRPCException.
	  e.printStackTrace();
	  // The stack trace is printed, and then the cause is wrapped so that callers see only
	  // JAXRPCException.
	  throw new JAXRPCException(e);
	} finally {
	  // An error reply or a failure leaves the connection open. It is closed here, so that the
	  // next invoke opens a new one.
	  try {
		// The fields are nulled even when a close throws, so openConnection cannot reuse a
		// half-closed connection.
		if (_connection != null) _connection.close();
		if (_inStream != null) _inStream.close();
		if (_outStream != null) _outStream.close();
	  } catch (IOException e) {}
	  _connection = null;
	  _inStream   = null;
	  _outStream  = null;
	}
  }

  /**
   * Builds the Message, then the Envelope, then the Body, linking each child to its parent. The
   * input element is encoded directly under Body.
   */
  protected Message encodeOperation(Object args) throws IOException, JAXRPCException {
	com.ibm.pvcws.jaxrpc.msg.Message message = new com.ibm.pvcws.jaxrpc.msg.Message();
	com.ibm.pvcws.jaxrpc.msg.Envelope env = new com.ibm.pvcws.jaxrpc.msg.Envelope(message, null);
	checkParentChild(message,env);
	com.ibm.pvcws.jaxrpc.msg.Body body = new com.ibm.pvcws.jaxrpc.msg.Body(env, null);
	checkParentChild(env,body);
	encodeElement(_input, args, body);

	return message;
  }

  /**
   * A null value is omitted when the element is optional. Otherwise it must be nillable and is
   * written as an xsi:nil element. Nillable primitive arrays expect Object[] of wrappers, and
   * non-nillable ones expect primitive arrays such as boolean[]. Values of the wrong class raise
   * JAXRPCException through checkType.
   */
  protected void encodeElement(Element element, Object args, Elem parent) 
	throws IOException, javax.xml.rpc.JAXRPCException {

	// Optional wins over nillable: a null value for an element that is both optional and nillable
	// produces no element at all.
	if (args == null && element.isOptional)
	  return;

	if (args == null) {
	  checkNillable(element);
	  encodeNil(element.name, parent);
	  return;
	}

	switch (element.contentType.value) {
	case 0: /* boolean */
	  if (element.isArray) {
		if (element.isNillable) {
		  // For example, {Boolean.TRUE, null} becomes two sibling elements named element.name,
		  // "true" and one carrying xsi:nil="true".
		  checkType(args, ObjectArray);
		  Object[] cast_args = (Object[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			if (cast_args[i] == null) {
			  encodeNil(element.name, parent);
			} else {
			  checkType(cast_args[i], BooleanClass);
			  encodeBoolean(element.name, ((Boolean)cast_args[i]).booleanValue(), parent);
			}
		} else {
		  // A Boolean[] passed for a non-nillable array fails here, because only boolean[] is
		  // accepted.
		  checkType(args, booleanArray);
		  boolean[] cast_args = (boolean[]) args;
		  // An empty array emits no elements, so the reply side cannot tell it apart from an
		  // omitted element.
		  for (int i=0; i<cast_args.length; ++i)
			encodeBoolean(element.name, cast_args[i], parent);
		}
	  } else {
		checkType(args, BooleanClass);
		encodeBoolean(element.name, ((Boolean)args).booleanValue(), parent);
	  }
	  break;

	case 1: /* byte */
	  if (element.isArray) {
		if (element.isNillable) {
		  checkType(args, ObjectArray);
		  Object[] cast_args = (Object[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			if (cast_args[i] == null) {
			  encodeNil(element.name, parent);
			} else {
			  checkType(cast_args[i], ByteClass);
			  encodeByte(element.name, ((Byte)cast_args[i]).byteValue(), parent);
			}
		} else {
		  checkType(args, byteArray);
		  // A non-nillable byte array becomes one base64 Text directly under parent, with no
		  // element named element.name. decodeElement reads it back from the parent's text.
		  byte[] bytes = PrimitiveSerializer.encode_base64((byte[])args);
		  checkParentChild(parent, new com.ibm.pvcws.jaxrpc.msg.Text(new String(bytes), parent));
		}
	  } else {
		checkType(args, ByteClass);
		encodeByte(element.name, ((Byte)args).byteValue(), parent);
	  }
	  break;

	case 2: /* short */
	  if (element.isArray) {
		if (element.isNillable) {
		  checkType(args, ObjectArray);
		  Object[] cast_args = (Object[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			if (cast_args[i] == null) {
			  encodeNil(element.name, parent);
			} else {
			  checkType(cast_args[i], ShortClass);
			  encodeShort(element.name, ((Short)cast_args[i]).shortValue(), parent);
			}
		} else {
		  checkType(args, shortArray);
		  short[] cast_args = (short[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			encodeShort(element.name, cast_args[i], parent);
		}
	  } else {
		checkType(args, ShortClass);
		encodeShort(element.name, ((Short)args).shortValue(), parent);
	  }
	  break;

	case 3: /* int */
	  if (element.isArray) {
		if (element.isNillable) {
		  checkType(args, ObjectArray);
		  Object[] cast_args = (Object[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			if (cast_args[i] == null) {
			  encodeNil(element.name, parent);
			} else {
			  checkType(cast_args[i], IntegerClass);
			  encodeInt(element.name, ((Integer)cast_args[i]).intValue(), parent);
			}
		} else {
		  checkType(args, intArray);
		  int[] cast_args = (int[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			encodeInt(element.name, cast_args[i], parent);
		}
	  } else {
		checkType(args, IntegerClass);
		encodeInt(element.name, ((Integer)args).intValue(), parent);
	  }
	  break;

	case 4: /* long */
	  if (element.isArray) {
		if (element.isNillable) {
		  checkType(args, ObjectArray);
		  Object[] cast_args = (Object[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			if (cast_args[i] == null) {
			  encodeNil(element.name, parent);
			} else {
			  checkType(cast_args[i], LongClass);
			  encodeLong(element.name, ((Long)cast_args[i]).longValue(), parent);
			}
		} else {
		  checkType(args, longArray);
		  long[] cast_args = (long[]) args;
		  for (int i=0; i<cast_args.length; ++i)
			encodeLong(element.name, cast_args[i], parent);
		}
	  } else {
		checkType(args, LongClass);
		encodeLong(element.name, ((Long)args).longValue(), parent);
	  }
	  break;

	// Float, double and string values are all passed as String. A null item is allowed only when the
	// element is nillable.
	case 5: /* float */
	case 6: /* double */
	case 7: /* string */
	  /* argument objects are stored in an object array. */
	  if (element.isArray) {
		checkType(args, ObjectArray);
		Object[] cast_args = (Object[]) args;
		for (int i=0; i<cast_args.length; ++i) {
		  if (cast_args[i] == null) {
			// Nillability is checked for each null item, so a non-nillable string array fails on
			// its first null entry.
			checkNillable(element);
			encodeNil(element.name, parent);
		  } else {
			checkType(cast_args[i], StringClass);
			encodeString(element.name, (String)cast_args[i], parent);
		  }
		}
	  } else {
		checkType(args, StringClass);
		encodeString(element.name, (String)args, parent);
	  }
	  break;

	default:
	  /* argument objects are stored in an object array. */
	  checkType(args, ObjectArray);
	  // A non-primitive type code must come with a ComplexType, whose elements list gives the slot
	  // order of each record.
	  checkType(element.contentType, ComplexTypeClass);
	  Object[] cast_args = (Object[]) args;
	  ComplexType complexType = (ComplexType) element.contentType;
	  if (element.isArray) {
		for (int i=0; i<cast_args.length; ++i) {
		  if (cast_args[i] == null) {
			checkNillable(element);
			encodeNil(element.name, parent);
		  } else {
			checkType(cast_args[i], ObjectArray);
			encodeComplexType(element.name, complexType, (Object[])cast_args[i], parent);
		  }
		}
	  } else {
		// A single complex value is one Object[] record. An array of them is an Object[] whose
		// items are records or null.
		encodeComplexType(element.name, complexType, cast_args, parent);
	  }
	  break;
	}

	return;
  }

  /**
   * String concatenation gives the text "true" or "false".
   */
  void encodeBoolean(QName name, boolean bool, Elem parent) {
	Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	checkParentChild(elem, new com.ibm.pvcws.jaxrpc.msg.Text(bool+"", elem));
  }

  /**
   * The byte is written as a signed decimal, so (byte)0xFF becomes "-1".
   */
  void encodeByte(QName name, byte b, Elem parent) {
	Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	checkParentChild(elem, new com.ibm.pvcws.jaxrpc.msg.Text(b+"", elem));
  }

  /**
   * The value is written as a decimal with a leading minus sign for negative values, the same way
   * as in the long and short encoders.
   */
  void encodeInt(QName name, int n, Elem parent) {
	Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	checkParentChild(elem, new com.ibm.pvcws.jaxrpc.msg.Text(n+"", elem));
  }

  void encodeLong(QName name, long n, Elem parent) {
	Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	checkParentChild(elem, new com.ibm.pvcws.jaxrpc.msg.Text(n+"", elem));
  }

  void encodeShort(QName name, short n, Elem parent) {
	Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	checkParentChild(elem, new com.ibm.pvcws.jaxrpc.msg.Text(n+"", elem));
  }

  /**
   * The string goes into a Text node unchanged. Float and double values reach this method already
   * formatted as strings by the caller.
   */
  void encodeString(QName name, String str, Elem parent) {
	com.ibm.pvcws.jaxrpc.msg.Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	checkParentChild(elem, new com.ibm.pvcws.jaxrpc.msg.Text(str, elem));
  }

  /**
   * Record slots are paired with elements by index and the loop stops at the shorter of the two.
   * For example, with three elements and a two-slot record, only the first two are encoded and the
   * third is neither written nor checked.
   */
  protected void encodeComplexType(QName name, ComplexType complexType, Object[] args, 
				 Elem parent) throws IOException	{
	com.ibm.pvcws.jaxrpc.msg.Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	for (int i=0; i<complexType.elements.length && args.length > i; ++i) {
	  encodeElement(complexType.elements[i], args[i], elem);
	}
  }

  /**
   * The element has no content, only xsi:nil="true". encodeElement ignores the returned element.
   */
  protected com.ibm.pvcws.jaxrpc.msg.Elem encodeNil(QName name, 
			   com.ibm.pvcws.jaxrpc.msg.Elem parent) {

	com.ibm.pvcws.jaxrpc.msg.Elem elem = new com.ibm.pvcws.jaxrpc.msg.Elem(name, parent);
	checkParentChild(parent,elem);

	elem.addAttribute(new com.ibm.pvcws.jaxp.util.Attribute(XSI_NIL, "true"));
	return elem;
  }

  /**
   * The output element is looked up among the Body's children, so the reply value sits directly
   * under Body, just as the request does.
   */
  protected Object decodeOperation(com.ibm.pvcws.jaxrpc.msg.Message message) throws IOException, JAXRPCException {
	Object ret = null;
	/* Does operation.out element exist? */
	Body body = message.getEnvelope().getBody();
	if (_output != null)
	  ret = decodeElement(_output, body);
	return ret;
  }

  /**
   * Finds the value by name among the direct children of parent. Array items are gathered from
   * every child with that name, in document order.
   */
  protected Object decodeElement(Element element, com.ibm.pvcws.jaxrpc.msg.Elem parent) 
	throws IOException, JAXRPCException {

	com.ibm.pvcws.jaxrpc.msg.Elem elem;
	// For arrays, elem is the first matching item. With zero items the result is null when
	// optional, and an exception otherwise. An xsi:nil on the only item (as a null array is
	// encoded) makes the whole array null; a nil item among others is a null item.
	elem = parent.getChild(element.name);

	// Text nodes cannot hold child elements, so a Text reached as parent means the reply's shape
	// does not match the description.
	if (parent instanceof com.ibm.pvcws.jaxrpc.msg.Text)
	  throw new JAXRPCException("unexpected Text instead of: " + element.name);

	/* Byte arrays are special -- they are base64 XML strings so they don't
	 * have xsi:nil or a Java array wrapper with multiple XML elements.
	 */
	if ((element.contentType.value != Type.BYTE.value) || !element.isArray) {
	  // The byte-array case skips this check, because its base64 text is taken from parent rather
	  // than from a named child.
	  if (elem == null) {
		if (element.isOptional)
		  return null;
		throw new JAXRPCException("null but not optional: " + element.name);
	  }

	  // A nil on a single value yields null, but only when the element is nillable; otherwise
	  // checkNillable throws.
	  if (elem.getAttribute(XSI_NIL) != null
		  && (!element.isArray || getArraySize(parent, element.name) == 1)) {
		checkNillable(element);
		return null;
	  }
	}

	// i is the write index into each array. The arrays are sized by getArraySize, which uses the
	// same isArrayElement test as the loops, so i never passes the length.
	int i;
	switch (element.contentType.value) {
	case 0: /* boolean */
	  if (element.isArray) {
		if (element.isNillable) {
		  // Nillable arrays decode to wrapper arrays, mirroring the Object[] that encodeElement
		  // expects for them.
		  Boolean[] array = new Boolean[getArraySize(parent, element.name)];
		  i = 0;
		  /* Not efficient, but it works. */
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;

			if (fchild.getAttribute(XSI_NIL) != null) 
			  array[i++] = null;
			else 
			  array[i++] = new Boolean(PrimitiveSerializer.deserializeBoolean(fchild));
		  }
		  return array;
		} else {
		  boolean[] array = new boolean[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;
			array[i++] = PrimitiveSerializer.deserializeBoolean(fchild);
		  }
		  return array;
		}
	  } else {
		return new Boolean(PrimitiveSerializer.deserializeBoolean(elem));
	  }

	case 1: /* byte */
	  if (element.isArray) {
		if (element.isNillable) {
		  Byte[] array = new Byte[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;

			if (fchild.getAttribute(XSI_NIL) != null) 
			  array[i++] = null;
			else 
			  array[i++] = new Byte(PrimitiveSerializer.deserializeByte(fchild));
		  }
		  return array;
		} else {
		  // Reverses the base64 Text that encodeElement writes straight under parent.
		  return PrimitiveSerializer.deserializeBase64Binary(parent);
		}
	  } else {
		return new Byte(PrimitiveSerializer.deserializeByte(elem));
	  }

	case 2: /* short */
	  if (element.isArray) {
		if (element.isNillable) {
		  Short[] array = new Short[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;

			if (fchild.getAttribute(XSI_NIL) != null) 
			  array[i++] = null;
			else 
			  array[i++] = new Short(PrimitiveSerializer.deserializeShort(fchild));
		  }
		  return array;
		} else {
		  short[] array = new short[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;
			array[i++] = PrimitiveSerializer.deserializeShort(fchild);
		  }
		  return array;
		}
	  } else {
		return new Short(PrimitiveSerializer.deserializeShort(elem));
	  } 


	case 3: /* int */
	  if (element.isArray) {
		if (element.isNillable) {
		  Integer[] array = new Integer[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;

			if (fchild.getAttribute(XSI_NIL) != null) 
			  array[i++] = null;
			else 
			  array[i++] = new Integer(PrimitiveSerializer.deserializeInt(fchild));
		  }
		  return array;
		} else {
		  int[] array = new int[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;
			array[i++] = PrimitiveSerializer.deserializeInt(fchild);
		  }
		  return array;
		}
	  } else {
		return new Integer(PrimitiveSerializer.deserializeInt(elem));
	  } 

	case 4: /* long */
	  if (element.isArray) {
		if (element.isNillable) {
		  Long[] array = new Long[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;

			if (fchild.getAttribute(XSI_NIL) != null) 
			  array[i++] = null;
			else 
			  array[i++] = new Long(PrimitiveSerializer.deserializeLong(fchild));
		  }
		  return array;
		} else {
		  long[] array = new long[getArraySize(parent, element.name)];
		  i = 0;
		  for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
			com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
			if (!isArrayElement(fchild, element.name))
			  continue;
			array[i++] = PrimitiveSerializer.deserializeLong(fchild);
		  }
		  return array;      }
	  } else {
		return new Long(PrimitiveSerializer.deserializeLong(elem));
	  } 

	case 5: /* float */
	case 6: /* double */
	case 7: /* string */
	  if (element.isArray) {
		// Float and double arrays also come back as String[]; a nil item requires the element to
		// be nillable.
		String[] array = new String[getArraySize(parent, element.name)];
		i = 0;
		for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
		  com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
		  if (!isArrayElement(fchild, element.name))
			continue;

		  if (fchild.getAttribute(XSI_NIL) != null) {
			checkNillable(element);
			array[i++] = null;
		  } else {
			array[i++] = PrimitiveSerializer.deserializeString(fchild);
		  }
		}
		return array;
	  } else {
		return PrimitiveSerializer.deserializeString(elem);
	  }

	default:
	  checkType(element.contentType, ComplexTypeClass);
	  ComplexType complexType = (ComplexType) element.contentType;
	  if (element.isArray) {
		// Each record is decoded from its own item element, so the names of its fields are looked
		// up only inside that item.
		Object[][] array = new Object[getArraySize(parent, element.name)][];
		i = 0;
		for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
		  com.ibm.pvcws.jaxrpc.msg.Elem fchild = (com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement();
		  if (!isArrayElement(fchild, element.name))
			continue;

		  if (fchild.getAttribute(XSI_NIL) != null) {
			checkNillable(element);
			array[i++] = null;
		  } else {
			array[i++] = decodeComplexType(complexType, fchild);
		  }
		}
		return array;
	  } else {
		return decodeComplexType(complexType, elem);
	  }
	}
  }

  /**
   * The record has one slot per element. Null entries in the element list leave their slot null,
   * and each field is found by name, not by its position in the XML.
   */
  Object[] decodeComplexType(ComplexType complexType, Elem parent) throws IOException, JAXRPCException {
	Object[] record = new Object[complexType.elements.length];
	for (int i=0; i<complexType.elements.length; ++i) {
	  Element element = complexType.elements[i];
	  if (element != null) {
		record[i] = decodeElement(element, parent);
	  }
	}
	return record;
  }

  /**
   * Returns null for a property that was never set.
   */
  String getProperty(String key) {
	return (String)_properties.get(key);
  }

  /**
   * Joins the credentials as "username:password", converts them with the platform default charset
   * and base64-encodes the result for the Basic scheme.
   */
  String getCredentials(String username, String password) throws IOException {
	StringBuffer credentials = new StringBuffer(username);
	credentials.append(":");
	credentials.append(password);
	byte[] creds =
	  com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer.
	  encode_base64(credentials.toString().getBytes());
	return new String(creds);
  }

  void openConnection(URL url) throws IOException {
	/* this connection was previously open */
	if (_connection != null && _inStream != null && _outStream != null)
	  return;

	_connection = (StreamConnection) Connector.open("socket://"+url.getHost()+":"+url.getPort());
	_outStream  = _connection.openOutputStream();
	_inStream   = _connection.openInputStream();
  }

  /**
   * True for 200 through 299 inclusive; 199 and 300 both give false.
   */
  boolean statusOK(int status) {
	return (status < 200 || status >= 300) ? false : true;
  }

  /**
   * Returns "utf-8" when the type has no charset. For "text/xml; charset = 'ISO-8859-1'" it skips
   * to '=', steps past it, skips the spaces, notes the quote and copies up to the closing quote,
   * giving ISO-8859-1.
   */
  String getEncoding(String type) {
	int idx, len;
	StringBuffer enc = new StringBuffer();

	/* look for "charset=...". */
	if ((idx = type.indexOf("charset")) < 0)
	  return "utf-8"; // default encoding

	// idx now points just past the keyword, at either '=' or the whitespace before it.
	idx += "charset".length();

	len = type.length();

	/* Step 1: skip up to '=' */
	while (idx < len && type.charAt(idx) != '=')
	  ++idx;

	/* Step 2: skip '=' */
	++idx;

	/* skip whitespace */
	char ch = 0;
	while (idx < len) {
	  ch = type.charAt(idx);
	  if (!CharUtils.isSpace(ch))
		break;
	  ++idx;
	}

	/* skip optional single or double quote characters. */
	char quote = 0;
	// When the value is unquoted, quote stays 0, so only whitespace or the end of the string stops
	// the copy.
	if (ch == '\'' || ch == '"') {
	  quote = ch;
	  ++idx;
	}

	/* copy the encoding string. */
	while (idx < len) {
	  ch = type.charAt(idx);
	  if (ch == quote || CharUtils.isSpace(ch))
		break;
	  enc.append(ch);
	  ++idx;
	}

	return enc.toString();
  }

  /**
   * Always throws. The message is the faultstring, and a FaultDetailException is attached; it is
   * empty unless a detail handler decodes the first detail entry.
   */
  void raiseSOAPFault(Message reply) throws JAXRPCException {
	Elem elem;
	Elem detail;

	try {
	  // A missing Fault element leads to a NullPointerException on the next call, which is
	  // reported as a missing soap:fault.
	  elem = reply.getEnvelope().getBody().getChild(Message.faultName);
	  detail = elem.getChild(DETAIL_NAME);
	} catch (NullPointerException e) {
	  /* fatal error if anything is wrong with soap:Fault. */
	  throw new JAXRPCException("unable to find soap:fault inside soap"
								+ ":message: " + reply.getQName());
	}

	/* Get faultstring */
	String faultString;
	try {
	  // The first child of faultstring must be a Text node; anything else ends up in the catch
	  // below.
	  faultString = ((Text)elem.getChild(FAULT_STRING_NAME).getChild(0)).getValue();
	} catch (Exception e) {
	  throw new JAXRPCException("unable to find faultString inside soap:fault: " + elem.getQName());
	}

	/* Get detail object */
	javax.microedition.xml.rpc.FaultDetailException fde;
	// Without a detail handler, any detail in the reply is ignored.
	if (_faultDetailHandler == null) {
	  /* empty fault detail exception. */
	  fde = new javax.microedition.xml.rpc.FaultDetailException(null, null);
	} else {
	  if (detail == null || detail.getNbrChildren() == 0) {
		fde = new javax.microedition.xml.rpc.FaultDetailException(null, null);
	  } else {
		/* only the first fault detail element is deserialized. */
		Elem fdElem = detail.getChild(0);
		// The handler chooses the Element from this name. decodeElement then looks for the child
		// by the returned Element's own name, not by fdName.
		QName fdName = fdElem.getQName();
		/* fault detail element. */
		javax.microedition.xml.rpc.Element fdOperationElement 
		  = _faultDetailHandler.handleFault(fdName);
		Object fdObject;
		try {
		  // Decoding failures other than IOException, such as a JAXRPCException, propagate from
		  // here unchanged.
		  fdObject = decodeElement(fdOperationElement, detail);
		  fde = new javax.microedition.xml.rpc.FaultDetailException(fdName, fdObject);
		} catch (IOException e) {
		  throw new JAXRPCException(e);
		}
	  }
	}
	throw new JAXRPCException(faultString, fde);
  }

  /**
   * For example, a String passed where an Integer is expected fails with "expected
   * java.lang.Integer: java.lang.String".
   */
  void checkType(Object obj, Class cls) throws JAXRPCException {
	if (!cls.isInstance(obj))
	  throw new JAXRPCException("expected " + cls.getName() + ": " 
				+ obj.getClass().getName());
  }

  /**
   * Called wherever a null or xsi:nil value is met, on both the encode and the decode side.
   */
  protected void checkNillable(Element element) throws JAXRPCException {
	if (!element.isNillable)
	  throw new JAXRPCException("null or xsi:nil but not nillable: " + element.name);
  }

  /**
   * The child must already name parent as its parent, which the Elem and Text constructors do, or
   * IllegalArgumentException is thrown. Adding twice is harmless, because a child that is already
   * present is not added again.
   */
  public void checkParentChild(Elem parent, Elem child) {
    if (child.getParent() != parent) throw new IllegalArgumentException();
    
    //make sure the child has not already been added
    if (null != parent.getChildren()) {
      for (Enumeration e = parent.getChildren(); e.hasMoreElements(); ) {
        Elem next = (Elem)e.nextElement();
        if (child == next) {
          return;
        }//if
      }//for
    }//if
    
    parent.addChild(child);
  }//checkParentChild()

  /**
   * Counts the direct children that carry the name and are not Text. For <a>1</a><b/><a>2</a> and
   * the name a, the count is 2.
   */
  protected int getArraySize(Elem parent, QName name) throws JAXRPCException {
    	int cnt = 0; 
	for (Enumeration children = parent.getChildren(); children.hasMoreElements(); ) {
	  if (!isArrayElement((com.ibm.pvcws.jaxrpc.msg.Elem)children.nextElement(), name))
		continue;
	  ++cnt;
	}
	return cnt;
  }

  /**
   * Text nodes never match, so mixed text between items does not count as an array entry.
   */
  protected boolean isArrayElement(Elem elem, QName name) {
	if (elem instanceof Text)
	  return false;

	if (!name.equals(elem.getQName()))
	  return false;

	return true;
  }

}//OperationImpl
