/*
 * Looks up localized wizard strings in a resource bundle, optionally filling placeholders with
 * MessageFormat.
 */
package com.ibm.wstkme.wsdlwizard.wizards;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class WizardsMessages {

	private static final String BUNDLE_NAME = "com.ibm.wstkme.wsdlwizard.wizards.wizards"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes. A missing bundle makes getBundle throw at that
	 * point.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private WizardsMessages() {

	}

	public static String getString(String key) {
		try {
			return (RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in '!' characters instead of throwing.
			return '!' + key + '!';
		}
	}
	
	public	static String getString(String key, Object[] arguments){
		String tmp = "";
		try{
			tmp= (RESOURCE_BUNDLE.getString(key));
			// Placeholders such as {0} are replaced from arguments in order.
			return MessageFormat.format(tmp, arguments);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
