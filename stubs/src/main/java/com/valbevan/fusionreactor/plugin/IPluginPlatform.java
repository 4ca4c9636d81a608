package com.valbevan.fusionreactor.plugin;

/**
 * Stand-in for the host's API: what the host hands a plug-in at init.
 */
public interface IPluginPlatform {
}
