// Stand-in for the team server's API: base class of every team service.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.server.HostServices;
import com.ibm.team.server.ServerConfiguration;
import com.ibm.team.server.TeamServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of a team service: service lookup, a logger and the service's configuration
 * properties (stored per implementation class).
 */
public abstract class AbstractService {

    /** Lifecycle hook, called by the server once the service is configured. */
    protected void activate() {
    }

    /** Lifecycle hook, called by the server when the service stops. */
    protected void deactivate() {
    }

    /**
     * Returns the registered implementation of a service interface, or null when none is
     * registered.
     */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /** Returns the logger of this service's class. */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /** Returns the value of a configuration property of this service; null or "" when unset. */
    protected String getStringConfigProperty(String name) {
        Object value = getConfigProperty(name);
        return value == null ? null : value.toString();
    }

    private Object getConfigProperty(String name) {
        ServerConfiguration configuration = TeamServer.current().getConfiguration();
        return configuration.getServiceProperty(configuration.getDeclaredClass(getClass()), name);
    }

    /**
     * Returns the value of a boolean configuration property of this service, or null when the
     * property has no value and no declared default.
     */
    protected Boolean getBooleanConfigProperty(String name) throws TeamRepositoryException {
        Object value = getConfigProperty(name);
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    /** Returns this server's public URL, ending with '/'. */
    protected String getPublicRepositoryURL() {
        return TeamServer.current().getPublicUrl();
    }

    /** Returns the URL of the server node that serves the current request. */
    protected String getRequestRepositoryURL() throws TeamRepositoryException {
        return TeamServer.current().getPublicUrl();
    }

    /** Returns the contributor of the current request, or null when there is none. */
    protected IContributorHandle getAuthenticatedContributor() throws TeamRepositoryException {
        return HostServices.currentContributor();
    }
}
