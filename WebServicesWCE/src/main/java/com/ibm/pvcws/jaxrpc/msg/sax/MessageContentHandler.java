package com.ibm.pvcws.jaxrpc.msg.sax;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxrpc.msg.Body;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Header;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds an Elem tree below the element given to setElem.
 * SOAP Envelope, Header and Body elements become Envelope, Header and Body objects,
 * character content becomes Text. White space between child elements is left out.
 */
public class MessageContentHandler extends DefaultHandler {

  private static SAXParserFactory factory = null;

  /** Root of the tree being built. */
  private Elem root = null;
  /** Element whose content is being read. */
  private Elem current = null;
  /** Namespace declarations for the next element. */
  private Vector nsDecls = null;
  /** Character content not yet added. */
  private StringBuffer text = new StringBuffer();

  /**
   * Parses a SOAP message.
   *
   * @param buffer the message bytes.
   * @param encoding their character encoding.
   * @return the message tree.
   */
  public static Message parse(byte[] buffer, String encoding) throws SAXException {
    MessageContentHandler h = new MessageContentHandler();
    h.setElem(new Message());
    InputSource in = new InputSource(new ByteArrayInputStream(buffer));
    in.setEncoding(encoding);
    try {
      synchronized (MessageContentHandler.class) {
        if (factory == null) {
          factory = SAXParserFactory.newInstance();
          factory.setNamespaceAware(true);
        }
      }
      factory.newSAXParser().parse(in, h);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
    return((Message)h.getElem());
  }

  /** Sets the element the parsed content is added to. */
  public void setElem(Elem elem) {
    root = elem;
    current = elem;
  }

  /** @return The element given to setElem, holding the parsed content. */
  public Elem getElem() {
    return(root);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (nsDecls == null) nsDecls = new Vector();
    nsDecls.addElement(new NSDecl(prefix == null ? "" : prefix, uri));
  }

  public void startElement(String uri, String localName, String qName, Attributes attrs)
  throws SAXException {
    addText(false);
    QName name = new QName(uri == null ? "" : uri, localName);
    Elem e = null;
    if (name.equals(Message.envelopeName))    e = new Envelope(current, nsDecls); else
    if (name.equals(Message.headerName))      e = new Header(current, nsDecls); else
    if (name.equals(Message.bodyName))        e = new Body(current, nsDecls); else
      e = new Elem(name, current, nsDecls);
    nsDecls = null;
    if (attrs.getLength() > 0) e.addAttributes(attrs);
    current.addChild(e);
    current = e;
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    addText(current.getNbrChildren() == 0);
    current = current.getParent();
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    text.append(ch, start, length);
  }

  /* Adds the pending character content as Text; white space only if keepSpaces. */
  private void addText(boolean keepSpaces) {
    if (text.length() == 0) return;
    Text t = new Text(text.toString(), current);
    text.setLength(0);
    if (keepSpaces || !t.isAllSpaces()) current.addChild(t);
  }
}
