// Stand-in for the team server's API: base class of a task the server runs periodically.
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.server.ServerConfiguration;
import com.ibm.team.server.TeamServer;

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

    /** Seconds between two runs: the configured {@code <task id>.fixedDelay}, else a day. */
    public long getFixedDelay() {
        ServerConfiguration configuration = TeamServer.current().getConfiguration();
        Object delay = configuration.getServiceProperty(configuration.getDeclaredClass(getClass()), getTaskId() + ".fixedDelay");
        return delay == null ? 86400 : Long.parseLong(delay.toString());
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
