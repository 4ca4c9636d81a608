package com.valbevan.fusionreactor.plugin.cfg;

/**
 * Stand-in for the host's API: a text field.
 */
public class StringConfigurationElement extends UxPluginConfigurationElement {
	public StringConfigurationElement(String label, String key, String description, String value) {
		super(label, key, description, value);
	}
}
