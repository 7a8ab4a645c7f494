/*
 * Tracks the snapshot contributions to this bundle's snapshotDescriptor extension point, keyed by
 * snapshot name, and builds a service and a descriptor for each name on first request. The
 * constructor calls start() on the ExtensionReader base, and handleExtensionAdded and
 * handleExtensionRemoved record or drop the contributed elements. getSnapshotService and
 * getSnapshotDescriptor build their entries from those elements and keep them until an extension
 * is removed or the reader stops. The public methods touch the maps and the listener list only
 * while holding the private lock object, and INSTANCE is the one registry that exists, since the
 * constructor is private.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionReader;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Snapshot registry.
 */
public class DataWarehouseRegistry extends ExtensionReader {

    /**
     * The bundle and extension point ids go to ExtensionReader; the other constants name the
     * element and the attributes read from each contribution.
     */
    private static final String BUNDLE_ID = "com.ibm.team.datawarehouse.service";
    private static final String EXTENSION_POINT_ID = "snapshotDescriptor";
    private static final String SNAPSHOT_ELEMENT_NAME = "snapshot";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String FACTORY_CLASS_ATTRIBUTE = "factoryClass";

    /**
     * Created when the class loads, so the constructor's start() runs at that point.
     */
    public static final DataWarehouseRegistry INSTANCE = new DataWarehouseRegistry();

    /**
     * Defines the known snapshot names; getSnapshotNames and the bulk register and unregister
     * loops iterate it in insertion order.
     */
    private final Map<String, IConfigurationElement> configurationElements;
    /**
     * Holds only descriptors whose start() succeeded; registerService adds them and
     * unregisterService removes them.
     */
    private final Map<String, IExtensionServiceElementDescriptor<ISnapshotExtensionService>> extensionServiceElements;
    /**
     * A name is missing here when it was never requested or when building its descriptor failed.
     */
    private final Map<String, ISnapshotDescriptor> snapshotDescriptors;
    /**
     * A LinkedList so that listeners can be added at either end.
     */
    private final LinkedList<IListener> snapshotListeners;
    /**
     * Entries are dropped together with their descriptor in unregisterDescriptor.
     */
    private final Map<ISnapshotDescriptor, GenerationContext> generationContexts;
    private final Object lock;

    /**
     * The registry only stores and returns listeners; none of its code calls handleEvent.
     */
    public interface IListener {
        void handleEvent(String eventType, String snapshotName);
    }

    private DataWarehouseRegistry() {
        super(BUNDLE_ID, EXTENSION_POINT_ID);
        this.configurationElements = new LinkedHashMap<String, IConfigurationElement>();
        this.extensionServiceElements = new LinkedHashMap<String, IExtensionServiceElementDescriptor<ISnapshotExtensionService>>();
        this.snapshotDescriptors = new LinkedHashMap<String, ISnapshotDescriptor>();
        this.snapshotListeners = new LinkedList<IListener>();
        this.generationContexts = new LinkedHashMap<ISnapshotDescriptor, GenerationContext>();
        this.lock = new Object();
        // Runs last, after every map exists, because the extension handlers write into them.
        start();
    }

    /**
     * The returned array is a copy, so callers can loop over it without holding the lock while the
     * map changes.
     */
    public String[] getSnapshotNames() {
        synchronized (lock) {
            Set<String> snapshotNames = configurationElements.keySet();
            return snapshotNames.toArray(new String[snapshotNames.size()]);
        }
    }

    /**
     * Orders the names after the base class starts, e.g. contributions "b" then "a" make
     * getSnapshotNames return [a, b].
     */
    protected void started() {
        super.started();
        sortConfigurationElements();
    }

    /**
     * Clears the built services, descriptors and listeners before the base class stops;
     * configurationElements is not cleared here.
     */
    protected void stopped() {
        synchronized (lock) {
            extensionServiceElements.clear();
            snapshotDescriptors.clear();
            snapshotListeners.clear();
        }
        super.stopped();
    }

    /**
     * The lock is taken per name, so other threads can interleave between names; failures are
     * gathered and reported in one exception after every name is tried. registerService logs start
     * failures itself, so only exceptions that escape it are listed.
     */
    public void registerAllServices() throws TeamRepositoryException {
        List<String> notRegistered = new ArrayList<String>();
        for (String snapshotName : getSnapshotNames()) {
            try {
                synchronized (lock) {
                    registerService(snapshotName);
                }
            } catch (Exception e) {
                notRegistered.add(snapshotName);
            }
        }
        if (!notRegistered.isEmpty()) {
            throw new TeamRepositoryException("snapshot services not registered " + notRegistered);
        }
    }

    /**
     * An exception thrown by a service's stop() lands in the list, and the remaining names are
     * still processed.
     */
    public void unregisterAllServices() throws TeamRepositoryException {
        List<String> notUnregistered = new ArrayList<String>();
        for (String snapshotName : getSnapshotNames()) {
            try {
                synchronized (lock) {
                    unregisterService(snapshotName);
                }
            } catch (Exception e) {
                notUnregistered.add(snapshotName);
            }
        }
        if (!notUnregistered.isEmpty()) {
            throw new TeamRepositoryException("snapshot services not unregistered " + notUnregistered);
        }
    }

    /**
     * Registers lazily on first request. Returns null for an unknown name, a snapshot without
     * an extensionService child (of several, the first is used), a failed start, a null implementation, or any exception,
     * which is logged.
     */
    public ISnapshotService getSnapshotService(String snapshotName) {
        synchronized (lock) {
            try {
                // Does nothing when the name is already registered, so repeated calls reuse the
                // started descriptor.
                registerService(snapshotName);
                IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = extensionServiceElements.get(snapshotName);
                if (extensionServiceElement == null) {
                    return null;
                }
                ISnapshotExtensionService extensionService = extensionServiceElement.getImplementation();
                if (extensionService == null) {
                    return null;
                }
                return extensionService.getSnapshotService();
            } catch (Exception e) {
                // The error is logged and the method falls through to return null.
                Util.getLog().error(e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Builds the descriptor on first use; returns null for an unknown name or a failed build,
     * because registerDescriptor logs rather than throws.
     */
    public ISnapshotDescriptor getSnapshotDescriptor(String snapshotName) throws TeamRepositoryException {
        synchronized (lock) {
            ISnapshotDescriptor descriptor = snapshotDescriptors.get(snapshotName);
            if (descriptor == null) {
                registerDescriptor(snapshotName);
            }
            return snapshotDescriptors.get(snapshotName);
        }
    }

    /**
     * Checks generationContexts first, then asks IComponentMetadataProviderManagerService for a
     * context by the descriptor's name, passing null as the second argument.
     */
    public GenerationContext getGenerationContext(ISnapshotDescriptor snapshotDescriptor) throws TeamRepositoryException {
        synchronized (lock) {
            GenerationContext generationContext = generationContexts.get(snapshotDescriptor);
            if (generationContext == null) {
                try {
                    IComponentMetadataProviderManagerService service = OsgiServicesManager.INSTANCE.getServiceByClass(IComponentMetadataProviderManagerService.class);
                    generationContext = service.getGenerationContext(snapshotDescriptor.getName(), null);
                } catch (TeamServiceRegistryException e) {
                    // A service lookup failure is logged and turned into a TeamRepositoryException
                    // with a fixed message.
                    Util.getLog().error(e.getMessage(), e);
                    throw new TeamRepositoryException("The data warehouse schema can only be created if IComponentMetadataProviderManagerService is available");
                }
            }
            return generationContext;
        }
    }

    /**
     * Listeners added here come before those already present in getSnapshotListeners.
     */
    public void addFirstSnapshotListener(IListener listener) {
        synchronized (lock) {
            snapshotListeners.addFirst(listener);
        }
    }

    public void addLastSnapshotListener(IListener listener) {
        synchronized (lock) {
            snapshotListeners.addLast(listener);
        }
    }

    /**
     * Removes only the first listener that equals the argument.
     */
    public void removeSnapshotListener(IListener listener) {
        synchronized (lock) {
            snapshotListeners.remove(listener);
        }
    }

    public IListener[] getSnapshotListeners() {
        synchronized (lock) {
            return snapshotListeners.toArray(new IListener[snapshotListeners.size()]);
        }
    }

    /**
     * Only "snapshot" elements are taken, and true reports them as handled. A repeated name
     * replaces the earlier element but keeps its position; a new name added after started() goes
     * at the end, not in sorted order.
     */
    protected boolean handleExtensionAdded(IConfigurationElement element) {
        if (element.getName().equals(SNAPSHOT_ELEMENT_NAME)) {
            String snapshotName = element.getAttribute(NAME_ATTRIBUTE);
            synchronized (lock) {
                configurationElements.put(snapshotName, element);
            }
            return true;
        }
        return false;
    }

    /**
     * Each cleanup step is caught and logged separately, so a failing service stop does not
     * prevent the descriptor from being dropped.
     */
    protected boolean handleExtensionRemoved(IConfigurationElement element) {
        if (element.getName().equals(SNAPSHOT_ELEMENT_NAME)) {
            String snapshotName = element.getAttribute(NAME_ATTRIBUTE);
            synchronized (lock) {
                configurationElements.remove(snapshotName);
                try {
                    unregisterService(snapshotName);
                } catch (Exception e) {
                    Util.getLog().error(e.getMessage(), e);
                }
                try {
                    unregisterDescriptor(snapshotName);
                } catch (Exception e) {
                    Util.getLog().error(e.getMessage(), e);
                }
                snapshotListeners.remove(snapshotName);
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the LinkedHashMap so that its insertion order becomes the natural String order,
     * which is case-sensitive: "B" sorts before "a".
     */
    private void sortConfigurationElements() {
        List<String> snapshotNames = new ArrayList<String>(configurationElements.keySet());
        Collections.sort(snapshotNames);
        Map<String, IConfigurationElement> unsortedElements = new LinkedHashMap<String, IConfigurationElement>(this.configurationElements);
        this.configurationElements.clear();
        for (String snapshotName : snapshotNames) {
            this.configurationElements.put(snapshotName, unsortedElements.get(snapshotName));
        }
    }

    /**
     * The descriptor is stored only after factory.init returns, so a failure leaves no entry and
     * the next request tries again.
     */
    private void registerDescriptor(String snapshotName) throws TeamRepositoryException {
        ISnapshotDescriptor descriptor = snapshotDescriptors.get(snapshotName);
        if (descriptor == null) {
            AbstractTableDescriptorFactory factory = null;
            IConfigurationElement element = configurationElements.get(snapshotName);
            if (element != null) {
                try {
                    // Instantiates the class named by the factoryClass attribute; a class that is
                    // not an AbstractTableDescriptorFactory fails the cast and is logged.
                    factory = (AbstractTableDescriptorFactory)element.createExecutableExtension(FACTORY_CLASS_ATTRIBUTE);
                    descriptor = DatawarehouseFactory.eINSTANCE.createSnapshotDescriptor();
                    descriptor.setName(snapshotName);
                    descriptor.setVersion(element.getAttribute(VERSION_ATTRIBUTE));
                    // The factory fills the new descriptor using the metadata service, with the
                    // local provider type.
                    factory.init(OsgiServicesManager.INSTANCE.getServiceByClass(IMetaDataService.class), descriptor, IInternalDataWarehouseService.ProviderType.local);
                    snapshotDescriptors.put(snapshotName, descriptor);
                } catch (Exception e) {
                    Util.getLog().error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Also drops the generation context stored for that descriptor.
     */
    private void unregisterDescriptor(String snapshotName) throws TeamRepositoryException {
        ISnapshotDescriptor snapshotDescriptor = snapshotDescriptors.remove(snapshotName);
        if (snapshotDescriptor != null) {
            generationContexts.remove(snapshotDescriptor);
        }
    }

    /**
     * Does nothing when the name is already registered, unknown, or has no extensionService child.
     * The descriptor is stored only after start() succeeds, so a failed start is retried on the
     * next call.
     */
    @SuppressWarnings("unchecked")
    private void registerService(String snapshotName) {
        IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = extensionServiceElements.get(snapshotName);
        if (extensionServiceElement == null) {
            IConfigurationElement element = configurationElements.get(snapshotName);
            if (element != null) {
                IConfigurationElement[] children = element.getChildren("extensionService");
                // The first extensionService child is the snapshot service; a second one, the rename service, is not
                // registered.
                if (children.length >= 1) {
                    IConfigurationElement child = children[0];
                    extensionServiceElement = new ExtensionServiceElementDescriptor(child, ISnapshotExtensionService.class);
                    try {
                        extensionServiceElement.start();
                        extensionServiceElements.put(snapshotName, extensionServiceElement);
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Removes the entry before stopping it, so the entry is gone even if stop() throws, and that
     * exception reaches the caller.
     */
    private void unregisterService(String snapshotName) throws TeamServiceRegistryException {
        IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = extensionServiceElements.remove(snapshotName);
        if (extensionServiceElement != null) {
            extensionServiceElement.stop();
        }
    }

}
