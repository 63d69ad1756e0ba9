/*
 * Tests edit a bundle manifest in a fresh temporary folder, then parse it back with
 * java.util.jar.Manifest and check its main attributes. setUp points the static
 * StubCreationWizard.projectPath at that folder before each test, so the static helpers act on it,
 * while BundleManifestWrapper takes the path directly. The tests cover putting new entries at the
 * front of Import-Package and Export-Package, adding a missing header, merging a list, and add
 * versus replace. Two more tests use a blank Bundle-Name and a missing file, where the constructor
 * throws IOException and the helpers still return 1 and change nothing on disk.
 */
package com.ibm.wstkme.wsdlwizard.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bundle manifest of a project's source folder, edited through BundleManifestWrapper
 * and the StubCreationWizard helpers that doFinish (SMF) and the SMF generators call.
 */
public class BundleManifestTest {

	/**
	 * TemporaryFolder gives each test an empty root and deletes it afterwards, so no manifest
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() {
		// The manifest always lives at root/META-INF/MANIFEST.MF, the path both write and read
		// build.
		dir = tmp.getRoot();
		// doFinish records the source folder here before the helpers run.
		StubCreationWizard.projectPath = dir.getPath();
	}

	/**
	 * Callers end the text with an empty line, which closes the main section as the manifest
	 * format expects.
	 */
	private File write(String text) throws IOException {
		File mf = new File(dir, "META-INF/MANIFEST.MF");
		// mkdirs makes META-INF in a fresh folder; its result is ignored, so a failure shows up as
		// an exception from the stream.
		mf.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(mf);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return mf;
	}

	/**
	 * Parses the file again on each call, so it sees only what was saved; Attributes looks names
	 * up case-insensitively.
	 */
	private Attributes read() throws IOException {
		InputStream in = new FileInputStream(new File(dir, "META-INF/MANIFEST.MF"));
		Manifest m = new Manifest(in);
		in.close();
		return m.getMainAttributes();
	}

	@Test
	public void importAndExportPackageAddToEarlierListsAndKeepTheRest() throws IOException {
		write("Manifest-Version: 1.0\nBundle-Name: demo\nImport-Package: org.osgi.framework,org.example.util\n"
				+ "Export-Package: a, calc\nBundle-Activator: a.Act\n\n");
		// "javax.xml.rpc" goes in front of the old list, and the result is 1.
		assertEquals(1, StubCreationWizard.addManifestImportPkg("javax.xml.rpc"));
		StubCreationWizard.addManifestExportClass("calc");
		Attributes a = read();
		assertEquals("javax.xml.rpc,org.osgi.framework,org.example.util", a.getValue("Import-Package"));
		// "calc" was already in "a, calc", so it moves to the front once and the space is dropped:
		// "calc,a".
		assertEquals("calc,a", a.getValue("Export-Package"));
		assertEquals("demo", a.getValue("Bundle-Name"));
		assertEquals("a.Act", a.getValue("Bundle-Activator"));
	}

	@Test
	public void exportPackageIsAddedWhenAbsent() throws IOException {
		write("Manifest-Version: 1.0\nBundle-Name: demo\n\n");
		// With no Export-Package header, the header is created holding just the given value.
		StubCreationWizard.addManifestExportClass("a.b");
		assertEquals("a.b", read().getValue("Export-Package"));
	}

	@Test
	public void exportListIsMergedAfterTheGivenValues() throws IOException {
		write("Manifest-Version: 1.0\nBundle-Name: demo\nExport-Package: b,c\n\n");
		StubCreationWizard.addManifestExportType(Arrays.asList(new String[] { "a", "b" }));
		// Given values come first in order, then old entries not already present: a,b plus c gives
		// "a,b,c".
		assertEquals("a,b,c", read().getValue("Export-Package"));
	}

	@Test
	public void addAttributeLeavesAnExistingValueAndReplaceOverwritesIt() throws IOException {
		write("Manifest-Version: 1.0\nBundle-Name: demo\nimport-package: x\n\n");
		BundleManifestWrapper w = new BundleManifestWrapper(dir.getPath());
		// names compare case-insensitively
		assertFalse(w.addAttribute("Import-Package", "y"));
		// true only when the header was absent and has now been added.
		assertTrue(w.addAttribute("Export-Package", "z"));
		// Changes reach the file only through save.
		w.save();
		assertEquals("x", read().getValue("Import-Package"));
		assertEquals("z", read().getValue("Export-Package"));
		// Overwrites the value that addAttribute kept; it needs another save to be stored.
		w.replaceAttribute("Import-Package", "y");
		w.save();
		assertEquals("y", read().getValue("Import-Package"));
	}

	@Test
	public void aManifestWithoutBundleNameIsNotABundleAndIsLeftAlone() throws IOException {
		// The header is present but empty, which counts as no Bundle-Name.
		File mf = write("Manifest-Version: 1.0\nBundle-Name: \nImport-Package: x\n\n");
		// The length is kept to show later that the file was not rewritten.
		long before = mf.length();
		try {
			new BundleManifestWrapper(dir.getPath());
			fail("not a bundle");
		} catch (IOException e) {
			// The path is the folder plus "/META-INF/MANIFEST.MF", always with a forward slash.
			assertEquals("Manifest " + dir.getPath() + "/META-INF/MANIFEST.MF is not a bundle manifest: it has no Bundle-Name.",
					e.getMessage());
		}
		// the helpers print the failure and go on
		assertEquals(1, StubCreationWizard.addManifestImportPkg("javax.xml.rpc"));
		assertEquals("x", read().getValue("Import-Package"));
		assertEquals(before, mf.length());
	}

	@Test
	public void aMissingManifestIsReportedAndNotCreated() {
		try {
			new BundleManifestWrapper(dir.getPath());
			fail("no manifest");
		} catch (IOException e) {
			assertEquals("Manifest " + dir.getPath() + "/META-INF/MANIFEST.MF not found.", e.getMessage());
		}
		// The list overload also returns 1 and must not create the file or its folder.
		assertEquals(1, StubCreationWizard.addManifestExportClass(Arrays.asList(new String[] { "a" })));
		assertFalse(new File(dir, "META-INF").exists());
	}
}
