// Stand-in for the team server's API: the registry of running services.
package com.ibm.team.repository.common.transport.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the server's services, keyed by service interface. Thread-safe.
 */
public final class TeamServiceRegistry {

    public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    /** Every implementation registered, by class name, also those another one replaced. */
    private final Map<String, Object> implementations = new ConcurrentHashMap<String, Object>();

    private TeamServiceRegistry() {
    }

    /**
     * @return the implementation registered for the interface, or null
     */
    public <T> T getService(Class<T> serviceInterface) {
        @SuppressWarnings("unchecked")
        T service = (T) services.get(serviceInterface);
        return service;
    }

    /**
     * Registers the implementation of a service interface, replacing an earlier one; a null
     * implementation removes the registration.
     *
     * @throws IllegalArgumentException if the implementation does not implement the interface
     */
    public void registerService(Class<?> serviceInterface, Object implementation) {
        if (implementation == null) {
            services.remove(serviceInterface);
            return;
        }
        if (!serviceInterface.isInstance(implementation)) {
            throw new IllegalArgumentException(implementation.getClass().getName() + " does not implement " + serviceInterface.getName());
        }
        services.put(serviceInterface, implementation);
        implementations.put(implementation.getClass().getName(), implementation);
    }

    /**
     * @return a registered implementation whose class has that fully qualified name, or null
     */
    public Object getImplementation(String implementationClassName) {
        return implementations.get(implementationClassName);
    }

    /**
     * Removes all registrations.
     */
    public void clear() {
        services.clear();
        implementations.clear();
    }
}
