/*
 * Stand-in for the Eclipse 2 plug-in model class org.eclipse.core.runtime.model.PluginModel,
 * which no package registry serves. Only the member the plug-in calls: getLocation().
 */
package org.eclipse.core.runtime.model;

/**
 * A plug-in as read from its manifest: where it was loaded from.
 */
public abstract class PluginModel {

	private String location;

	protected PluginModel(String location) {
		this.location = location;
	}

	/**
	 * The URL string of the plug-in's install folder, e.g. "file:/eclipse/plugins/x_1.0/".
	 */
	public String getLocation() {
		return location;
	}
}
