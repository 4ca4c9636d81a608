/*
 * Holds a traced transaction's fixed values, with its flavour and subflavour read through the
 * CompleteTransactionFlavor it was built with, its duration as end minus start, and properties
 * looked up by exact name in the given map.
 */
package com.valbevan.apm.transit.txn;

import java.util.Map;

/**
 * Stand-in for the host's API: a transaction the host traced, holding the values it was made with
 * and its named properties (such as "QueryString").
 */
public class BaseTransaction {
	public static class PathException extends Exception {
		public PathException(String message) {
			super(message);
		}
	}

	public static class ApplicationName {
		private final String name;

		public ApplicationName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final long transactionId;
	private final long perFlavorTransactionId;
	private final BaseTransaction parent;
	private final ApplicationName applicationName;
	private final CompleteTransactionFlavor flavour;
	private final String description;
	private final long startTime;
	private final long endTime;
	private final Map<String, Object> properties;

	public BaseTransaction(long transactionId, long perFlavorTransactionId, BaseTransaction parent, String applicationName,
			CompleteTransactionFlavor flavour, String description, long startTime, long endTime, Map<String, Object> properties) {
		this.transactionId = transactionId;
		this.perFlavorTransactionId = perFlavorTransactionId;
		this.parent = parent;
		this.applicationName = new ApplicationName(applicationName);
		this.flavour = flavour;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
		this.properties = properties;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public long getPerFlavorTransactionId() {
		return perFlavorTransactionId;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public BaseTransaction getParent() {
		return parent;
	}

	public ApplicationName getApplicationName() {
		return applicationName;
	}

	public CompleteTransactionFlavor getCompleteTransactionFlavour() {
		return flavour;
	}

	public String getFlavor() {
		return flavour.getFlavor();
	}

	public String getSubFlavour() {
		return flavour.getSubFlavor();
	}

	public String getDescription() {
		return description;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getDuration() {
		return endTime - startTime;
	}

	/**
	 * Gives the named property, or null when the transaction has none of that name.
	 */
	public Object getProperty(String path) throws PathException {
		if (path == null || path.isEmpty()) {
			throw new PathException("No property path given");
		}
		return properties.get(path);
	}
}
