// Stand-in for the team server's API: base class of a task the server runs periodically.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task the server runs periodically: {@link #runTask()} runs again {@link #getFixedDelay()}
 * seconds after the previous run.
 */
public abstract class AbstractAutoScheduledTask {

    /** The id of the task. */
    public abstract String getTaskId();

    /** Does one run of the task. */
    protected abstract void runTask() throws TeamRepositoryException;

    /** Seconds between two runs; a day unless configured otherwise. */
    public long getFixedDelay() {
        return 86400;
    }

    /** Returns the registered implementation of a service interface, or null. */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /** Returns the logger of this task's class. */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
