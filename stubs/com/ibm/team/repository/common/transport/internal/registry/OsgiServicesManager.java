// Stand-in for the team server's API: service lookup by interface.
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

/**
 * Looks services up by interface, in {@link TeamServiceRegistry#INSTANCE}.
 */
public final class OsgiServicesManager {

    public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

    private OsgiServicesManager() {
    }

    /**
     * @return the registered implementation of the interface
     * @throws TeamServiceRegistryException when none is registered
     */
    public <T> T getServiceByClass(Class<T> serviceInterface) throws TeamServiceRegistryException {
        T service = TeamServiceRegistry.INSTANCE.getService(serviceInterface);
        if (service == null) {
            throw new TeamServiceRegistryException("No service registered for " + serviceInterface.getName());
        }
        return service;
    }
}
