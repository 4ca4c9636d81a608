package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's API: a plug-in whose settings form the host shows and posts back.
 */
public interface IPlugin {
	void init(IPluginPlatform platform);

	boolean isConfigurable();

	/**
	 * The form's elements, each a UxPluginConfigurationElement.
	 */
	List getUxPluginConfigurationElements();

	/**
	 * Takes the posted form, each field's key with its value, and gives UxPluginConfigurationResponse
	 * objects for what it refused.
	 */
	List configure(Map values);
}
