package com.valbevan.fusionreactor.plugin.cfg;

/**
 * Stand-in for the host's API: a toggle, posted as true or false.
 */
public class BooleanConfigurationElement extends UxPluginConfigurationElement {
	public final String onLabel;
	public final String offLabel;

	public BooleanConfigurationElement(String label, String key, String description, boolean value, String onLabel, String offLabel) {
		super(label, key, description, String.valueOf(value));
		this.onLabel = onLabel;
		this.offLabel = offLabel;
	}
}
