package com.valbevan.fusionreactor.capi.log;

/**
 * Stand-in for the host's API: writes messages to the host's named logs.
 */
public interface IFusionLoggerService {
	/**
	 * Appends the message to the log named logName; with withHeader, the timestamp and the
	 * application name stand before it.
	 */
	void log(String logName, boolean withHeader, Object context, String message, Throwable error, String applicationName, Long timestamp);
}
