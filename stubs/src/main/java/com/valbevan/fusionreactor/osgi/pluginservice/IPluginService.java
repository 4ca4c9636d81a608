package com.valbevan.fusionreactor.osgi.pluginservice;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * Stand-in for the host's API: the service through which the host finds a plug-in.
 */
public interface IPluginService {
	IPlugin getPlugin();
}
