/*
 * Tests the SAX parser factory's default and changed features, then parses one small prefixed
 * document twice: once from a byte stream with namespaces off, and once from a file URL with
 * namespaces on. Both parses feed a Names handler whose recorded string is compared with the
 * expected output.
 */
package com.ibm.xml.b2b.wce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.SAXParser;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.helpers.DefaultHandler;

/** The parser factory's features, and parsing from a byte stream and a URL system id. */
public class J2MESAXParserFactoryTest {

  static final String F = "http://xml.org/sax/features/";
  static final String DOC = "<p:a xmlns:p=\"urn:x\" k=\"v\"><p:b>text</p:b></p:a>";

  /**
   * Records each start tag as [uri|local|qName|attribute count], followed by any character data,
   * in the order the parser calls them.
   */
  static class Names extends DefaultHandler {
    StringBuffer seen = new StringBuffer();
    public void startElement(String uri, String local, String qName, Attributes atts) {
      seen.append("[" + uri + "|" + local + "|" + qName + "|" + atts.getLength() + "]");
    }
    public void characters(char[] ch, int start, int len) {
      seen.append(ch, start, len);
    }
  }

  @Test
  public void features() throws Exception {
    J2MESAXParserFactory f = new J2MESAXParserFactory();
    // By default namespaces is off and namespace-prefixes is on.
    assertFalse(f.getFeature(F + "namespaces"));
    assertTrue(f.getFeature(F + "namespace-prefixes"));
    assertFalse(f.newSAXParser().isNamespaceAware());

    f.setNamespaceAware(true);
    f.setValidating(true);
    f.setFeature(F + "external-general-entities", true);
    assertTrue(f.isNamespaceAware());
    assertTrue(f.getFeature(F + "namespaces"));
    // Once namespace awareness is set, namespace-prefixes reads as off.
    assertFalse(f.getFeature(F + "namespace-prefixes"));
    assertTrue(f.getFeature(F + "validation"));
    assertTrue(f.getFeature(F + "external-general-entities"));
    SAXParser p = f.newSAXParser();
    assertTrue(p.isNamespaceAware());
    assertTrue(p.isValidating());
    try {
      // An unknown feature is rejected, and the exception message is the full feature URI.
      f.setFeature(F + "unknown", true);
      fail();
    } catch (SAXNotRecognizedException e) {
      assertEquals(F + "unknown", e.getMessage());
    }
  }

  @Test
  public void parseByteStreamWithoutNamespaces() throws Exception {
    Names h = new Names();
    new J2MESAXParserFactory().newSAXParser()
      .parse(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)), h);
    // namespace-prefixes is on: the xmlns attribute is reported with the others
    assertEquals("[||p:a|2][||p:b|0]text", h.seen.toString());
  }

  @Test
  public void parseURLSystemIdWithNamespaces() throws Exception {
    // The document is written to a temporary file so that it can be parsed through its file URI as
    // a system id.
    File doc = File.createTempFile("doc", ".xml");
    doc.deleteOnExit();
    Files.write(doc.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
    J2MESAXParserFactory f = new J2MESAXParserFactory();
    f.setNamespaceAware(true);
    Names h = new Names();
    f.newSAXParser().parse(doc.toURI().toString(), h);
    // With namespaces on, the uri and local name are filled and the xmlns attribute is no longer
    // counted, so p:a reports one attribute instead of two.
    assertEquals("[urn:x|a|p:a|1][urn:x|b|p:b|0]text", h.seen.toString());
  }
}
