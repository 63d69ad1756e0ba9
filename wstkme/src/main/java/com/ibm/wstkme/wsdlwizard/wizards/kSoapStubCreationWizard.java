package com.ibm.wstkme.wsdlwizard.wizards;

/**
 * Wizard to create a Web Service kSOAP client stub
 * and sample MIDlet for a specified WSDL file.
 * 
 */

public class kSoapStubCreationWizard extends StubCreationWizard {

	/**
	 * Constructor for kSoapStubCreationWizard.
	 */
	public kSoapStubCreationWizard() {
		super();
		// DISPLAY_APP_OPTION adds the sample MIDlet checkbox, giving 0x28.
		StubWizardPage.platform = (StubWizardPage.KSOAP | StubWizardPage.DISPLAY_APP_OPTION);
	}
}
