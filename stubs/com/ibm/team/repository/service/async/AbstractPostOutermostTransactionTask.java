// Stand-in for the team server's API: task told the outcome of an outermost transaction.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * A task queued through
 * {@link com.ibm.team.repository.service.ITransactionService#executeTaskAfterCurrentOutermostTransaction};
 * once the outermost transaction ends, it is told whether it succeeded, with the queued state.
 */
public abstract class AbstractPostOutermostTransactionTask {

    /** The id the task is registered under. */
    public abstract String getTaskId();

    public abstract void transactionFailed(EObject[] transactionalState);

    public abstract void transactionSucceeded(EObject[] transactionalState, boolean wasReadOnly);

    /** Returns the registered implementation of a service interface, or null. */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /** Returns the logger of this task's class. */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
