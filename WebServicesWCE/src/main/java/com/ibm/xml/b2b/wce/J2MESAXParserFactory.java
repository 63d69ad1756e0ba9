package com.ibm.xml.b2b.wce;

import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * This class extends SAXParserFactory and serves two purposes: to configure a SAXParser and to produce a SAXParser.
 * Create a J2MESAXParserFactory instance and call newSAXParser() method to get one or more parsers. 
 * You can set features for produced parsers by calling methods setFeature() and 
 * setNamespaceAware(boolean), setValidating(boolean).
 * @see javax.xml.parsers.SAXParserFactory
 */
public class J2MESAXParserFactory extends SAXParserFactory {    
    
    private Hashtable features = new Hashtable();
    /**
     * getFeature compares by identity. Every value stored in the table must be one of these two
     * instances, or a true flag would read as false.
     */
    private static final Boolean FALSE = new Boolean(false);
    private static final Boolean TRUE = new Boolean(true);
    private static final String SAX2_FEATURES = "http://xml.org/sax/features/";

    /**
     * Construct a J2MESAXParserFactory.
     */
    public J2MESAXParserFactory() {
        // Only these five names are ever recognized. getFeature rejects any other name, so
        // setFeature cannot add new keys.
        this.features.put(SAX2_FEATURES + "validation", FALSE);
        this.features.put(SAX2_FEATURES + "namespaces", FALSE);
        this.features.put(SAX2_FEATURES + "namespace-prefixes", TRUE);
        this.features.put(SAX2_FEATURES + "external-general-entities", FALSE);
        this.features.put(SAX2_FEATURES + "external-parameter-entities", FALSE);
    }
    
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // The parser receives this factory's feature table along with the two flags.
        return new WCESAXParser(isValidating(), isNamespaceAware(), features);
    }
    
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException,
            SAXNotSupportedException {
        Boolean value = (Boolean)this.features.get(name);
        if (value == null) {
            throw new SAXNotRecognizedException(name);
        }
        // Identity check against TRUE, which is valid because only TRUE or FALSE are ever put in
        // the table.
        return (value == TRUE);
    }
    
    public void setFeature(String name, boolean value) throws ParserConfigurationException,
            SAXNotRecognizedException, SAXNotSupportedException {
        // getFeature runs first so that an unknown name throws SAXNotRecognizedException before
        // anything is stored.
        if (getFeature(name) != value) {
            this.features.put(name, value ? TRUE : FALSE);
        }
    }
    
    /** Set namespaceAware property to a new SAXParsers created. */
    public void setNamespaceAware(boolean awareness) {
        super.setNamespaceAware(awareness);
        // The namespaces and namespace-prefixes entries are always set to opposite values. true
        // gives namespaces=TRUE and namespace-prefixes=FALSE.
        this.features.put(SAX2_FEATURES + "namespaces", awareness ? TRUE : FALSE);
        this.features.put(SAX2_FEATURES + "namespace-prefixes", awareness ? FALSE : TRUE);
    }
    
    /** Set validating property to a new SAXParsers created. */
    public void setValidating(boolean validating) {
        super.setValidating(validating);
        this.features.put(SAX2_FEATURES + "validation", validating ? TRUE : FALSE);
    }

}
