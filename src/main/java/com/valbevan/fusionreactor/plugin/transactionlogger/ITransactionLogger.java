package com.valbevan.fusionreactor.plugin.transactionlogger;

/**
 * A transaction logger that can be used by other bundles in FusionReactor. This is a facade interface around the core
 * logging services of FusionReactor and as such interacts with the logging system in use by FusionReactor so should be
 * in sync with other logs produced by FusionReactor.
 * 
 */
public interface ITransactionLogger {

	/**
	 * Log a message for a given application at the given time.
	 * 
	 * @param message - The message to log.
	 * @param appName - The application producing this transaction.
	 * @param time    - The time originally associated with this transaction.
	 */
	public void log(String message, String appName, Long time);

}
