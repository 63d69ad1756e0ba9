/*
 * Creates CLDC SAX parsers and keeps their SAX2 feature flags in a table seeded with five standard
 * features. Feature reads and writes go through that table. The namespace-aware and validating
 * setters also copy their flags into it, so the factory settings and the table stay in step.
 */
package com.ibm.xml.b2b.wme;

import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class J2MESAXParserFactory extends SAXParserFactory {
	private Hashtable features;

	private static final Boolean FALSE = new Boolean(false), TRUE = new Boolean(true);

	private static final String SAX2_FEATURES = "http://xml.org/sax/features/";

	public J2MESAXParserFactory() {
		features = new Hashtable();
		features.put(SAX2_FEATURES + "validation", FALSE);
		features.put(SAX2_FEATURES + "namespaces", FALSE);
		features.put(SAX2_FEATURES + "namespace-prefixes", TRUE);
		features.put(SAX2_FEATURES + "external-general-entities", FALSE);
		features.put(SAX2_FEATURES + "external-parameter-entities", FALSE);
	}

	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// Passes the factory's own feature table, along with its validating and namespace-aware
		// settings.
		return new CLDCSAXParser(isValidating(), isNamespaceAware(), features);
	}

	public boolean getFeature(String name)
		throws ParserConfigurationException,
			SAXNotRecognizedException,
			SAXNotSupportedException
	{
		Boolean value = (Boolean) features.get(name);
		if (value == null)
			throw new SAXNotRecognizedException(name);
		// Compares by reference, so it relies on every stored value being one of the shared TRUE
		// or FALSE constants.
		return value == TRUE;
	}

	public void setFeature(String name, boolean value)
		throws ParserConfigurationException,
			SAXNotRecognizedException,
			SAXNotSupportedException
	{
		// Through getFeature, an unknown name throws before any write, so only the preset keys can
		// change.
		if (getFeature(name) != value)
			features.put(name, value ? TRUE : FALSE);
	}

	public void setNamespaceAware(boolean flag) {
		super.setNamespaceAware(flag);
		features.put(SAX2_FEATURES + "namespaces", flag ? TRUE : FALSE);
		// The prefixes feature is set to the opposite: for example, namespace-aware true stores
		// namespaces TRUE and namespace-prefixes FALSE.
		features.put(SAX2_FEATURES + "namespace-prefixes", flag ? FALSE : TRUE);
	}

	public void setValidating(boolean flag) {
		super.setValidating(flag);
		features.put(SAX2_FEATURES + "validation", flag ? TRUE : FALSE);
	}
}
