package com.ibm.xml.b2b.j2me;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser configured by a J2MESAXParserFactory. Each flavour opens the input
 * (checkInputSource) in its own way; the parsing itself is done by the platform's
 * SAX parser, set up with the factory's flags and features.
 */
public abstract class J2MESAXParser extends SAXParser {

    private SAXParser parser;

    protected J2MESAXParser(boolean validating, boolean namespaceAware, Hashtable features) {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setValidating(validating);
            factory.setNamespaceAware(namespaceAware);
            parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            for (Enumeration e = features.keys(); e.hasMoreElements();) {
                String name = (String)e.nextElement();
                reader.setFeature(name, ((Boolean)features.get(name)).booleanValue());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Makes the input source readable, e.g. opens its system id when it has no byte stream.
     */
    protected abstract void checkInputSource(InputSource in) throws IOException;

    public void parse(InputSource in, DefaultHandler handler) throws SAXException, IOException {
        if (in == null) {
            throw new IllegalArgumentException("InputSource cannot be null");
        }
        checkInputSource(in);
        parser.parse(in, handler);
    }

    public Parser getParser() throws SAXException {
        return parser.getParser();
    }

    public XMLReader getXMLReader() throws SAXException {
        return parser.getXMLReader();
    }

    public boolean isNamespaceAware() {
        return parser.isNamespaceAware();
    }

    public boolean isValidating() {
        return parser.isValidating();
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        parser.setProperty(name, value);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return parser.getProperty(name);
    }
}
