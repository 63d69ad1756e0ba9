/*
 * Runs the WSDL-to-Java generator on a one-operation WSDL in a temporary folder, then passes the
 * text it leaves in the StubWriterFile system property to getFilenameFromGenerator and checks the
 * returned relative path. The wizard instance is made without running its constructor, so only
 * stateless methods can be called on it. A second test passes text without the tags and expects a
 * CoreException whose status names the plug-in and a fixed message.
 */
package com.ibm.wstkme.wsdlwizard.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.wstkme.generators.WSDL2MEjava;

/**
 * doFinish finds the stub to open from the generator's StubWriterFile text.
 */
public class StubFileNameTest {

	/**
	 * JFace's Wizard constructor needs an SWT display, which no machine here has, and
	 * getFilenameFromGenerator uses no state: the wizard is allocated without its constructor.
	 */
	private static StubCreationWizard wizard() throws Exception {
		// theUnsafe is a private static field, so it is made accessible and read with a null
		// receiver.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// All fields of the new instance stay null, zero or false.
		return (StubCreationWizard) ((sun.misc.Unsafe) f.get(null)).allocateInstance(StubCreationWizard.class);
	}

	/**
	 * One rpc/literal operation, add, taking two ints and returning one, on service CalcService;
	 * single quotes avoid escaping.
	 */
	private static final String WSDL = "<definitions name='Calc' targetNamespace='urn:calc'"
			+ " xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
			+ " xmlns:tns='urn:calc' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
			+ "<message name='addRequest'><part name='a' type='xsd:int'/><part name='b' type='xsd:int'/></message>"
			+ "<message name='addResponse'><part name='r' type='xsd:int'/></message>"
			+ "<portType name='Calc'><operation name='add'><input message='tns:addRequest'/>"
			+ "<output message='tns:addResponse'/></operation></portType>"
			+ "<binding name='CalcBinding' type='tns:Calc'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
			+ "<operation name='add'><soap:operation soapAction=''/>"
			+ "<input><soap:body use='literal' namespace='urn:calc'/></input>"
			+ "<output><soap:body use='literal' namespace='urn:calc'/></output></operation></binding>"
			+ "<service name='CalcService'><port name='Calc' binding='tns:CalcBinding'>"
			+ "<soap:address location='http://localhost:8080/calc'/></port></service></definitions>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theStubTheGeneratorNamesIsFoundUnderTheSourceFolder() throws Exception {
		File wsdl = tmp.newFile("calc.wsdl");
		Files.write(wsdl.toPath(), WSDL.getBytes("UTF-8"));
		File src = tmp.newFolder("src");
		// what doFinish runs for the WCE wizard with package a.b
		StubWizardPage.platform = StubWizardPage.JSR172_WCE;
		// -F names the generator factory, -p the package, -o the output folder; the WSDL path
		// comes last.
		new WSDL2MEjava().doGenerate(new String[] { "-F", "com.ibm.wstkme.generators.Jsr172GeneratorFactory", "-p", "a.b",
				"-o", src.getPath(), wsdl.getPath() });
		// The property is read right after doGenerate, in the same JVM that set it.
		String name = wizard().getFilenameFromGenerator(System.getProperty("StubWriterFile"));
		// Package a.b becomes the folder path a/b with the platform separator.
		assertTrue(name, name.startsWith("a" + File.separator + "b" + File.separator));
		// The name has no suffix: if it is a/b/N, then src/a/b/NStub.java must exist.
		assertTrue(name, new File(src, name + "Stub.java").isFile());
	}

	@Test
	public void textWithoutTheTagsIsACoreExceptionOfThisPlugin() throws Exception {
		try {
			// The text has no tags to find.
			wizard().getFilenameFromGenerator("nothing written");
			fail("no tags");
		} catch (CoreException e) {
			// The status carries this plug-in's id, which PluginResourcesTest ties to plugin.xml.
			assertEquals("com.ibm.wstkme.wsdlwizard", e.getStatus().getPlugin());
			assertEquals("Unable to process the WSDL source.", e.getStatus().getMessage());
		}
	}
}
