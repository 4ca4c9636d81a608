package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Stand-in for the host's API: a service that the host tells of each transaction's change of state.
 */
public interface ITransactionLifecycleListener {
	boolean lifecycleStateWillChange(BaseTransaction transaction, ETransactionStatus oldStatus, ETransactionStatus newStatus);
}
