package com.ibm.wstkme.wsdlwizard;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in class named in plugin.xml. The wizards reach it through getDefault() for its
 * descriptor (the install location holding the runtime jars) and its dialog settings.
 */
public class WSDLWizardPlugin extends AbstractUIPlugin {

	private static WSDLWizardPlugin plugin;

	/**
	 * Created once by the platform when the plug-in is activated. The plug-in requires
	 * org.eclipse.core.runtime.compatibility, so the platform hands it its descriptor.
	 */
	public WSDLWizardPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static WSDLWizardPlugin getDefault() {
		return plugin;
	}
}
