/*
 * Serves data-warehouse metadata: snapshot names, per-snapshot services, local and remote snapshot
 * descriptors, extension descriptor lists, and configuration values. The inner SnapshotRegistry
 * records each snapshot extension element by name and builds services, descriptors and table
 * descriptor factories lazily on first request, caching them in maps that are accessed under a
 * lock. activate starts the three registries and deactivate stops them in reverse order.
 * setDbProperties stores the database vendor and schema prefix, and when either changes it asks
 * the registry to rebuild the remote table descriptors. The remaining getters read configuration
 * properties and map them onto the service enums, throwing when a value cannot be matched.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.AuthenticationTypeDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IServerRenameService;
import com.ibm.team.datawarehouse.service.ISnapshotExtensionService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IUrlAliasMappingService;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Implements IMetaDataService. Snapshot queries go to snapshotRegistry, XDC file and
 * authentication type lists go to their own registries, and settings are read through the property
 * getters inherited from AbstractService.
 */
public class MetaDataService extends AbstractService implements IMetaDataService {

    /**
     * This reader reads the extensions for the snapshotDescriptor extension point.
     */
    private class SnapshotRegistry extends ExtensionRegistryReader<String> {

        /**
         * Combined with the namespace passed to the super constructor, this names the extension
         * point whose elements this reader receives.
         */
        private static final String EXTENSION_POINT_ID = "snapshotDescriptor"; //$NON-NLS-1$
        
        private static final String SNAPSHOT_ELEMENT_NAME = "snapshot"; //$NON-NLS-1$

        private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

        private static final String DISPLAY_NAME_ATTRIBUTE = "displayName"; //$NON-NLS-1$

        private static final String TYPE_ATTRIBUTE = "type"; //$NON-NLS-1$

        private static final String VERSION_ATTRIBUTE = "version"; //$NON-NLS-1$

        /**
         * Class attribute used to build the local table descriptor factory. The remote factory
         * uses REMOTE_FACTORY_CLASS_ATTRIBUTE instead, so a snapshot can declare either factory,
         * both, or neither.
         */
        private static final String FACTORY_CLASS_ATTRIBUTE = "factoryClass"; //$NON-NLS-1$

        private static final String REMOTE_FACTORY_CLASS_ATTRIBUTE = "remoteFactoryClass"; //$NON-NLS-1$

        /**
         * Only the value "true", in any letter case, marks a snapshot service as hidden. A missing
         * attribute or any other value leaves it visible.
         */
        private static final String HIDDEN_ATTRIBUTE = "hidden"; //$NON-NLS-1$
        
        /**
         * A TreeMap, so getSnapshotNames returns the names sorted. Entries are keyed by the name
         * attribute, and a second element with the same name replaces the first.
         */
        private final Map<String,IConfigurationElement> configurationElements; 
        
        /**
         * Holds started descriptors for the first "extensionService" child of each snapshot
         * element. An entry is added only after start() returns without throwing.
         */
        private final Map<String,IExtensionServiceElementDescriptor<ISnapshotExtensionService>> snapshotExtensionServiceElements;

        /**
         * Same as the map above, but for the second "extensionService" child, which supplies the
         * server rename service.
         */
        private final Map<String,IExtensionServiceElementDescriptor<IServerRenameService>> serverRenameExtensionServiceElements;

        /**
         * Local and remote descriptors are always created together by registerDescriptor and
         * removed together by unregisterDescriptor.
         */
        private final Map<String,ISnapshotDescriptor> localSnapshotDescriptors;

        private final Map<String,ISnapshotDescriptor> remoteSnapshotDescriptors;

        /**
         * Holds at most one factory per snapshot name, so a factory is created and initialised
         * only once until the snapshot is unregistered.
         */
        private final Map<String,AbstractTableDescriptorFactory> localTableDescriptorFactories; 

        private final Map<String,AbstractTableDescriptorFactory> remoteTableDescriptorFactories; 

        /**
         * Create an initialize an instance of this reader.
         */
        @SuppressWarnings("hiding")
        public SnapshotRegistry() {
            super("com.ibm.team.datawarehouse.service", EXTENSION_POINT_ID); //$NON-NLS-1$

            configurationElements = new TreeMap<String,IConfigurationElement>();

            snapshotExtensionServiceElements = new HashMap<String,IExtensionServiceElementDescriptor<ISnapshotExtensionService>>();

            serverRenameExtensionServiceElements = new HashMap<String,IExtensionServiceElementDescriptor<IServerRenameService>>();

            localSnapshotDescriptors = new HashMap<String,ISnapshotDescriptor>();

            remoteSnapshotDescriptors = new HashMap<String,ISnapshotDescriptor>();

            localTableDescriptorFactories = new HashMap<String,AbstractTableDescriptorFactory>();

            remoteTableDescriptorFactories = new HashMap<String,AbstractTableDescriptorFactory>();
        }
        
        /* javadoc comment inherited */
        @Override
        protected void handleStopped() {
            // Empties every cache, so after a restart each service, descriptor and factory is
            // rebuilt lazily from the newly read elements.
            synchronized(lock) {
                configurationElements.clear();
                
                snapshotExtensionServiceElements.clear();

                serverRenameExtensionServiceElements.clear();

                localSnapshotDescriptors.clear();

                remoteSnapshotDescriptors.clear();

                localTableDescriptorFactories.clear();

                remoteTableDescriptorFactories.clear();
            }
        }

        /**
         * @return The names of the available snapshots configured on this server.
         */
        public String[] getSnapshotNames() {
            synchronized(lock) {
                // The key set is copied into an array while the lock is held, so the caller gets a
                // fixed, sorted copy and not a live view.
                Set<String> snapshotNames = configurationElements.keySet();
                return snapshotNames.toArray(new String[snapshotNames.size()]);
            }
        }
        
        /**
         * @param snapshotName The name of the snapshot service to retrieve.
         * @return The snapshot service that handles the specified snapshot.
         */
        public ISnapshotService getSnapshotService(String snapshotName) {
            synchronized(lock) {
                try {
                    // Lazily registers the service on first use. The result is null when no
                    // element has this name, when the element has no "extensionService" child,
                    // when the implementation is null, or when an exception is thrown (it is
                    // logged here).
                    IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = snapshotExtensionServiceElements.get(snapshotName);
                    if (extensionServiceElement == null) {
                        extensionServiceElement = registerSnapshotService(snapshotName);
                    }
                    if (extensionServiceElement == null) {
                        return null;
                    }
    
                    ISnapshotExtensionService extensionService = extensionServiceElement.getImplementation();
                    if (extensionService == null) {
                        return null;
                    }
                    return extensionService.getSnapshotService();
                } catch (Exception e) {
                    getLog().error(e.getMessage(), e);
                }
                return null;
            }
        }

        /**
         * @param snapshotName The name of the server rename service to retrieve.
         * @return The snapshot service that handles the specified server rename.
         */
        public IServerRenameService getServerRenameService(String snapshotName) {
            synchronized(lock) {
                try {
                    // Uses the same lookup-then-register pattern as getSnapshotService, but reads
                    // the second "extensionService" child. Snapshots that declare only one child
                    // therefore always return null here.
                    IExtensionServiceElementDescriptor<IServerRenameService> extensionServiceElement = serverRenameExtensionServiceElements.get(snapshotName);
                    if (extensionServiceElement == null) {
                        extensionServiceElement = registerServerRenameService(snapshotName);
                    }
                    if (extensionServiceElement == null) {
                        return null;
                    }
    
                    IServerRenameService extensionService = extensionServiceElement.getImplementation();
                    if (extensionService == null) {
                        return null;
                    }
                    return extensionService;
                } catch (Exception e) {
                    getLog().error(e.getMessage(), e);
                }
                return null;
            }
        }

        /**
         * @param snapshotName The name of the snapshot to retrieve.
         * @return The local snapshot descriptor that describes the specified snapshot.
         * @throws TeamRepositoryException
         */
        public ISnapshotDescriptor getLocalSnapshotDescriptor(String snapshotName) throws TeamRepositoryException {
            synchronized(lock) {
                // If the descriptor is missing, registerDescriptor creates both the local and the
                // remote descriptor. A name with no configuration element still gets a descriptor:
                // it carries the name but has no version and no factory.
                ISnapshotDescriptor snapshotDescriptor = localSnapshotDescriptors.get(snapshotName);
                if (snapshotDescriptor == null) {
                    registerDescriptor(snapshotName);
                }
                return localSnapshotDescriptors.get(snapshotName);
            }
        }

        /**
         * @param snapshotName The name of the snapshot to retrieve.
         * @return The remote snapshot descriptor that describes the specified snapshot.
         * @throws TeamRepositoryException
         */
        public ISnapshotDescriptor getRemoteSnapshotDescriptor(String snapshotName) throws TeamRepositoryException {
            synchronized(lock) {
                // Same lazy creation as the local variant. Looking up a remote descriptor first
                // also builds the local one, because registerDescriptor needs the local tables.
                ISnapshotDescriptor snapshotDescriptor = remoteSnapshotDescriptors.get(snapshotName);
                if (snapshotDescriptor == null) {
                    registerDescriptor(snapshotName);
                }
                return remoteSnapshotDescriptors.get(snapshotName);
            }
        }

        /**
         * Called when a database property changes in order to recreate all the table descriptors.
         */
        public void recreateTableDescriptors() {
            // Step one clears the table list of each remote descriptor that has a remote factory.
            // Descriptors without a factory keep their tables, because nothing below would refill
            // them.
            for (ISnapshotDescriptor snapshotDescriptor : remoteSnapshotDescriptors.values()) {
                AbstractTableDescriptorFactory tableDescriptorFactory;
                tableDescriptorFactory = remoteTableDescriptorFactories.get(snapshotDescriptor.getName());
                if (tableDescriptorFactory != null) {
                    snapshotDescriptor.getTableDescriptors().clear();
                }
            }
            try {
                // The COMMON_SNAPSHOT factory is rebuilt before every other one, and the loop
                // below skips it so it is rebuilt only once. A failure here is logged and the
                // other snapshots are still rebuilt.
                AbstractTableDescriptorFactory tableDescriptorFactory = remoteTableDescriptorFactories.get("COMMON_SNAPSHOT"); //$NON-NLS-1$
                if (tableDescriptorFactory != null) {
                    tableDescriptorFactory.recreateTableDescriptors();
                }
            } catch (TeamRepositoryException e) {
                getLog().error(e.getMessage(), e);
            }
            for (ISnapshotDescriptor snapshotDescriptor : remoteSnapshotDescriptors.values()) {
                String snapshotName = snapshotDescriptor.getName();
                if (snapshotName.equals("COMMON_SNAPSHOT")) { //$NON-NLS-1$
                    continue;
                }
                AbstractTableDescriptorFactory tableDescriptorFactory = remoteTableDescriptorFactories.get(snapshotName);
                if (tableDescriptorFactory != null) {
                    try {
                        // Each factory is rebuilt inside its own try block, so one failing
                        // snapshot does not stop the rest. Its local tables are still merged in
                        // afterwards.
                        tableDescriptorFactory.recreateTableDescriptors();
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                    ISnapshotDescriptor localSnapshotDescriptor = localSnapshotDescriptors.get(snapshotName);
                    if (localSnapshotDescriptor != null) {
                        // Any local table whose name the rebuilt remote descriptor does not
                        // already have is added as an EcoreUtil deep copy, so the local and remote
                        // models never share EObjects. Tables the remote factory produced with the
                        // same name win. Local descriptors themselves are not rebuilt here.
                        for (ITableDescriptor tableDescriptor : localSnapshotDescriptor.getTableDescriptors()) {
                            if (snapshotDescriptor.getTableDescriptor(tableDescriptor.getName()) == null) {
                                snapshotDescriptor.getTableDescriptors().add((ITableDescriptor)EcoreUtil.copy((EObject)tableDescriptor));
                            }
                        }
                    }
                }
            }
        }

        /* javadoc comment inherited */
        @Override
        protected String handleExtensionAdded(IConfigurationElement element) {

            // Only "snapshot" elements are recorded. Their name becomes the key returned for this
            // extension, and any other element yields null.
            if (element.getName().equals(SNAPSHOT_ELEMENT_NAME)) {
                String snapshotName = element.getAttribute(NAME_ATTRIBUTE);
                synchronized(lock) {
                    configurationElements.put(snapshotName, element);
                }
                return snapshotName;
            }
            return null;
        }
        
        /* javadoc comment inherited */
        @Override
        protected void handleExtensionRemoved(IConfigurationElement element, String snapshotName) {
            if (element.getName().equals(SNAPSHOT_ELEMENT_NAME)) {
                // Each teardown step runs in its own try block, so a failure in one is logged and
                // the others still run. The name is removed from configurationElements first, so a
                // lookup during teardown cannot re-register it.
                synchronized(lock) {
                    configurationElements.remove(snapshotName);
                    try {
                        unregisterSnapshotService(snapshotName);
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                    try {
                        unregisterServerRenameService(snapshotName);
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                    try {
                        unregisterDescriptor(snapshotName);
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                }
            }
        }
        
        /**
         * Builds the local descriptor before the remote one, because the remote descriptor is
         * seeded from the local tables. Name, dbName and qualifiedDbName are all set to the
         * snapshot name. The descriptor is cached before the factory is tried, so a failing
         * factory is logged and leaves a descriptor with no tables. Example: for snapshot "S" that
         * declares only factoryClass, the local descriptor gets a factory, and the remote
         * descriptor gets no factory but receives copies of the local tables.
         */
        private void registerDescriptor(String snapshotName) throws TeamRepositoryException {
            ISnapshotDescriptor localSnapshotDescriptor = localSnapshotDescriptors.get(snapshotName);
            if (localSnapshotDescriptor == null) {
                localSnapshotDescriptor = DatawarehouseFactory.eINSTANCE.createSnapshotDescriptor();
                localSnapshotDescriptor.setName(snapshotName);
                localSnapshotDescriptor.setDbName(snapshotName);
                localSnapshotDescriptor.setQualifiedDbName(snapshotName);
                localSnapshotDescriptors.put(snapshotName, localSnapshotDescriptor);
                IConfigurationElement element = configurationElements.get(snapshotName);
                if (element != null) {
                    localSnapshotDescriptor.setVersion(element.getAttribute(VERSION_ATTRIBUTE));
                    try {
                        AbstractTableDescriptorFactory localTableDescriptorFactory = localTableDescriptorFactories.get(snapshotName);
                        if ((localTableDescriptorFactory == null) && (element.getAttribute(FACTORY_CLASS_ATTRIBUTE) != null)) {
                            localTableDescriptorFactory = (AbstractTableDescriptorFactory)element.createExecutableExtension(FACTORY_CLASS_ATTRIBUTE);
                            // The factory is given this service and the descriptor it fills,
                            // tagged as the local provider type. The remote branch below passes
                            // the remote descriptor and the remote type.
                            localTableDescriptorFactory.init(MetaDataService.this, localSnapshotDescriptor, IInternalDataWarehouseService.ProviderType.local);
                            localTableDescriptorFactories.put(snapshotName, localTableDescriptorFactory);
                        }
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                }
            }
            ISnapshotDescriptor remoteSnapshotDescriptor = remoteSnapshotDescriptors.get(snapshotName);
            if (remoteSnapshotDescriptor == null) {
                remoteSnapshotDescriptor = DatawarehouseFactory.eINSTANCE.createSnapshotDescriptor();
                remoteSnapshotDescriptor.setName(snapshotName);
                remoteSnapshotDescriptor.setDbName(snapshotName);
                remoteSnapshotDescriptor.setQualifiedDbName(snapshotName);
                remoteSnapshotDescriptors.put(snapshotName, remoteSnapshotDescriptor);
                IConfigurationElement element = configurationElements.get(snapshotName);
                if (element != null) {
                    remoteSnapshotDescriptor.setVersion(element.getAttribute(VERSION_ATTRIBUTE));
                    try {
                        AbstractTableDescriptorFactory remoteTableDescriptorFactory = remoteTableDescriptorFactories.get(snapshotName);
                        if ((remoteTableDescriptorFactory == null) && (element.getAttribute(REMOTE_FACTORY_CLASS_ATTRIBUTE) != null)) {
                            remoteTableDescriptorFactory = (AbstractTableDescriptorFactory)element.createExecutableExtension(REMOTE_FACTORY_CLASS_ATTRIBUTE);
                            remoteTableDescriptorFactory.init(MetaDataService.this, remoteSnapshotDescriptor, IInternalDataWarehouseService.ProviderType.remote);
                            remoteTableDescriptorFactories.put(snapshotName, remoteTableDescriptorFactory);
                        }
                    } catch (Exception e) {
                        getLog().error(e.getMessage(), e);
                    }
                }
                // This merge runs only when the remote descriptor has just been created. A table
                // name the remote factory already produced is kept, and the others are deep-copied
                // from the local descriptor.
                for (ITableDescriptor tableDescriptor : localSnapshotDescriptor.getTableDescriptors()) {
                    if (remoteSnapshotDescriptor.getTableDescriptor(tableDescriptor.getName()) == null) {
                        remoteSnapshotDescriptor.getTableDescriptors().add((ITableDescriptor)EcoreUtil.copy((EObject)tableDescriptor));
                    }
                }
            }
        }

        /**
         * Drops both descriptors and both factories for the name. No factory method is called, and
         * the next lookup builds fresh instances.
         */
        private void unregisterDescriptor(String snapshotName) throws TeamRepositoryException {
            localSnapshotDescriptors.remove(snapshotName);
            remoteSnapshotDescriptors.remove(snapshotName);
            localTableDescriptorFactories.remove(snapshotName);
            remoteTableDescriptorFactories.remove(snapshotName);
        }
            

        /**
         * Builds the snapshot service from the first "extensionService" child, then configures it.
         * The snapshot name is set as given. The display name falls back to the snapshot name when
         * the attribute is null or empty. The type is matched case-insensitively to local, remote
         * or both: "Both" gives both, while any other value or null leaves the type untouched. The
         * hidden flag is set as described on HIDDEN_ATTRIBUTE.
         */
        private IExtensionServiceElementDescriptor<ISnapshotExtensionService> registerSnapshotService(String snapshotName) {
            IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = snapshotExtensionServiceElements.get(snapshotName);
            if (extensionServiceElement == null) {
                IConfigurationElement element = configurationElements.get(snapshotName);
                if (element != null) {
                    IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
                    // An element with no "extensionService" child leaves the result null and
                    // caches nothing.
                    if (children.length >= 1) {
                        IConfigurationElement child = children[0];
                        extensionServiceElement = new ExtensionServiceElementDescriptor<ISnapshotExtensionService>(child, ISnapshotExtensionService.class);
                        try {
                            extensionServiceElement.start();
                            // The descriptor is cached right after start() succeeds and before the
                            // service is configured. Later calls take the cached descriptor and do
                            // not configure the service again.
                            snapshotExtensionServiceElements.put(snapshotName, extensionServiceElement);
                            ISnapshotExtensionService extensionService = extensionServiceElement.getImplementation();
                            if (extensionService != null) {
                                ISnapshotService snapshotService = extensionService.getSnapshotService();
                                if (snapshotService != null) {
                                    snapshotService.setSnapshotName(snapshotName);
                                    String displayName = element.getAttribute(DISPLAY_NAME_ATTRIBUTE);
                                    if ((displayName == null) || (displayName.length() == 0)) {
                                        displayName = snapshotName;
                                    }
                                    snapshotService.setDisplayName(displayName);
                                    String type = element.getAttribute(TYPE_ATTRIBUTE);
                                    if (ISnapshotService.SnapshotType.local.name().equalsIgnoreCase(type)) {
                                        snapshotService.setSnapshotType(ISnapshotService.SnapshotType.local);
                                    } else if (ISnapshotService.SnapshotType.remote.name().equalsIgnoreCase(type)) {
                                        snapshotService.setSnapshotType(ISnapshotService.SnapshotType.remote);
                                    } else if (ISnapshotService.SnapshotType.both.name().equalsIgnoreCase(type)) {
                                        snapshotService.setSnapshotType(ISnapshotService.SnapshotType.both);
                                    }
                                    String hidden = element.getAttribute(HIDDEN_ATTRIBUTE);
                                    if (hidden == null) {
                                        snapshotService.setHidden(false);
                                    } else if ("true".equalsIgnoreCase(hidden)) { //$NON-NLS-1$
                                        snapshotService.setHidden(true);
                                    } else {
                                        snapshotService.setHidden(false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            getLog().error(e.getMessage(), e);
                        }
                    }
                }
            }
            return extensionServiceElement;
        }
        
        private void unregisterSnapshotService(String snapshotName) throws TeamServiceRegistryException {
            // The descriptor is removed from the cache before it is stopped, so it is gone even if
            // stop() throws.
            IExtensionServiceElementDescriptor<ISnapshotExtensionService> extensionServiceElement = snapshotExtensionServiceElements.remove(snapshotName);
            if (extensionServiceElement != null) {
                extensionServiceElement.stop();
            }
        }

        private IExtensionServiceElementDescriptor<IServerRenameService> registerServerRenameService(String snapshotName) {
            IExtensionServiceElementDescriptor<IServerRenameService> extensionServiceElement = serverRenameExtensionServiceElements.get(snapshotName);
            if (extensionServiceElement == null) {
                IConfigurationElement element = configurationElements.get(snapshotName);
                if (element != null) {
                    IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
                    // At least two children are required, because the rename service comes from
                    // index 1. Unlike the snapshot service, it receives only the snapshot type,
                    // with no name, display name or hidden flag.
                    if (children.length >= 2) {
                        IConfigurationElement child = children[1];
                        extensionServiceElement = new ExtensionServiceElementDescriptor<IServerRenameService>(child, IServerRenameService.class);
                        try {
                            extensionServiceElement.start();
                            serverRenameExtensionServiceElements.put(snapshotName, extensionServiceElement);
                            IServerRenameService extensionService = extensionServiceElement.getImplementation();
                            if (extensionService != null) {
                                String type = element.getAttribute(TYPE_ATTRIBUTE);
                                if (ISnapshotService.SnapshotType.local.name().equalsIgnoreCase(type)) {
                                    extensionService.setSnapshotType(ISnapshotService.SnapshotType.local);
                                } else if (ISnapshotService.SnapshotType.remote.name().equalsIgnoreCase(type)) {
                                    extensionService.setSnapshotType(ISnapshotService.SnapshotType.remote);
                                } else if (ISnapshotService.SnapshotType.both.name().equalsIgnoreCase(type)) {
                                    extensionService.setSnapshotType(ISnapshotService.SnapshotType.both);
                                }
                            }
                        } catch (Exception e) {
                            getLog().error(e.getMessage(), e);
                        }
                    }
                }
            }
            return extensionServiceElement;
        }

        private void unregisterServerRenameService(String snapshotName) throws TeamServiceRegistryException {
            IExtensionServiceElementDescriptor<IServerRenameService> extensionServiceElement = serverRenameExtensionServiceElements.remove(snapshotName);
            if (extensionServiceElement != null) {
                extensionServiceElement.stop();
            }
        }
    }

    /**
     * Handles snapshot extensions. The other two registries supply the lists returned by
     * getXdcFileDescriptors and getAuthenticationTypeDescriptors.
     */
    private final SnapshotRegistry snapshotRegistry;

    private final XdcFileExtensionRegistry xdcFileRegistry;

    private final AuthenticationTypeRegistry authenticationTypeRegistry;

    /**
     * Starts as an empty string, so the first setDbProperties call with a non-empty prefix counts
     * as a change and triggers a rebuild.
     */
    private String schemaPrefix;
    
    private String dbVendor;
    
    /**
     * Guards dbVendor and schemaPrefix, and is held for the whole table descriptor rebuild started
     * from setDbProperties.
     */
    private final Object lock;

    /**
     * Create an initialize an instance of this service.
     */
    public MetaDataService() {
        super();

        // The registries are only constructed here. They read no extensions until activate starts
        // them.
        snapshotRegistry = new SnapshotRegistry();
        xdcFileRegistry = new XdcFileExtensionRegistry();
        authenticationTypeRegistry = new AuthenticationTypeRegistry();
        schemaPrefix = "";
        dbVendor = "";
        lock = new Object();
    }
    
    /* javadoc comment inherited */
    @Override
    protected void activate() {
        super.activate();
        // Starting after super.activate() means the registries run only once the base service is
        // active. deactivate stops them in reverse order before the base service is deactivated.
        snapshotRegistry.start();        
        xdcFileRegistry.start();        
        authenticationTypeRegistry.start();        
    }
    
    /* javadoc comment inherited */
    @Override
    protected void deactivate() {
        authenticationTypeRegistry.stop();        
        xdcFileRegistry.stop();        
        snapshotRegistry.stop();
        super.deactivate();
    }
    
    public String[] getSnapshotNames() throws TeamRepositoryException {
        return snapshotRegistry.getSnapshotNames();
    }

    public ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException {
        return snapshotRegistry.getSnapshotService(snapshotName);
    }

    public IServerRenameService getServerRenameService(String snapshotName) throws TeamRepositoryException {
        return snapshotRegistry.getServerRenameService(snapshotName);
    }

    public ISnapshotDescriptor getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType providerType, String snapshotName) throws TeamRepositoryException {
        // providerType must not be null, because equals is called on it. Provider types other than
        // local and remote give null.
        if (providerType.equals(IInternalDataWarehouseService.ProviderType.local)) {
            return snapshotRegistry.getLocalSnapshotDescriptor(snapshotName);
        } else if (providerType.equals(IInternalDataWarehouseService.ProviderType.remote)) {
            return snapshotRegistry.getRemoteSnapshotDescriptor(snapshotName);
        }
        return null;
    }

    public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) throws TeamRepositoryException {
        // Looks up the component metadata provider manager service on each call and passes both
        // arguments through unchanged.
        return getComponentMetadataProviderManagerService().getGenerationContext(logicalSchemaName, packageUri);
    }

    public String getDbVendor() throws TeamRepositoryException {
        synchronized(lock) {
            return dbVendor;
        }
    }
    
    public String getSchemaPrefix() throws TeamRepositoryException {
        synchronized(lock) {
            return schemaPrefix;
        }
    }
    
    /**
     * A null argument leaves the matching stored value unchanged, and descriptors are rebuilt only
     * if a value actually changes. Example: with stored ("A", ""), a call with ("A", null) changes
     * nothing and rebuilds nothing, while ("B", null) stores "B" and rebuilds once.
     */
    public void setDbProperties(String dbVendor, String schemaPrefix) throws TeamRepositoryException {
        synchronized(lock) {
            boolean recreateTableDescriptors = false;
            if (dbVendor != null) {
                if (!dbVendor.equals(this.dbVendor)) {
                    this.dbVendor = dbVendor;
                    recreateTableDescriptors = true;
                }
            }
            if (schemaPrefix != null) {
                if (!schemaPrefix.equals(this.schemaPrefix)) {
                    this.schemaPrefix = schemaPrefix;
                    recreateTableDescriptors = true;
                }
            }
            if (recreateTableDescriptors) {
                snapshotRegistry.recreateTableDescriptors();
            }
        }
    }
    
    public List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException {
        return xdcFileRegistry.getDescriptors();
    }
    
    public List<AuthenticationTypeDescriptor> getAuthenticationTypeDescriptors() throws TeamRepositoryException {
        return authenticationTypeRegistry.getDescriptors();
    }
    
    public String getUrlAlias(String url) throws TeamRepositoryException {
    	 // Returns whatever alias the URL alias mapping service has for this URL.
    	 return getUrlAliasService().getMappedUrlAlias(url);
    }

    public IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException {
        // The "datawarehouse.provider" value is matched case-insensitively against the
        // ProviderType constant names. A null or unmatched value throws, and the value is bound
        // into the message.
        String providerType = getStringConfigProperty("datawarehouse.provider"); //$NON-NLS-1$
        if (providerType != null) {
            for (IInternalDataWarehouseService.ProviderType type : IInternalDataWarehouseService.ProviderType.values()) {
                if (providerType.equalsIgnoreCase(type.name())) {
                    return type;
                }
            }
        }
        throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.4"), providerType)); //$NON-NLS-1$
    }
    
	public IInternalDataWarehouseService.AuthType getXdcAuthType() throws TeamRepositoryException {		
	    // Resolves "auth.type" in two stages. Custom authentication type descriptors may first
	    // replace it, and the result must then match an AuthType constant name case-insensitively,
	    // or the method throws.
	    String authType = getStringConfigProperty("auth.type"); //$NON-NLS-1$
	    if (authType != null) {
    		// check for custom auth types
    		List<AuthenticationTypeDescriptor> authenticationTypeDescriptors = getAuthenticationTypeDescriptors();
    		if (authenticationTypeDescriptors != null && !authenticationTypeDescriptors.isEmpty()) {
    			boolean found = false;
    			String defaultAuthenticationType = null;
    			// The loop stops at the first descriptor whose name matches. If none matches, it
    			// has scanned the whole list, and the last descriptor marked default replaces
    			// authType. Example: with auth.type "X" and descriptors "Y" (default) and "Z",
    			// authType becomes "Y", which must then be an AuthType name.
    			for (AuthenticationTypeDescriptor authenticationTypeDescriptor : authenticationTypeDescriptors) {
    				if (authenticationTypeDescriptor != null) {
    					String type = authenticationTypeDescriptor.getName();
    					if (type != null) {
    						// check to see if default authentication type is found
    						if (authenticationTypeDescriptor.isDefault()) {
    							defaultAuthenticationType = type;
    						}
    						// check to see if current authentication type is found
    						if (authType.equalsIgnoreCase(type)) {
    							found = true;
    							break;
    						}
    					}
    				}    				
    			}
    			// When the configured type matches none of the descriptors and no default exists,
    			// authType keeps its configured value and goes on to the internal check.
    			if (!found && defaultAuthenticationType != null) {
    				// failed to find current authentication type but a default was found
    				authType = defaultAuthenticationType;
    			}
    		}
    		// check for internal auth types
    		for (IInternalDataWarehouseService.AuthType type : IInternalDataWarehouseService.AuthType.values()) {
    			// This check always runs, even after a custom match, so a custom name that is not
    			// also an AuthType constant still ends in the exception below. The message reports
    			// the possibly substituted value.
    			if (authType.equalsIgnoreCase(type.name())) {
    				return type;
    			}
    		}
	    }
    	// handle undefined or unsupported auth type
	    throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.9"), authType)); //$NON-NLS-1$
	}
    
    public String getEtlUser() throws TeamRepositoryException {
        // Returns the configured value exactly as read, with no check for empty values. The
        // password getter below works the same way.
        return getStringConfigProperty("auth.userId"); //$NON-NLS-1$
    }

    public String getEtlPassword() throws TeamRepositoryException {
        return getStringConfigProperty("auth.password"); //$NON-NLS-1$
    }

    public IInternalDataWarehouseService.DataSource getReportingDataSource() throws TeamRepositoryException {
        // Uses the same case-insensitive enum matching as getProviderType. A null or unknown value
        // throws with the value in the message.
        String dataSource = getStringConfigProperty("reporting.data.source"); //$NON-NLS-1$
        if (dataSource != null) {
            for (IInternalDataWarehouseService.DataSource source : IInternalDataWarehouseService.DataSource.values()) {
                if (dataSource.equalsIgnoreCase(source.name())) {
                    return source;
                }
            }
        }
        throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.10"), dataSource)); //$NON-NLS-1$
    }

    public boolean needsToImportDataMart() throws TeamRepositoryException {
        return getBooleanConfigProperty("import.data.mart"); //$NON-NLS-1$
    }

    public int getSnapshotHour() throws TeamRepositoryException {
        // A null or empty "snapshot.time" gives -1. Any other value goes to Integer.parseInt,
        // which throws NumberFormatException for text such as " 3" or "3am". Parsed numbers are
        // not range-checked, so "25" returns 25.
        String snapshotHour = getStringConfigProperty("snapshot.time"); //$NON-NLS-1$
        if ((snapshotHour != null) && (snapshotHour.length() > 0)) {
            return Integer.parseInt(snapshotHour);
        }
        return -1;
    }

    public boolean isDataWarehouseJobsEnabled() throws TeamRepositoryException {
        return getBooleanConfigProperty("datawarehouse.jobs.enabled"); //$NON-NLS-1$
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        // Looks up the service on every call and does not cache it. The URL alias lookup below
        // does the same.
        return getService(IComponentMetadataProviderManagerService.class);
    }

    private IUrlAliasMappingService getUrlAliasService() {
        return getService(IUrlAliasMappingService.class);
    }

}
