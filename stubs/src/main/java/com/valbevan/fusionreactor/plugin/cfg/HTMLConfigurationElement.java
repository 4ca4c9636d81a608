package com.valbevan.fusionreactor.plugin.cfg;

/**
 * Stand-in for the host's API: a box of HTML text on the form, not posted.
 */
public class HTMLConfigurationElement extends UxPluginConfigurationElement {
	public final String html;

	public HTMLConfigurationElement(String html) {
		super(null, null, null, null);
		this.html = html;
	}
}
