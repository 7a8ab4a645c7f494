// Stand-in for the team server's API: base class of a handler of server URL renames.
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Applies a rename of server URLs (old URL to new URL) to a component's data. */
public abstract class AbstractServerRenameHandler {

    /** Handles the rename; {@code urlChanges} maps each old URL to its new URL. */
    public abstract void handleRenameEvent(Map<String, String> urlChanges) throws TeamRepositoryException;

    /**
     * Changes to the server's configuration files: service class to (property to new value), or
     * null for none.
     */
    @SuppressWarnings("rawtypes")
    public abstract Map<Class, Map<String, String>> getTeamServerPropertiesConfigurationFileChanges();

    /** The id of this repository's root item, from the item service. */
    protected UUID getRepoRootId() throws TeamRepositoryException {
        return getService(IRepositoryItemService.class).getRepositoryRoot().getItemId();
    }

    /** Returns the registered implementation of a service interface, or null. */
    protected <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /** Returns the logger of this handler's class. */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
