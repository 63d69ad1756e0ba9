/*
 * Checks the plug-in's resources with no workbench running. One test scans every .java file under
 * src/main/java for literal keys passed to WizardsMessages.getString, checks each key against the
 * bundle, and checks that a key called with arguments has a message containing {0}. The other test
 * parses plugin.xml from the classpath and compares its plug-in id, plug-in class, icon and four
 * wizard entries with the messages and classes they name.
 */
package com.ibm.wstkme.wsdlwizard.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ui.INewWizard;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Without a workbench: what plugin.xml registers exists, and every text the wizards read
 * is in their message bundle.
 */
public class PluginResourcesTest {

	/**
	 * Loaded by base name with the default locale, so the key checks do not go through
	 * WizardsMessages.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ibm.wstkme.wsdlwizard.wizards.wizards");

	@Test
	public void everyMessageKeyTheCodeReadsResolves() throws Exception {
		// Group 1 is the quoted key; group 2 matches only if a comma follows, e.g. getString("K",
		// args) gives "K" and ",", while getString("K") leaves group 2 null. Keys built at run
		// time are not found.
		Pattern call = Pattern.compile("WizardsMessages\\.getString\\(\"([^\"]+)\"(\\s*,)?");
		// The path is relative to the working directory, so the test must run from the module
		// root.
		List<Path> files = Files.walk(Paths.get("src/main/java")).filter(p -> p.toString().endsWith(".java"))
				.collect(Collectors.toList());
		int keys = 0;
		for (Path f : files) {
			// find steps through every call in the whole file text, across line breaks.
			Matcher m = call.matcher(new String(Files.readAllBytes(f), "UTF-8"));
			while (m.find()) {
				keys++;
				String key = m.group(1);
				assertTrue(key, BUNDLE.containsKey(key));
				if (m.group(2) != null)
					assertTrue(key + " takes {0}", BUNDLE.getString(key).contains("{0}"));
			}
		}
		// At least 28 matches are required, so a pattern that stopped matching would fail instead
		// of passing on nothing.
		assertTrue(keys >= 28);
		// The message starts with a space; the "X" prefix makes that space visible in the expected
		// text.
		assertEquals("X Web Service Client Stub Generator", "X" + WizardsMessages.getString("StubWizardPage.Web_Service_Client_Stub_Generator"));
		// "SMF" fills {0}.
		assertEquals("This wizard creates a new SMF web service client stub from a WSDL document.",
				WizardsMessages.getString("StubWizardPage.This_wizard_creates_a_new", new String[] { "SMF" }));
	}

	@Test
	public void pluginXmlRegistersThePluginClassAndTheFourWizardsWithTheirIcon() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/plugin.xml"));
		Element plugin = doc.getDocumentElement();
		String id = plugin.getAttribute("id");
		// the status of every CoreException the wizard throws names this plug-in
		assertEquals(id, WizardsMessages.getString("StubCreationWizard.wsdlwizard"));
		// initialize=false loads the class without running its static initializers, so no plug-in
		// or UI code runs.
		assertTrue(AbstractUIPlugin.class.isAssignableFrom(Class.forName(plugin.getAttribute("class"), false, getClass().getClassLoader())));

		String icon = WizardsMessages.getString("StubWizardPage_icon");
		String prefix = "platform:/plugin/" + id + "/";
		assertTrue(icon, icon.startsWith(prefix));
		// What follows the platform:/plugin/<id>/ prefix must exist as a resource at the classpath
		// root.
		assertNotNull(icon, getClass().getResource("/" + icon.substring(prefix.length())));

		NodeList wizards = doc.getElementsByTagName("wizard");
		assertEquals(4, wizards.getLength());
		// The first category element is used, and every wizard must name its id.
		String category = ((Element) doc.getElementsByTagName("category").item(0)).getAttribute("id");
		for (int i = 0; i < wizards.getLength(); i++) {
			Element w = (Element) wizards.item(i);
			Class c = Class.forName(w.getAttribute("class"), false, getClass().getClassLoader());
			assertTrue(StubCreationWizard.class.isAssignableFrom(c) && INewWizard.class.isAssignableFrom(c));
			assertEquals(category, w.getAttribute("category"));
			assertNotNull(getClass().getResource("/" + w.getAttribute("icon")));
			// On failure the message names the wizard class.
			assertFalse(c.getName(), w.getAttribute("name").length() == 0);
		}
	}
}
