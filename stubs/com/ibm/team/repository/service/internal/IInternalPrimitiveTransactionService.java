// Stand-in for the team server's API: repository database transactions.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Runs code in repository database transactions and returns its result. */
public interface IInternalPrimitiveTransactionService {

    /** Runs the runnable in a transaction at read-uncommitted isolation. */
    Object runReadUncommittedTransaction(IRepositoryRunnable runnable) throws TeamRepositoryException;

    /** Runs the runnable in a transaction. */
    Object runInTransaction(boolean readOnly, IRepositoryRunnable runnable) throws TeamRepositoryException;
}
