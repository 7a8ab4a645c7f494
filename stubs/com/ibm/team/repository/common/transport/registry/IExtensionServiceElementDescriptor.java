// Stand-in for the team server's API: a service declared in an extension.
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * A service object declared by an {@code <extensionService>} element of an extension.
 *
 * @param <T> the service interface
 */
public interface IExtensionServiceElementDescriptor<T> {

    /**
     * Obtains the implementation (once; later calls do nothing).
     */
    void start() throws TeamServiceRegistryException;

    /**
     * Forgets the implementation.
     */
    void stop() throws TeamServiceRegistryException;

    /**
     * @return the implementation, starting the descriptor first if needed
     */
    T getImplementation() throws TeamServiceRegistryException;
}
