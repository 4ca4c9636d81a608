package com.valbevan.fusionreactor.plugin.transactionlogger.internal;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.CompleteTransactionFlavor;
import com.valbevan.fusionreactor.plugin.transactionlogger.Constants;
import com.valbevan.fusionreactor.plugin.transactionlogger.ITransactionLogger;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.util.List;

/**
 * The threshold and lists are fixed when the listener is constructed. A configuration change takes
 * effect only in a new listener.
 */
public class TransactionLoggerListener implements ITransactionLifecycleListener {
	private final ITransactionLogger logger;
	private final long runtimeThreshold;
	private final List<String> whiteList;
	private final List<String> blackList;
	private final long serverStartTime;

	public TransactionLoggerListener(final ITransactionLogger transactionLogger, long runtimeThreshold, final List<String> whiteList, final List<String> blackList, final long serverStartTime) {
		this.logger = transactionLogger;
		this.runtimeThreshold = runtimeThreshold;
		this.whiteList = whiteList;
		this.blackList = blackList;
		this.serverStartTime = serverStartTime;
	}

	@Override
	public boolean lifecycleStateWillChange(BaseTransaction transaction, ETransactionStatus oldStatus, ETransactionStatus newStatus) {
        // Only the change to FINISHED is considered, so each transaction is checked once, when it
        // ends.
        if (transaction != null && newStatus == ETransactionStatus.FINISHED) {
            // The threshold is inclusive: with 100, a 100 ms transaction is logged. A threshold of
            // 0 logs everything.
            if (transaction.getDuration() >= runtimeThreshold) {
                if (filterCheck(transaction)) {
                    logTransaction(transaction);
                }
            }
        }
        return false;
	}

	/**
	 * Checks a transactions flavor/subFlavor types against a white & blacklist to determine whether it is to be logged.
	 * All check input is case insensitive. The rules for filtering transactions are as follows:
	 * <ul>
	 *     <li>Whitelist: Any type in the whitelist will be logged.
	 *     Default is blank and will log any transaction type that is not found in the blacklist.</li>
	 *     <li>Blacklist: Any type found in the blacklist will <b>NOT</b> be logged,
	 *     regardless of it also being in the whitelist.</li>
	 * </ul>
	 * @param txn The transaction to check
	 * @return True if the transaction shall be logged.
	 */
	protected boolean filterCheck(BaseTransaction txn) {
		CompleteTransactionFlavor completeTransactionFlavour = txn.getCompleteTransactionFlavour();
		return filterCheck(completeTransactionFlavour.getFlavor(), completeTransactionFlavour.getSubFlavor());
	}

	protected boolean filterCheck(String flavour, String subflavour) {
		List<String> whiteList = getWhiteList();
		List<String> blackList = getBlackList();
		// Entries match either the flavour alone or "flavour:subflavour", e.g. "MongoDB:find". A
		// null subflavour gives "MongoDB:null".
		String completeFlavour = flavour + ':' + subflavour;

		// If no lists have any values in them, default to logging everything.
		if (blackList.isEmpty() && whiteList.isEmpty()) {
			return true;
		}

		// If the blacklist isn't empty and we find one of the types on the blacklist,
		// return false even if it's on the whitelist.
		if (!blackList.isEmpty() &&
				(containsIgnoreCase(blackList, flavour)
						|| containsIgnoreCase(blackList, completeFlavour))) {
			return false;
		}
		// If our whitelist is empty, and we've already passed the blacklist check,
		// return true since forced whitelist wasn't enabled.
		// If the whitelist isn't empty, and we find one of the types in the whitelist return true.
		if (!whiteList.isEmpty() && !(
				containsIgnoreCase(whiteList, flavour)
						|| containsIgnoreCase(whiteList, completeFlavour))) {
			return false;
		}
		return true;
	}

	/**
	 * A match must be the whole string, ignoring case only. Surrounding spaces prevent a match.
	 */
	private boolean containsIgnoreCase(List<String> list, String flavour) {
		for (String s : list) {
			if (s.equalsIgnoreCase(flavour)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * filterCheck reads the lists through these getters, so an override changes the filtering.
	 */
	protected List<String> getWhiteList() {
		return whiteList;
	}

	protected List<String> getBlackList() {
		return blackList;
	}

	private void logTransaction(BaseTransaction txn) {
		if (logger != null) {
			// The entry is stamped with the transaction's end time, not its start time.
			logger.log(formatForLog(txn), txn.getApplicationName().getName(), txn.getEndTime());
		}
	}

	/**
	 * Eleven space-separated fields: start, LOG_VERSION, server start, duration, id, per-flavour
	 * id, parent id, parent per-flavour id, flavour, description, subflavour. Missing values are
	 * written as "" to keep positions fixed.
	 */
	protected String formatForLog(BaseTransaction transaction) {
		StringBuilder logString = new StringBuilder();
		logString.append(transaction.getStartTime()).append(' ');
		logString.append(Constants.LOG_VERSION).append(' ');
		logString.append(serverStartTime).append(' ');
		logString.append(transaction.getDuration()).append(' ');
		logString.append(transaction.getTransactionId()).append(' ');
		logString.append(transaction.getPerFlavorTransactionId()).append(' ');

		logString.append(transaction.hasParent() ? transaction.getParent().getTransactionId() : Constants.FORMAT_ESCAPED_DOUBLE_QUOTE).append(' ');
		logString.append(transaction.hasParent() ? transaction.getParent().getPerFlavorTransactionId() : Constants.FORMAT_ESCAPED_DOUBLE_QUOTE).append(' ');

		logString.append(transaction.getFlavor()).append(' ');
		logString.append(getDescription(transaction)).append(' ');

		logString.append(logStringSubFlavour(transaction.getSubFlavour()));

		return logString.toString();
	}

	protected String logStringSubFlavour(String subFlavour) {
		if (subFlavour != null && !subFlavour.isEmpty()) {
			return subFlavour;
		}
		return Constants.FORMAT_ESCAPED_DOUBLE_QUOTE;
	}

	protected String getDescription(BaseTransaction transaction) {
		StringBuilder stringBuilder = new StringBuilder();
		String description = transaction.getDescription();
		if (description != null && !description.isEmpty()) {
			stringBuilder.append(description);
		}

		String transQuery = (String) getPropertyFromTransaction(transaction, "QueryString");

		if (stringBuilder.length() != 0) {
			// The query is added only if the description has no "?" already. For example,
			// "/app/page" with "a=1" gives "/app/page?a=1".
			if (description != null && !description.contains("?") && transQuery != null && transQuery.length() != 0) {
				stringBuilder.append("?").append(transQuery);
			}
			// Truncation happens after the query is appended, so the limit covers both.
			if (stringBuilder.length() >= Constants.DESC_CHAR_LIMIT) {
				stringBuilder.setLength(Constants.DESC_TRUNCATE_MAX);
				stringBuilder.append("...");
			}
		}
		if (stringBuilder.length() == 0) {
			return Constants.FORMAT_ESCAPED_DOUBLE_QUOTE;
		}

		// Quoting keeps spaces inside one field. Each newline, with any carriage returns before
		// it, becomes one space, so an entry stays on one line. A lone "\r" is left as is.
		return toLogQuotedString(stringBuilder.toString()).replaceAll("(\\r)*\\n", " ");
	}

	private Object getPropertyFromTransaction(BaseTransaction transaction, String path) {
		try {
			return transaction.getProperty(path);
		} catch (BaseTransaction.PathException pe) {
			// The placeholder text is returned as the query, so it can appear after "?" in the
			// description.
			return "<Could not get property: " + path + ">";
		}
	}

	private String toLogQuotedString(String stringToQuote) {
		return StringUtils.toQuotedString(stringToQuote);
	}
}
