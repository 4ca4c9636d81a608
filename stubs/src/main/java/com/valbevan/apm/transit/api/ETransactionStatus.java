package com.valbevan.apm.transit.api;

/**
 * Stand-in for the host's API: the states a transaction goes through.
 */
public enum ETransactionStatus {
	RUNNING, FINISHED
}
