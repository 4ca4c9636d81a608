package com.valbevan.apm.transit.txn;

/**
 * Stand-in for the host's API: a transaction's type (flavour) and subtype (subflavour).
 */
public class CompleteTransactionFlavor {
	private final String flavor;
	private final String subFlavor;

	public CompleteTransactionFlavor(String flavor, String subFlavor) {
		this.flavor = flavor;
		this.subFlavor = subFlavor;
	}

	public String getFlavor() {
		return flavor;
	}

	public String getSubFlavor() {
		return subFlavor;
	}
}
