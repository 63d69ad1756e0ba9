package com.ibm.wstkme.wsdlwizard.wizards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reads and rewrites the main section of META-INF/MANIFEST.MF under a bundle directory. A
 * constructed instance always holds a manifest with a non-empty Bundle-Name.
 */
public class BundleManifestWrapper {

	public static String ATTR_IMPORT_PACKAGE = "Import-Package";
	public static String ATTR_EXPORT_PACKAGE = "Export-Package";
	private static final String ATTR_BUNDLE_NAME = "Bundle-Name";

	private String manifestFileName = null;
	private Manifest bundleManifest = null;

	protected BundleManifestWrapper() {
		;
	}

	public BundleManifestWrapper(String directory) throws IOException {
		// Joined with "/" whatever the platform; java.io.File accepts forward slashes on Windows
		// too.
		manifestFileName = new StringBuffer().append(directory).append("/META-INF/MANIFEST.MF").toString();
		File bmFile = new File(manifestFileName);

		if (!bmFile.exists()) {
			String[] args = new String[] { manifestFileName };
			throw new IOException(WizardsMessages.getString("BundleManifestWrapper.Manifest_not_found", args));
		}

		InputStream iStream = new FileInputStream(bmFile);
		try {
			bundleManifest = new Manifest(iStream);
		} finally {
			iStream.close();
		}

		// Test if the manifest has a Bundle-Name attribute
		boolean foundBundleName = false;
		// Only the main section is checked here and edited by every other method; per-entry
		// sections are written back as read.
		Attributes attrs = bundleManifest.getMainAttributes();
		if (attrs.containsKey(new Attributes.Name(ATTR_BUNDLE_NAME))) {
			String value = attrs.getValue(ATTR_BUNDLE_NAME);
			if (value != null && value.length() > 0) {
				foundBundleName = true;
			}
		}
		if (!foundBundleName) {
			bundleManifest = null;
			String[] args = new String[] { manifestFileName };
			throw new IOException(WizardsMessages.getString("BundleManifestWrapper.Manifest_not_bundle", args));
		}
	}

	/**
	 * Overwrites the same file the manifest was read from.
	 */
	public void save() throws IOException {
		OutputStream oStream = new FileOutputStream(new File(manifestFileName));
		try {
			bundleManifest.write(oStream);
		} finally {
			oStream.close();
		}
	}

	/**
	 * Adds the given value to the given Attribute in the Manifest. Returns true if it modified the manifest. If the
	 * Attribute already existed with ANY value, this call will have no effect.
	 */
	public boolean addAttribute(String attributeName, String attributeValue) {
		boolean result = false;

		Attributes attrs = bundleManifest.getMainAttributes();
		// Attribute names compare case-insensitively, so "import-package" counts as an existing
		// Import-Package.
		if (!attrs.containsKey(new Attributes.Name(attributeName))) {
			// The attribute wasn't there
			// Add it to the Manifest as type "String"
			attrs.putValue(attributeName, attributeValue);
			result = true;
		}
		return result;
	}

	/**
	 * Sets the given Attribute in the Manifest to the given value, replacing any existing value.
	 */
	public void replaceAttribute(String attributeName, String attributeValue) {

		Attributes attrs = bundleManifest.getMainAttributes();
		attrs.putValue(attributeName, attributeValue);
	}

	public void dumpAttributes() {
		Attributes attrs = bundleManifest.getMainAttributes();

		for (Iterator iter = attrs.keySet().iterator(); iter.hasNext();) {
			Object o = iter.next();
			System.out.println("\t" + o + " : " + attrs.getValue((Attributes.Name) o));
		}
	}

	/**
	 * Given values come first, then existing comma-separated tokens not already present, e.g.
	 * values [a, b] with existing "b, c" gives "a,b,c". Tokens are trimmed before they are compared.
	 */
	public void mergeAttributeValues(String attributeName, List values) {

		List valueList = new ArrayList();
		valueList.addAll(values);

		Attributes attrs = bundleManifest.getMainAttributes();
		String existingValue = attrs.getValue(attributeName);

		if (existingValue != null) {
			StringTokenizer st = new StringTokenizer(existingValue, ",");
			while (st.hasMoreElements()) {
				String token = ((String) st.nextElement()).trim();
				if (!valueList.contains(token)) {
					valueList.add(token);
				}
			}
		}

		// Build a Manifest format string from the List; with no values at all the manifest is
		// left as it is.
		StringBuffer newValue = new StringBuffer(200);
		int count = valueList.size();
		if (count == 0)
			return;

		for (int i = 0; i < (count - 1); i++) {
			newValue.append(valueList.get(i)).append(',');
		}
		newValue.append(valueList.get(count - 1));

		attrs.putValue(attributeName, newValue.toString());
	}
}
