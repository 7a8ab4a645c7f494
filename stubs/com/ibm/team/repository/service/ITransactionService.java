// Stand-in for the team server's API: repository transactions.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.emf.ecore.EObject;

/** Runs code in repository transactions. */
public interface ITransactionService {

    /** Runs the runnable in a transaction and returns its result. */
    <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;

    /**
     * Queues the post-transaction task registered under (componentId, taskId); once the
     * outermost transaction ends, the task is told whether it succeeded, with {@code state}
     * (may be null).
     */
    void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] state) throws TeamRepositoryException;
}
