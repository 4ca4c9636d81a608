package com.valbevan.fusionreactor.plugin.cfg;

/**
 * Stand-in for the host's API: what a plug-in answers to a posted form it refused.
 */
public class UxPluginConfigurationResponse {
	public final String title;
	public final String message;

	public UxPluginConfigurationResponse(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
