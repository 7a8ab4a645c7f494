// Stand-in for the team server's API: a service declared in an extension.
package com.ibm.team.repository.common.transport.registry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;

/**
 * The service object declared by {@code <extensionService implementationClass="fully.qualified.Class"/>}.
 * The implementation is the server's registered service of that class when there is one, else a
 * new instance created from the element.
 *
 * @param <T> the service interface
 */
public class ExtensionServiceElementDescriptor<T> implements IExtensionServiceElementDescriptor<T> {

    /** The attribute naming the implementation class. */
    public static final String IMPLEMENTATION_CLASS = "implementationClass";

    private final IConfigurationElement element;

    private final Class<T> serviceInterface;

    private T implementation;

    public ExtensionServiceElementDescriptor(IConfigurationElement extensionServiceElement, Class<T> serviceInterface) {
        this.element = extensionServiceElement;
        this.serviceInterface = serviceInterface;
    }

    public synchronized void start() throws TeamServiceRegistryException {
        if (implementation != null) {
            return;
        }
        String className = element.getAttribute(IMPLEMENTATION_CLASS);
        if (className == null) {
            throw new TeamServiceRegistryException("<" + element.getName() + "> has no " + IMPLEMENTATION_CLASS + " attribute");
        }
        Object object = TeamServiceRegistry.INSTANCE.getImplementation(className);
        if (object == null) {
            try {
                object = element.createExecutableExtension(IMPLEMENTATION_CLASS);
            } catch (CoreException e) {
                throw new TeamServiceRegistryException("Cannot create " + className, e);
            }
        }
        if (!serviceInterface.isInstance(object)) {
            throw new TeamServiceRegistryException(className + " does not implement " + serviceInterface.getName());
        }
        implementation = serviceInterface.cast(object);
    }

    public synchronized void stop() throws TeamServiceRegistryException {
        implementation = null;
    }

    public synchronized T getImplementation() throws TeamServiceRegistryException {
        if (implementation == null) {
            start();
        }
        return implementation;
    }
}
