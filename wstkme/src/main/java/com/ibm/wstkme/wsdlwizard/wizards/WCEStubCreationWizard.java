package com.ibm.wstkme.wsdlwizard.wizards;

/**
 * Wizard to create a Web Service client stub for the WCE platform
 * for a specified WSDL file.
 * 
 */

public class WCEStubCreationWizard extends StubCreationWizard {

	/**
	 * Constructor for WCEStubCreationWizard.
	 */
	public WCEStubCreationWizard() {
		super();
		// StubWizardPage reads this static value. Without DISPLAY_APP_OPTION no option checkboxes
		// are shown.
		StubWizardPage.platform = StubWizardPage.JSR172_WCE;
	}

}
