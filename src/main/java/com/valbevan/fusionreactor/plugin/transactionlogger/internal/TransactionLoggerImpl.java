/*
 * Forwards each formatted transaction line, with its application name and time, to the
 * FusionReactor logger service under the transaction log prefix.
 */
package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.transactionlogger.Constants;
import com.valbevan.fusionreactor.plugin.transactionlogger.ITransactionLogger;

public class TransactionLoggerImpl implements ITransactionLogger {

	private IFusionLoggerService loggerService;

	public TransactionLoggerImpl(final IFusionLoggerService loggerService) {
		this.loggerService = loggerService;
	}

	@Override
	public void log(String message, String appName, Long timestamp) {
		// The service is fixed at construction, so a null one makes every call do nothing.
		if (loggerService != null) {
			loggerService.log(Constants.TRANS_LOG_PREFIX, true, null, message, null, appName, timestamp);
		}
	}
}
