package com.ibm.wstkme.wsdlwizard.wizards;

public class SMFStubCreationWizard extends StubCreationWizard {
	// Sets the static StubWizardPage.platform value before the wizard pages
	// are created.
	public SMFStubCreationWizard() {
		super();
		// Static and shared, so the most recently constructed wizard decides the page's platform.
		StubWizardPage.platform = StubWizardPage.JSR172_SMF;
	}

}
