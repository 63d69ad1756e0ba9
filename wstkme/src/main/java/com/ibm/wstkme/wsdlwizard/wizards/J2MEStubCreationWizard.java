package com.ibm.wstkme.wsdlwizard.wizards;

public class J2MEStubCreationWizard extends StubCreationWizard {
	// Sets the static StubWizardPage.platform value before the wizard pages
	// are created.

	public J2MEStubCreationWizard() {
		super();
		// Static and shared, so the most recently constructed wizard decides the page's platform.
		StubWizardPage.platform = StubWizardPage.JSR172_WME
				| StubWizardPage.DISPLAY_APP_OPTION;
	}

}
