package com.valbevan.fusionreactor.plugin.cfg;

/**
 * Stand-in for the host's API: one element of a plug-in's settings form. A field has a label, the
 * key it is posted under, a description and its current value.
 */
public abstract class UxPluginConfigurationElement {
	public final String label;
	public final String key;
	public final String description;
	public final String value;

	protected UxPluginConfigurationElement(String label, String key, String description, String value) {
		this.label = label;
		this.key = key;
		this.description = description;
		this.value = value;
	}
}
