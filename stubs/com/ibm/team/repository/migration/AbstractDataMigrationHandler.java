// Stand-in for the team server's API: base class of a component's data migration handler.
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

import java.io.InputStream;
import java.io.OutputStream;

/** Exports and imports a component's data during a repository migration. */
public abstract class AbstractDataMigrationHandler {

    public abstract void exportData(OutputStream stream) throws TeamRepositoryException;

    public abstract void importData(InputStream stream) throws TeamRepositoryException;

    /** Returns the registered implementation of a service interface, or null. */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }
}
