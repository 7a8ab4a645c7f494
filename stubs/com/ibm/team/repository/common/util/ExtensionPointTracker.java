// Stand-in for the team server's API: follows the contributions to one extension point.
package com.ibm.team.repository.common.util;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Reads the configuration elements of one extension point from the Eclipse extension registry and
 * reports those of extensions added or removed later. Used by the extension readers.
 */
final class ExtensionPointTracker {

    /**
     * Receives the top-level configuration elements of the extensions.
     */
    interface Handler {
        void added(IConfigurationElement element);

        void removed(IConfigurationElement element);
    }

    private final String namespace;

    private final String extensionPointId;

    private final Handler handler;

    private IExtensionRegistry registry;

    private IRegistryEventListener listener;

    ExtensionPointTracker(String namespace, String extensionPointId, Handler handler) {
        this.namespace = namespace;
        this.extensionPointId = extensionPointId;
        this.handler = handler;
    }

    /**
     * Starts listening and hands every present element to the handler.
     *
     * @return false if there is no extension registry (nothing was read)
     */
    synchronized boolean open() {
        if (listener != null) {
            return true;
        }
        IExtensionRegistry r = RegistryFactory.getRegistry();
        if (r == null) {
            return false;
        }
        IRegistryEventListener l = new IRegistryEventListener() {
            public void added(IExtension[] extensions) {
                for (IExtension extension : extensions) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        handler.added(element);
                    }
                }
            }

            public void removed(IExtension[] extensions) {
                for (IExtension extension : extensions) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        handler.removed(element);
                    }
                }
            }

            public void added(IExtensionPoint[] extensionPoints) {
            }

            public void removed(IExtensionPoint[] extensionPoints) {
            }
        };
        r.addListener(l, namespace + '.' + extensionPointId);
        registry = r;
        listener = l;
        for (IConfigurationElement element : r.getConfigurationElementsFor(namespace, extensionPointId)) {
            handler.added(element);
        }
        return true;
    }

    /**
     * Stops listening.
     */
    synchronized void close() {
        if (listener != null) {
            registry.removeListener(listener);
            listener = null;
            registry = null;
        }
    }

    @Override
    public String toString() {
        return namespace + '.' + extensionPointId;
    }
}
