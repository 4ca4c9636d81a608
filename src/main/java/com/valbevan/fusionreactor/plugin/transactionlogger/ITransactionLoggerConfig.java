/*
 * Declares a contract for reading logger settings and for applying a new string-to-string
 * dictionary of settings.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger;

import java.io.IOException;
import java.util.Dictionary;
import java.util.List;

public interface ITransactionLoggerConfig {
	public boolean isActive();

	public long getThreshold();

	public long getStartTime();

	public List<String> getWhiteList();

	public List<String> getBlackList();

	/**
	 * Declared to throw IOException, so callers must handle failure while applying configuration.
	 */
	public void update(Dictionary<String, String> config) throws IOException;
}
