// Stand-in for the team server's API: a service registry failure.
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Signals that a service could not be found, started or stopped.
 */
public class TeamServiceRegistryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public TeamServiceRegistryException(String message) {
        super(message);
    }

    public TeamServiceRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
