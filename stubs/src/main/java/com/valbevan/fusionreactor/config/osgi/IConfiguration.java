package com.valbevan.fusionreactor.config.osgi;

/**
 * Stand-in for the host's API: the host's own settings, such as "server.start.time".
 */
public interface IConfiguration {
	long getLongValue(String key);
}
