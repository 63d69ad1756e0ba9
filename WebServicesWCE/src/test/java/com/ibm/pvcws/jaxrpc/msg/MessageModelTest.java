package com.ibm.pvcws.jaxrpc.msg;

import static org.junit.Assert.*;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.IncParserImpl;
import com.ibm.pvcws.jaxrpc.msg.sax.MessageContentHandler;

import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.Test;

/** Serializing, exclusive canonicalization and incremental parsing of the message model. */
public class MessageModelTest {

  static final String VALUE = "q'&quot;&lt;&amp;&#x9;";
  static final String SOAPENV = "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"";

  /* The Body of a parsed envelope whose Body element is <soapenv:Body ...> + body. */
  static Elem body(String body) throws Exception {
    String env = "<soapenv:Envelope " + SOAPENV + "><soapenv:Body" + body + "</soapenv:Body></soapenv:Envelope>";
    return MessageContentHandler.parse(env.getBytes(StandardCharsets.UTF_8), "UTF-8").getEnvelope().getBody();
  }

  /* Envelope (declaring aa=urn:u) / Body / ns1:op (ns2:z, ns1:m) / ns1:item, ns2:e */
  static Elem op() {
    Envelope env = new Envelope(new Message(), null);
    env.addNSDecl(new NSDecl("aa", "urn:u"));
    Body body = new Body(env, null);
    env.addChild(body);
    Elem op = new Elem(new QName("urn:a", "op"), body);
    body.addChild(op);
    op.addAttribute(new Attribute(new QName("urn:b", "z"), "q'\"<&\t"));
    op.addAttribute(new Attribute(new QName("urn:a", "m"), "1"));
    Elem item = new Elem(new QName("urn:a", "item"), op);
    op.addChild(item);
    item.addChild(new Text("x&y\r", item));
    op.addChild(new Elem(new QName("urn:b", "e"), op));
    return op;
  }

  @Test
  public void toXMLStringPlainAndCanonical() throws Exception {
    String start = "<ns1:op xmlns:ns1=\"urn:a\" xmlns:ns2=\"urn:b\" ns2:z=\"" + VALUE + "\" ns1:m=\"1\">"
      + "<ns1:item>x&amp;y&#xD;</ns1:item>";
    assertEquals(start + "<ns2:e/></ns1:op>", op().toXMLString(false));
    assertEquals(start + "<ns2:e></ns2:e></ns1:op>", op().toXMLString(false, true));
    // an unqualified attribute needs no declaration; an unqualified element under a default namespace undeclares it
    Elem d = body("><op xmlns=\"urn:d\"/>").getChild(0);
    d.addAttribute(new Attribute(new QName("id"), "1"));
    d.addChild(new Elem(new QName("a"), d));
    assertEquals("<op xmlns=\"urn:d\" id=\"1\"><a xmlns=\"\"/></op>", d.toXMLString(false));
  }

  @Test
  public void attributesAddedTwiceAreKeptAndNoneDropped() throws Exception {
    Elem op = body("><op/>").getChild(0);
    org.xml.sax.helpers.AttributesImpl a = new org.xml.sax.helpers.AttributesImpl();
    a.addAttribute("", "x", "x", "CDATA", "1");
    op.addAttributes(a);
    a.clear();
    a.addAttribute("urn:b", "y", "b:y", "CDATA", "2");
    op.addAttributes(a);
    assertEquals("1", op.getAttribute(new QName("x")).value);
    assertEquals("<op xmlns:ns1=\"urn:b\" x=\"1\" ns1:y=\"2\"/>", op.toXMLString(false));
    // an attribute without a local name (as a parser without namespace processing reports it) fails
    a.clear();
    a.addAttribute("", "", "z", "CDATA", "3");
    try {
      new Elem(new QName("p"), null).addAttributes(a);
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void excC14NWithAndWithoutPrefixList() throws Exception {
    String rest = "xmlns:ns1=\"urn:a\" xmlns:ns2=\"urn:b\" ns1:m=\"1\" ns2:z=\"" + VALUE + "\">"
      + "<ns1:item>x&amp;y&#xD;</ns1:item><ns2:e></ns2:e></ns1:op>";
    // unused inherited declarations are dropped, the rest and the attributes are sorted
    assertEquals("<ns1:op " + rest, ExcC14N.excC14N(op()).toXMLString(false, true));
    // a listed prefix is kept even though unused
    assertEquals("<ns1:op xmlns:aa=\"urn:u\" " + rest, ExcC14N.excC14N(op(), "xaa aa").toXMLString(false, true));
    // the apex declares only what it uses itself; xmlns="" only under a rendered non-empty default
    Elem body = body(" xmlns:ns1=\"urn:calc\"><ns1:add><ns1:a>2</ns1:a><a>2</a><x xmlns=\"urn:d\"><b xmlns=\"\"/></x></ns1:add>");
    assertEquals("<soapenv:Body " + SOAPENV + "><ns1:add xmlns:ns1=\"urn:calc\"><ns1:a>2</ns1:a><a>2</a>"
      + "<x xmlns=\"urn:d\"><b xmlns=\"\"></b></x></ns1:add></soapenv:Body>", ExcC14N.excC14N(body).toXMLString(false, true));
  }

  @Test
  public void incParserParsesFragmentInNamespaceContext() throws Exception {
    Elem body = op().getParent();
    byte[] fragment = "<aa:v k=\"1\">x &lt; y</aa:v>\n<soapenv:w/>".getBytes(StandardCharsets.UTF_8);
    Elem doc = new IncParserImpl().parse(fragment, "UTF-8", body).getChild(0);
    assertEquals(2, doc.getNbrChildren());
    Elem v = doc.getChild(0);
    assertEquals(new QName("urn:u", "v"), v.getQName());
    assertEquals("1", v.getAttribute(new QName("k")).value);
    assertEquals("x < y", ((Text)v.getChild(0)).getValue());
    assertEquals(Message.headerName.getNamespaceURI(), doc.getChild(1).getQName().getNamespaceURI());
    assertEquals("<aa:v k=\"1\">x &lt; y</aa:v>", v.toXMLString(false));
    // a prefix bound on two levels (the inner binding wins), and an unqualified context element
    Elem o = body("><p:o xmlns:p=\"urn:1\"><p:i xmlns:p=\"urn:2\"/><c/></p:o>").getChild(0);
    byte[] pv = "<p:v/><v/>".getBytes(StandardCharsets.UTF_8);
    assertEquals(new QName("urn:2", "v"), new IncParserImpl().parse(pv, "UTF-8", o.getChild(0)).getChild(0).getChild(0).getQName());
    assertEquals(new QName("v"), new IncParserImpl().parse(pv, "UTF-8", o.getChild(1)).getChild(0).getChild(1).getQName());
  }
}
