/*
 * Fronts the data warehouse for the rest of the server. It reads snapshot metadata through the
 * metadata service and runs snapshot data updates as the admin contributor, either for local
 * snapshots or for remote ones grouped by precedence. It exports and imports snapshot data in a
 * framed stream, creates and drops schemas, reports ETL job history, and collects ETL data from
 * registered applications. Providers and project-area contributors come from extension registries,
 * which activate starts before it fetches the distributed value holders. One lock guards the
 * listeners, the stop and update flags, the resource-info cache and the data-source count.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.IEtlJobData;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.dto.DiagnosticsDTO;
import com.ibm.team.datawarehouse.common.internal.dto.DtoFactory;
import com.ibm.team.datawarehouse.common.internal.dto.EtlApplications;
import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.common.internal.dto.PrecedenceDTO;
import com.ibm.team.datawarehouse.common.internal.dto.SnapshotDescriptorDTO;
import com.ibm.team.datawarehouse.common.internal.dto.StatusCode;
import com.ibm.team.datawarehouse.common.internal.dto.StatusDTO;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.AuthenticationTypeDescriptor;
import com.ibm.team.datawarehouse.service.CognosReportServerArchiveFileElementDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IMetaDataService;
import com.ibm.team.datawarehouse.service.IProjectAreaExternalAttributesContributor;
import com.ibm.team.datawarehouse.service.IRemoteDatabaseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.datawarehouse.service.IWritableDataRow;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.datawarehouse.service.common.ProjectAreaDimension;
import com.ibm.team.datawarehouse.service.etl.IEtlData;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.mail.MessagingException;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.eclipse.osgi.util.NLS;

/**
 * Most public entries that change data, schemas or exports call checkPermission first. The update
 * entries also return early once stopExecutingSnapshots has set stopRequested. Work that must not
 * run twice at once is guarded by compare-and-set on a distributed Boolean, or by the
 * updatingDatawarehouse flag tested under lock.
 */
public class InternalDataWarehouseService extends AbstractService implements IInternalDataWarehouseService {

    /**
     * Written right after the literal "VERSION" tag at the head of every export stream.
     * importSnapshotDataFromStream treats a header equal to this value as format 1, which has a
     * version string per snapshot, and any other value as format 0. importProjectDataFromStream
     * rejects any other value outright.
     */
    private static final String VERSION = "1.0"; //$NON-NLS-1$

    /**
     * Base names of the four distributed value holders. activate appends getClass().getName() to
     * each one, so the final key is this prefix directly followed by the class name.
     */
    private static final String CREATING_DATAMART = "com.ibm.team.datawarehouse.creating.datamart"; //$NON-NLS-1$
    private static final String CREATING_DATAWAREHOUSE = "com.ibm.team.datawarehouse.creating.datawarehouse"; //$NON-NLS-1$
    private static final String CREATED_DATAWAREHOUSE = "com.ibm.team.datawarehouse.created.datawarehouse"; //$NON-NLS-1$
    private static final String CREATION_ERROR = "com.ibm.team.datawarehouse.creation.error"; //$NON-NLS-1$

    /**
     * Maps provider names to started extension-service descriptors. getLocalProvider and
     * getRemoteProvider look up the names of the ProviderType constants. Because names are
     * lower-cased on registration, an extension named "Remote" or "REMOTE" is stored as "remote"
     * and is found by getRemoteProvider.
     */
    private static class DataWarehouseProviderRegistry extends ExtensionRegistryReader<String> {
        private static final String EXTENSION_POINT_ID = "dataWarehouseProvider"; //$NON-NLS-1$

        private static final String PROVIDER_ELEMENT_NAME = "provider"; //$NON-NLS-1$

        private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

        /**
         * Filled by handleExtensionAdded and emptied by handleExtensionRemoved. Every read and
         * write of the map holds lock, because extension events and provider lookups can come from
         * different threads.
         */
        private final Map<String, IExtensionServiceElementDescriptor<IDataWarehouseProvider>> descriptors = new HashMap<String, IExtensionServiceElementDescriptor<IDataWarehouseProvider>>();

        private final Object lock = new Object();

        protected DataWarehouseProviderRegistry() {
            super("com.ibm.team.datawarehouse.service", EXTENSION_POINT_ID); //$NON-NLS-1$
        }

        public IDataWarehouseProvider getLocalProvider() {
            return getProvider(ProviderType.local.name());
        }

        public IDataWarehouseProvider getRemoteProvider() {
            return getProvider(ProviderType.remote.name());
        }

        /**
         * Answers null in two cases: no descriptor is stored under the name, or getImplementation
         * throws. The failure is only logged, so callers such as getTransactionRunner pass the
         * null on instead of an exception.
         */
        private IDataWarehouseProvider getProvider(String providerName) {
            synchronized (lock) {
                IExtensionServiceElementDescriptor<IDataWarehouseProvider> descriptor = null;
                synchronized (lock) {
                    descriptor = descriptors.get(providerName);
                }
                if (descriptor != null) {
                    try {
                        return descriptor.getImplementation();
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        /**
         * Only elements named provider are handled; any other element yields null. A provider
         * element is stored only when it has exactly one extensionService child. With zero or
         * several children nothing is stored, but the lower-cased name is still returned.
         */
        @Override
        protected String handleExtensionAdded(IConfigurationElement element) {
            if (element.getName().equals(PROVIDER_ELEMENT_NAME)) {
                // Locale.ENGLISH keeps the case mapping the same whatever the server's default
                // locale, so the stored key always matches the enum constant names.
                String providerName = element.getAttribute(NAME_ATTRIBUTE).toLowerCase(Locale.ENGLISH);
                IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
                if (children.length == 1) {
                    IConfigurationElement child = children[0];
                    IExtensionServiceElementDescriptor<IDataWarehouseProvider> extensionServiceElement = new ExtensionServiceElementDescriptor<IDataWarehouseProvider>(child, IDataWarehouseProvider.class);
                    try {
                        // If start throws, the failure is logged and the descriptor is still put
                        // in the map below. A later getImplementation on it goes through the catch
                        // in getProvider.
                        extensionServiceElement.start();
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                    }
                    // A second provider with the same name replaces the earlier descriptor in the
                    // map. The replaced descriptor is not stopped by this method.
                    synchronized (lock) {
                        descriptors.put(providerName, extensionServiceElement);
                    }
                }
                return providerName;
            } else {
                return null;
            }
        }

        /**
         * Takes the descriptor out of the map while holding lock, then calls stop outside the lock
         * so provider shutdown never blocks lookups. A name that was never stored gives a null
         * descriptor, and nothing further happens.
         */
        @Override
        protected void handleExtensionRemoved(IConfigurationElement element, String providerName) {
            if (element.getName().equals(PROVIDER_ELEMENT_NAME)) {
                IExtensionServiceElementDescriptor<IDataWarehouseProvider> descriptor = null;
                synchronized (lock) {
                    descriptor = descriptors.remove(providerName);
                }
                if (descriptor != null) {
                    try {
                        descriptor.stop();
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Works like the provider registry, but it keys contributors by upper-cased name and exposes
     * the set of names. getProjectClassification walks those names to ask each contributor in
     * turn.
     */
    private static class ProjectAreaExternalAttributesContributorRegistry extends ExtensionRegistryReader<String> {

        private static final String EXTENSION_POINT_ID = "projectAreaExternalAttributesContributor"; //$NON-NLS-1$

        private static final String CONTRIBUTOR_ELEMENT_NAME = "contributor"; //$NON-NLS-1$

        private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

        private final Map<String, IExtensionServiceElementDescriptor<IProjectAreaExternalAttributesContributor>> descriptors = new HashMap<String, IExtensionServiceElementDescriptor<IProjectAreaExternalAttributesContributor>>();

        private final Object lock = new Object();

        protected ProjectAreaExternalAttributesContributorRegistry() {
            super("com.ibm.team.datawarehouse.service", EXTENSION_POINT_ID); //$NON-NLS-1$
        }

        /**
         * Copies the keys into an array while holding lock, so callers can iterate after the lock
         * is released and are not affected by later extension events. HashMap order is
         * unspecified, so the order in which contributors are asked is not fixed.
         */
        public String[] getContributorNames() {
            synchronized (lock) {
                Set<String> contributorNames = descriptors.keySet();
                return contributorNames.toArray(new String[contributorNames.size()]);
            }
        }

        /**
         * Answers null when the name is not registered or when getImplementation throws; in the
         * second case the exception is logged. getProjectClassification skips null contributors.
         */
        private IProjectAreaExternalAttributesContributor getContributor(String contributorName) {
            synchronized (lock) {
                IExtensionServiceElementDescriptor<IProjectAreaExternalAttributesContributor> descriptor = null;
                synchronized (lock) {
                    descriptor = descriptors.get(contributorName);
                }
                if (descriptor != null) {
                    try {
                        return descriptor.getImplementation();
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        /**
         * Only contributor elements with exactly one extensionService child are stored, under the
         * upper-cased name attribute. A start failure is logged and the descriptor is kept anyway.
         * The name is returned for any contributor element, even one that was not stored.
         */
        @Override
        protected String handleExtensionAdded(IConfigurationElement element) {
            if (element.getName().equals(CONTRIBUTOR_ELEMENT_NAME)) {
                String contributorName = element.getAttribute(NAME_ATTRIBUTE).toUpperCase(Locale.ENGLISH);
                IConfigurationElement[] children = element.getChildren("extensionService"); //$NON-NLS-1$
                if (children.length == 1) {
                    IConfigurationElement child = children[0];
                    IExtensionServiceElementDescriptor<IProjectAreaExternalAttributesContributor> extensionServiceElement = new ExtensionServiceElementDescriptor<IProjectAreaExternalAttributesContributor>(
                            child, IProjectAreaExternalAttributesContributor.class);
                    try {
                        extensionServiceElement.start();
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                    }
                    synchronized (lock) {
                        descriptors.put(contributorName, extensionServiceElement);
                    }
                }
                return contributorName;
            } else {
                return null;
            }
        }

        /**
         * Removes the named descriptor under lock and stops it outside the lock, logging any stop
         * failure. Elements that are not contributor elements are ignored.
         */
        @Override
        protected void handleExtensionRemoved(IConfigurationElement element, String contributorName) {
            if (element.getName().equals(CONTRIBUTOR_ELEMENT_NAME)) {
                IExtensionServiceElementDescriptor<IProjectAreaExternalAttributesContributor> descriptor = null;
                synchronized (lock) {
                    descriptor = descriptors.remove(contributorName);
                }
                if (descriptor != null) {
                    try {
                        descriptor.stop();
                    } catch (Exception e) {
                        Util.getLog().error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Handle for the built-in admin contributor, built from its fixed UUID. The update, ping and
     * export paths run as this identity through runAs, and checkPermission lets a caller with the
     * same item id through without a permission check.
     */
    private static final IContributorHandle ADMIN_CONTRIBUTOR_HANDLE = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);

    /**
     * activate starts the four extension registries in this field order, and deactivate stops them
     * in reverse order.
     */
    private final DataWarehouseProviderRegistry dataWarehouseProviderRegistry = new DataWarehouseProviderRegistry();

    private final EtlDataRegistry etlDataRegistry = new EtlDataRegistry();

    private final CognosReportServerArchiveFileExtensionRegistry cognosReportServerArchiveFileRegistry = new CognosReportServerArchiveFileExtensionRegistry();

    private final ProjectAreaExternalAttributesContributorRegistry projectAreaExternalAttributesContributorRegistry = new ProjectAreaExternalAttributesContributorRegistry();

    /**
     * Held in a LinkedList so that prepend and append are constant time. It is only touched under
     * lock, and fireEvent dispatches on a copied array.
     */
    private final LinkedList<IInternalDataWarehouseService.IListener> snapshotListeners = new LinkedList<IInternalDataWarehouseService.IListener>();

    /**
     * Cache of resource-group id to display data for the remote snapshots. It stays null until the
     * first getXdcResourceInfos call, and it is replaced as a whole map, never edited in place.
     */
    private Map<String, XdcResourceInfo> xdcResourceInfos = null;

    /**
     * The three Boolean holders and creationError are fetched in activate. Until then they are
     * null, and any method that calls compareAndSet or get on them would fail before activation. A
     * holder that was never set reads as null, which is why every test also tries the null-to-true
     * transition.
     */
    private IDistributedOperationService.IDistributedValue<Boolean> creatingDatamart = null;
    private IDistributedOperationService.IDistributedValue<Boolean> creatingDatawarehouse = null;
    private IDistributedOperationService.IDistributedValue<Boolean> createdDatawarehouse = null;
    /**
     * A flag local to this instance, set only by the two FromTask update methods under lock. It
     * stops a second task-driven update from starting while one runs, and currentlyExecutingEtls
     * reports it.
     */
    private boolean updatingDatawarehouse = false;
    private IDistributedOperationService.IDistributedValue<Throwable> creationError = null;

    /**
     * The ETL_INFO row count seen by the last fetchEtlJobHistory. When a new count differs from
     * it, the resource-info cache is rebuilt.
     */
    private long dataSourceCount = 0L;

    /**
     * In seconds. It is multiplied by 1000 for Thread.sleep, so every poll of a registered
     * application waits 15 000 ms.
     */
    private static final long SNAPSHOT_POLL_DELAY = 15L;

    /**
     * Set only by stopExecutingSnapshots and never cleared in this class. After a stop, every
     * method that checks it returns immediately for the lifetime of this instance.
     */
    private boolean stopRequested = false;

    /**
     * A single monitor for the mutable fields of this instance. It is distinct from the locks
     * inside the two registries, and no code path shown here holds both.
     */
    private final Object lock = new Object();

    //------- IInternalDataWarehouseService

    public String[] fetchAllSnapshotNames() throws TeamRepositoryException {
        // getMetaDataService refreshes the database properties of the metadata service before each
        // such delegating call.
        return getMetaDataService().getSnapshotNames();
    }

    /**
     * Builds one entry per name, in the order of getSnapshotNames, making one metadata call per
     * snapshot. Whatever the metadata service returns for a name, null included, is put into the
     * array.
     */
    public ISnapshotDescriptor[] fetchAllSnapshotDescriptors(IInternalDataWarehouseService.ProviderType providerType) throws TeamRepositoryException {
        IMetaDataService metaDataService = getMetaDataService();
        String[] snapshotNames = metaDataService.getSnapshotNames();
        List<ISnapshotDescriptor> descriptors = new ArrayList<ISnapshotDescriptor>(snapshotNames.length);
        for (String snapshotName : snapshotNames) {
            descriptors.add(metaDataService.getSnapshotDescriptor(providerType, snapshotName));
        }
        return descriptors.toArray(new ISnapshotDescriptor[descriptors.size()]);
    }

    /**
     * A null name is rejected before any lookup. A name with no descriptor for the given provider
     * type raises ItemNotFoundException instead of returning null.
     */
    public ISnapshotDescriptor fetchSnapshotDescriptor(IInternalDataWarehouseService.ProviderType providerType, String snapshotName) throws TeamRepositoryException {
        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        ISnapshotDescriptor snapshotDescriptor = getMetaDataService().getSnapshotDescriptor(providerType, snapshotName);
        if (snapshotDescriptor == null) {
            throw new ItemNotFoundException(Messages.getString("InternalDataWarehouseService.1")); //$NON-NLS-1$
        }

        return snapshotDescriptor;
    }

    /**
     * Lists the snapshots as DTOs in two passes, chosen by flags. For example, flags 1 runs only
     * the local pass, and flags 0 becomes 3 and runs both. A snapshot of type both can appear once
     * in each pass.
     */
    public SnapshotDescriptorDTO[] fetchSnapshotDescriptors(int flags) throws TeamRepositoryException {
        checkPermission();

        List<SnapshotDescriptorDTO> dtos = new ArrayList<SnapshotDescriptorDTO>();

        // bit 1 selects local snapshots, bit 2 remote ones; 0 means both
        if (flags == 0) {
            flags = 3;
        }
        boolean local = (flags & 1) != 0;
        boolean remote = (flags & 2) != 0;

        IMetaDataService metaDataService = getMetaDataService();

        IServerDescriptionService serverDescriptionService = getServerDescriptionService();

        // True on the team server or a standalone server. Remote snapshot services marked jtsOnly
        // are listed only when this holds.
        boolean isJts = serverDescriptionService.isThisJazzTeamServer() || serverDescriptionService.isThisStandalone();

        if (local) {
            for (String snapshotName : metaDataService.getSnapshotNames()) {
                ISnapshotService snapshotService = metaDataService.getSnapshotService(snapshotName);

                // The local pass drops remote-only snapshots. When the server itself uses the
                // remote provider, it also drops local-only ones, so only snapshots of type both
                // remain.
                if (snapshotService.getSnapshotType().equals(ISnapshotService.SnapshotType.remote)) {
                    continue;
                }
                if (getProviderType().equals(ProviderType.remote) && !snapshotService.getSnapshotType().equals(ISnapshotService.SnapshotType.both)) {
                    continue;
                }
                // Local DTOs carry only the descriptor name and the service display name; none of
                // the run-state fields set for remote DTOs are filled in.
                ISnapshotDescriptor descriptor = metaDataService.getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.local, snapshotName);

                SnapshotDescriptorDTO dto = DtoFactory.eINSTANCE.createSnapshotDescriptorDTO();
                dto.setName(descriptor.getName());
                dto.setDisplayName(snapshotService.getDisplayName());

                dtos.add(dto);
            }
        }

        if (remote) {
            List<IRemoteSnapshotService> remoteSnapshots = new ArrayList<IRemoteSnapshotService>();
            for (String snapshotName : metaDataService.getSnapshotNames()) {
                ISnapshotService snapshotService = metaDataService.getSnapshotService(snapshotName);

                // The remote pass mirrors the local one. Local-only snapshots are dropped, and
                // when the server uses the local provider only snapshots of type both are kept.
                if (snapshotService.getSnapshotType().equals(ISnapshotService.SnapshotType.local)) {
                    continue;
                }
                if (getProviderType().equals(ProviderType.local) && !snapshotService.getSnapshotType().equals(ISnapshotService.SnapshotType.both)) {
                    continue;
                }

                // A service of type remote or both that does not implement IRemoteSnapshotService
                // cannot supply the remote fields, so it is left out.
                if (!(snapshotService instanceof IRemoteSnapshotService)) {
                    continue;
                }

                if (!(snapshotService instanceof IRemoteSnapshotService)) {
                    continue;
                }

                // Only remote snapshot services reach this point, which the cast relies on.
                IRemoteSnapshotService remoteService = (IRemoteSnapshotService) snapshotService;

                // jtsOnly services are hidden on any server that is neither the team server nor
                // standalone.
                if (!isJts && remoteService.jtsOnly()) {
                    continue;
                }

                // Services that report they cannot run are left out of the listing entirely rather
                // than being shown as disabled.
                if (!remoteService.canRun()) {
                    continue;
                }

                remoteSnapshots.add((IRemoteSnapshotService) snapshotService);

            }

            // Orders the services by the compareTo of their precedence values. If either
            // getPrecedence throws, that pair compares as equal. Collections.sort is stable, so
            // such services keep their relative order from the name scan.
            Collections.sort(remoteSnapshots, new Comparator<IRemoteSnapshotService>() {
                public int compare(IRemoteSnapshotService o1, IRemoteSnapshotService o2) {
                    try {
                        return o1.getPrecedence().compareTo(o2.getPrecedence());
                    } catch (TeamRepositoryException e) {
                        return 0;
                    }
                }
            });

            // The descriptor is looked up with the remote provider type. The DTO copies the user
            // id, enabled, configurable and running state from the live service object.
            for (IRemoteSnapshotService remoteService : remoteSnapshots) {

                ISnapshotDescriptor descriptor = metaDataService.getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.remote, remoteService.getSnapshotName());

                SnapshotDescriptorDTO dto = DtoFactory.eINSTANCE.createSnapshotDescriptorDTO();
                dto.setName(descriptor.getName());
                dto.setUserId(remoteService.getUserId());
                dto.setEnabled(remoteService.isEnabled());
                dto.setQualifiedClassName(remoteService.getQualifiedClassName());
                dto.setDisplayName(remoteService.getDisplayName());
                dto.setConfigurable(remoteService.isConfigurable());
                dto.setCurrentlyRunning(remoteService.isDataUpdateInProgress());

                dtos.add(dto);
            }
        }

        return dtos.toArray(new SnapshotDescriptorDTO[dtos.size()]);
    }

    /**
     * Answers null, not an empty array, when the server uses the local provider. Otherwise it
     * reads ETL_INFO in the config schema through the remote transaction runner and returns at
     * most size jobs, newest end time first. A size outside 1 to 1000 becomes 10, so 0 or 5000
     * both yield up to 10 jobs.
     */
    public EtlJobDTO[] fetchEtlJobHistory(String snapshotName, int size, final boolean hideJobs) throws TeamRepositoryException {

        if (getProviderType() == ProviderType.local) {
            return null;
        }
        if ((size < 1) || (size > 1000)) {
            size = 10;
        }

        final int rowLimit = size;

        return (EtlJobDTO[]) getTransactionRunner(ProviderType.remote).read(new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                List<EtlJobDTO> etlHistory = new ArrayList<EtlJobDTO>();
                ResultSet resultSet = null;
                Statement statement = null;
                try {
                    statement = connection.createStatement();

                    // A cheap count query run first. Its result decides whether the cached
                    // resource-info map must be rebuilt before it is used to pick data sources.
                    resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + getConfigSchema() + ".ETL_INFO"); //$NON-NLS-1$ //$NON-NLS-2$
                    long newDataSourceCount = 0L;
                    if (resultSet.next()) {
                        newDataSourceCount = resultSet.getLong(1);
                    }
                    resultSet.close();
                    resultSet = null;
                    statement.close();
                    statement = null;

                    // Reading the old count and storing the new one under one lock hold means
                    // that, when the count changes, only the first caller to see it triggers a
                    // refresh.
                    boolean refresh = false;
                    synchronized (lock) {
                        refresh = (newDataSourceCount != dataSourceCount);
                        dataSourceCount = newDataSourceCount;
                    }

                    Map<String, XdcResourceInfo> resourceInfos = getXdcResourceInfos(refresh);
                    Set<String> dataSourceIds = new HashSet<String>();
                    for (Map.Entry<String, XdcResourceInfo> e : resourceInfos.entrySet()) {
                        String key = e.getKey();
                        XdcResourceInfo info = e.getValue();
                        if (snapshotName != null) {
                            // A data source matches when its snapshot name equals the requested
                            // one ignoring case, either as stored or with "_REMOTE_" replaced by
                            // "_" and then "REMOTE_" removed. So "A_REMOTE_B" matches a request
                            // for "a_b", and "REMOTE_C" matches "C". A null snapshotName keeps
                            // every data source.
                            if (!snapshotName.equalsIgnoreCase(info.snapshotName) && !snapshotName.equalsIgnoreCase(info.snapshotName.replace("_REMOTE_", "_").replace("REMOTE_", ""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                continue;
                            }
                        }
                        // hideJobs drops only data sources whose service reports them hidden; with
                        // hideJobs false every matching source is queried.
                        if (hideJobs && info.hidden) {
                            continue;
                        }
                        dataSourceIds.add(key);
                    }

                    // The ids come from a HashSet, so the split into batches is in no fixed order.
                    // That order does not matter, because all rows are merged and sorted
                    // afterwards.
                    String[] keys = dataSourceIds.toArray(new String[dataSourceIds.size()]);
                    int i = 0;
                    // query the data sources in batches of at most 50 ids
                    while (i < keys.length) {
                        StringBuilder query = new StringBuilder();
                        query.append("SELECT * FROM ").append(getConfigSchema()).append(".ETL_INFO"); //$NON-NLS-1$ //$NON-NLS-2$
                        query.append(" WHERE DATASOURCE_ID IN ("); //$NON-NLS-1$
                        // The outer index i advances together with j, so each inner run consumes
                        // up to 50 ids and the next batch starts where it stopped. For example,
                        // 120 ids give batches of 50, 50 and 20.
                        for (int j = i, k = 0; j < keys.length && k < 50; ++i, ++j, ++k) {
                            if (k > 0) {
                                query.append(", "); //$NON-NLS-1$
                            }
                            query.append("\'"); //$NON-NLS-1$
                            query.append(keys[j]);
                            query.append("\'"); //$NON-NLS-1$
                        }
                        query.append(") ORDER BY END_DATETIME DESC"); //$NON-NLS-1$
                        statement = connection.createStatement();
                        resultSet = statement.executeQuery(query.toString());

                        // Each batch keeps at most rowLimit of its newest rows. For example, with
                        // rowLimit 10 and three batches, up to 30 rows are gathered here, and only
                        // the final sort and cut below pick the overall newest 10.
                        for (int count = 0; resultSet.next() && count < rowLimit; ++count) {
                            EtlJobDTO job = DtoFactory.eINSTANCE.createEtlJobDTO();

                            String dataSource = resultSet.getString("DATASOURCE_ID"); //$NON-NLS-1$
                            // The row's DATASOURCE_ID was one of the queried keys, all of which
                            // came from resourceInfos, so this lookup finds the entry it was
                            // selected from.
                            XdcResourceInfo info = resourceInfos.get(dataSource);
                            int status = resultSet.getInt("STATUS"); //$NON-NLS-1$
                            // A STATUS above 1 appends a localized suffix to the display name.
                            // Values 0 and 1 leave the name as is.
                            job.setName(info.displayName + (status > 1 ? " " + Messages.getString("InternalDataWarehouseService.11") : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                            // By JDBC rules getBoolean turns a numeric 0 into false and a 1 into
                            // true, so STATUS 0 marks a failed job.
                            job.setSuccessful(resultSet.getBoolean("STATUS")); //$NON-NLS-1$
                            Timestamp t = resultSet.getTimestamp("END_DATETIME"); //$NON-NLS-1$
                            // A missing timestamp is stored as -1 so the DTO always holds a long.
                            // Because -1 is smaller than any real time, such jobs sort last below.
                            job.setEndTime((t != null ? t.getTime() : -1));
                            t = resultSet.getTimestamp("START_DATETIME"); //$NON-NLS-1$
                            job.setStartTime((t != null ? t.getTime() : -1));

                            etlHistory.add(job);
                        }
                        resultSet.close();
                        resultSet = null;
                        statement.close();
                        statement = null;
                    }

                } catch (SQLException e) {
                    getLog().error(e.getMessage(), e);
                    throw new TeamRepositoryException(e);
                } finally {
                    try {
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        if (statement != null) {
                            statement.close();
                        }
                    } catch (SQLException e) {
                        // ignore
                    }
                }

                // Sorts by end time with larger values first. Equal times compare as 0, and the
                // stable sort then keeps their batch order.
                Collections.sort(etlHistory, new Comparator<EtlJobDTO>() {
                    public int compare(EtlJobDTO o1, EtlJobDTO o2) {
                        long t1 = o1.getEndTime();
                        long t2 = o2.getEndTime();
                        if (t1 == t2) {
                            return 0;
                        } else if (t1 > t2) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });

                // Cuts the merged list to rowLimit. A list already within the limit is returned
                // whole.
                if (etlHistory.size() <= rowLimit) {
                    return etlHistory.toArray(new EtlJobDTO[etlHistory.size()]);
                } else {
                    return etlHistory.subList(0, rowLimit).toArray(new EtlJobDTO[rowLimit]);
                }
            }
        });

    }

    /**
     * Reports one job for each remote service whose update is in progress. The end time is set to
     * the current clock and successful to false, because the job has not finished yet.
     */
    public EtlJobDTO[] fetchRunningEtlJobs() throws TeamRepositoryException {
        List<EtlJobDTO> jobs = new ArrayList<EtlJobDTO>();
        for (IRemoteSnapshotService remoteSnapshot : fetchRemoteSnapshotServices()) {
            if (remoteSnapshot.isDataUpdateInProgress()) {
                EtlJobDTO job = DtoFactory.eINSTANCE.createEtlJobDTO();
                job.setName(remoteSnapshot.getDisplayName());
                job.setEndTime(new Date().getTime());
                job.setSuccessful(false);
                Date t = remoteSnapshot.getCurrentStartTime();
                job.setStartTime((t != null ? t.getTime() : -1));
                jobs.add(job);
            }
        }

        return jobs.toArray(new EtlJobDTO[jobs.size()]);
    }

    /**
     * Keeps a snapshot only if it has a remote descriptor and its service implements
     * IRemoteSnapshotService. The result follows the order of getSnapshotNames, and this list
     * drives every remote update loop in this class.
     */
    public IRemoteSnapshotService[] fetchRemoteSnapshotServices() throws TeamRepositoryException {
        IMetaDataService metaDataService = getMetaDataService();
        String[] snapshotNames = metaDataService.getSnapshotNames();
        List<IRemoteSnapshotService> remoteSnapshots = new ArrayList<IRemoteSnapshotService>();
        for (int i = 0; i < snapshotNames.length; ++i) {
            if (metaDataService.getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.remote, snapshotNames[i]) != null) {
                ISnapshotService snapshotService = metaDataService.getSnapshotService(snapshotNames[i]);
                if (snapshotService instanceof IRemoteSnapshotService) {
                    remoteSnapshots.add((IRemoteSnapshotService) snapshotService);
                }
            }
        }
        return remoteSnapshots.toArray(new IRemoteSnapshotService[remoteSnapshots.size()]);
    }

    /**
     * Chooses the provider type before looking up the descriptor. A reporting data source of local
     * or remote overrides the server's own provider type; any other data source value leaves the
     * server's type in place.
     */
    public ISnapshotDescriptor fetchSnapshotDescriptorByName(String snapshotName) throws TeamRepositoryException {
        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        IInternalDataWarehouseService.ProviderType providerType = getProviderType();
        IInternalDataWarehouseService.DataSource dataSource = getReportingDataSource();
        if (dataSource.equals(DataSource.local)) {
            providerType = IInternalDataWarehouseService.ProviderType.local;
        } else if (dataSource.equals(DataSource.remote)) {
            providerType = IInternalDataWarehouseService.ProviderType.remote;
        }
        ISnapshotDescriptor snapshotDescriptor = getMetaDataService().getSnapshotDescriptor(providerType, snapshotName);
        if (snapshotDescriptor == null) {
            throw new ItemNotFoundException(Messages.getString("InternalDataWarehouseService.1")); //$NON-NLS-1$
        }

        return snapshotDescriptor;
    }

    /**
     * Unlike the descriptor fetches, a missing service raises a plain TeamRepositoryException
     * rather than ItemNotFoundException.
     */
    public ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException {
        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        ISnapshotService snapshotService = getMetaDataService().getSnapshotService(snapshotName);
        if (snapshotService == null) {
            throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.1")); //$NON-NLS-1$
        }
        return snapshotService;
    }

    /**
     * A prepended listener is placed before all current ones, so fireEvent calls it first.
     */
    public void prependSnapshotListener(IListener listener) {
        synchronized (lock) {
            snapshotListeners.addFirst(listener);
        }
    }

    public void appendSnapshotListener(IListener listener) {
        synchronized (lock) {
            snapshotListeners.addLast(listener);
        }
    }

    /**
     * Removes the first entry equal to the listener, if there is one; an unknown listener leaves
     * the list unchanged.
     */
    public void removeSnapshotListener(IListener listener) {
        synchronized (lock) {
            snapshotListeners.remove(listener);
        }
    }

    /**
     * Copies the listeners under lock and calls them without it. A listener may therefore add or
     * remove listeners while being called, and those changes take effect only from the next event.
     * An exception from one listener propagates, and the later listeners in the copy are not
     * called.
     */
    public void fireEvent(String snapshotName, String event) throws TeamRepositoryException {
        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        IInternalDataWarehouseService.IListener[] listeners = null;
        synchronized (lock) {
            listeners = snapshotListeners.toArray(new IInternalDataWarehouseService.IListener[snapshotListeners.size()]);
        }
        for (IInternalDataWarehouseService.IListener listener : listeners) {
            listener.handleEvent(snapshotName, event);
        }
    }

    public IInternalDataWarehouseService.ProviderType getProviderType() throws TeamRepositoryException {
        return getMetaDataService().getProviderType();
    }

    public IInternalDataWarehouseService.AuthType getXdcAuthType() throws TeamRepositoryException {
        return getMetaDataService().getXdcAuthType();
    }

    public String getEtlUser() throws TeamRepositoryException {
        return getMetaDataService().getEtlUser();
    }

    public String getEtlPassword() throws TeamRepositoryException {
        return getMetaDataService().getEtlPassword();
    }

    /**
     * Tries the server types in a fixed order: $cm, $rrc, $rm, $qm, then the
     * team-server-or-standalone test. The first match wins. A server that matches none gets null,
     * and getDefaultProjectClassificationId then answers -1.
     */
    public String getDefaultProjectClassification() throws TeamRepositoryException {
        IServerDescriptionService serverDescriptionService = getServerDescriptionService();
        String serverUrl = getPublicRepositoryURL();
        if (FriendsUtil.isServerOfType("$cm", serverUrl)) { //$NON-NLS-1$
            return "RTC Project Area"; //$NON-NLS-1$
        } else if (FriendsUtil.isServerOfType("$rrc", serverUrl)) { //$NON-NLS-1$
            return "RRC Project"; //$NON-NLS-1$
        } else if (FriendsUtil.isServerOfType("$rm", serverUrl)) { //$NON-NLS-1$
            return "RRC Project"; //$NON-NLS-1$
        } else if (FriendsUtil.isServerOfType("$qm", serverUrl)) { //$NON-NLS-1$
            return "RQM Project"; //$NON-NLS-1$
        } else if (serverDescriptionService.isThisJazzTeamServer() || serverDescriptionService.isThisStandalone()) {
            return "JTS Project"; //$NON-NLS-1$
        } else {
            return null;
        }
    }

    /**
     * Resolves the default classification to its id through the ODS schema on the remote runner.
     * It answers -1 when there is no classification or when the lookup raises SQLException.
     */
    public int getDefaultProjectClassificationId() throws TeamRepositoryException {
        return (Integer) getTransactionRunner(ProviderType.remote).read(new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                String classification = getDefaultProjectClassification();
                if (classification == null || classification.length() == 0) {
                    return -1;
                }
                try {
                    return ProjectAreaDimension.getProjectClassificationId(connection, getOdsSchema(), classification);
                } catch (SQLException e) {
                    return -1;
                }
            }
        });
    }

    /**
     * Contributors are asked only when the default is null or the team-server classification. The
     * first non-null answer wins, in the unspecified order of getContributorNames. A contributor
     * that throws is logged and the next one is tried. If none answers, the default is returned,
     * which may be null.
     */
    public String getProjectClassification(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        String classification = getDefaultProjectClassification();
        if (classification == null || classification.equals("JTS Project")) { //$NON-NLS-1$
            for (String contributorName : projectAreaExternalAttributesContributorRegistry.getContributorNames()) {
                IProjectAreaExternalAttributesContributor contributor = projectAreaExternalAttributesContributorRegistry.getContributor(contributorName);
                if (contributor != null) {
                    try {
                        String c = contributor.getProjectClassification(projectArea);
                        if (c != null) {
                            return c;
                        }
                    } catch (Exception e) {
                        getLog().warn(e);
                    }
                }
            }
        }
        return classification;
    }

    public UUID getRepoRootId() throws TeamRepositoryException {
        return getItemService().getRepositoryRoot().getItemId();
    }

    public long getCurrentTime() throws TeamRepositoryException {
        return getTimeService().getCurrentTimeMillis();
    }

    public IInternalDataWarehouseService.DataSource getReportingDataSource() throws TeamRepositoryException {
        return getMetaDataService().getReportingDataSource();
    }

    public boolean needsToImportDataMart() throws TeamRepositoryException {
        return getMetaDataService().needsToImportDataMart();
    }

    /**
     * Uses the provider that matches the server's provider type, so the vendor name can differ
     * from the one getMetaDataService pushes, which always comes from the remote database service.
     */
    public String getDbVendor() throws TeamRepositoryException {
        return getProvider(getProviderType()).getDbProvider().getName();
    }

    /**
     * Each of these four schema getters derives its name from the schema prefix of the remote
     * database service, whichever provider type the server uses.
     */
    public String getConfigSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getConfigSchema(getRemoteDatabaseService().getSchemaPrefix());
    }

    public String getOdsSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getOdsSchema(getRemoteDatabaseService().getSchemaPrefix());
    }

    public String getDwSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getDwSchema(getRemoteDatabaseService().getSchemaPrefix());
    }

    public String getCalmSchema() throws TeamRepositoryException {
        return DataWarehouseFunctions.getCalmSchema(getRemoteDatabaseService().getSchemaPrefix());
    }

    /**
     * Runs every snapshot update as the admin contributor. Local services are updated inline, in
     * name order, while the scan runs. Remote services are collected and then updated one
     * precedence at a time, following the declaration order of Precedence. An error from one
     * snapshot during the scan does not stop the others; the last one is thrown once the run is
     * over.
     */
    public void updateAllSnapshotData(int flags) throws TeamRepositoryException {
        checkPermission();

        synchronized (lock) {
            if (stopRequested) {
                return;
            }
        }
        // bit 1 selects local snapshots, bit 2 remote ones; 0 means both
        if (flags == 0) {
            flags = 3;
        }
        final boolean local = (flags & 1) != 0;
        final boolean remote = (flags & 2) != 0;

        // A one-element array lets the anonymous runnable pass a failure back out, since it can
        // only capture final locals.
        final Exception[] exception = new Exception[1];
        final IImpersonationService impersonationService = getService(IImpersonationService.class);
        try {
            impersonationService.runAs(ADMIN_CONTRIBUTOR_HANDLE, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    List<IRemoteSnapshotService> remoteSnapshots = new ArrayList<IRemoteSnapshotService>();
                    for (String snapshotName : getMetaDataService().getSnapshotNames()) {

                        // Checked before each snapshot. Returning ends the runnable, and a failure
                        // caught earlier is still thrown after runAs returns.
                        synchronized (lock) {
                            if (stopRequested) {
                                return;
                            }
                        }

                        try {
                            ISnapshotService service = getSnapshotService(snapshotName);
                            if (local && !(service instanceof IRemoteSnapshotService)) {
                                service.updateData();
                            }
                            if (remote && (service instanceof IRemoteSnapshotService)) {
                                remoteSnapshots.add((IRemoteSnapshotService) service);
                            }

                        } catch (Exception e) {
                            // Only the last failure survives, because each new one overwrites the
                            // slot. Earlier ones are neither logged nor thrown.
                            exception[0] = e;
                        }
                    }
                    if (remote) {
                        // For each precedence, all collected services are scanned and only those
                        // with that precedence are updated. With P precedences and M services this
                        // makes P times M getPrecedence calls. An exception raised here is not
                        // caught inside the runnable and leaves through runAs.
                        for (IRemoteSnapshotService.Precedence precedence : IRemoteSnapshotService.Precedence.values()) {
                            for (IRemoteSnapshotService remoteSnapshot : remoteSnapshots) {

                                synchronized (lock) {
                                    if (stopRequested) {
                                        return;
                                    }
                                }

                                if (remoteSnapshot.getPrecedence().equals(precedence)) {
                                    remoteSnapshot.updateData();
                                }
                            }
                        }
                    }
                }
            });
        } catch (ExecutionException e) {
            throw new TeamRepositoryException(e);
        }

        // A failure already of type TeamRepositoryException is rethrown as is, and any other is
        // wrapped. The same pattern ends the other runAs methods.
        if (exception[0] != null) {
            if (exception[0] instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) exception[0];
            } else {
                throw new TeamRepositoryException(exception[0]);
            }
        }
    }

    /**
     * Updates one snapshot as the admin contributor. For a remote service, delta and
     * overrideDisabled are set on the service instance just before updateData. A local service
     * ignores both flags.
     */
    public void updateSnapshotData(final String snapshotName, final boolean delta, final boolean overrideDisabled) throws TeamRepositoryException {

        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        synchronized (lock) {
            if (stopRequested) {
                return;
            }
        }

        final Exception[] exception = new Exception[1];
        final IImpersonationService impersonationService = getService(IImpersonationService.class);
        try {
            impersonationService.runAs(ADMIN_CONTRIBUTOR_HANDLE, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    try {
                        ISnapshotService service = getSnapshotService(snapshotName);
                        if (service instanceof IRemoteSnapshotService) {
                            ((IRemoteSnapshotService) service).setDelta(delta);
                            ((IRemoteSnapshotService) service).setOverrideDisabled(overrideDisabled);
                            service.updateData();
                        } else {
                            service.updateData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        exception[0] = e;
                    }
                }
            });
        } catch (ExecutionException e) {
            throw new TeamRepositoryException(e);
        }

        if (exception[0] != null) {
            if (exception[0] instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) exception[0];
            } else {
                throw new TeamRepositoryException(exception[0]);
            }
        }

    }

    /**
     * Does not update anything itself. It schedules the snapshot runner task to run after the
     * current outermost transaction and passes a PrecedenceDTO that names the precedence. Unlike
     * the FromTask variant, it does no permission check.
     */
    public void updateRemoteSnapshotData(IRemoteSnapshotService.Precedence precedence) throws TeamRepositoryException {
        synchronized (lock) {
            if (stopRequested) {
                return;
            }
        }

        final PrecedenceDTO prec = DtoFactory.eINSTANCE.createPrecedenceDTO();
        prec.setPrecedence(precedence.name());

        getTransactionService().runInTransaction(false, new ITransactionRunnable<Object>() {
            public Object run() throws TeamRepositoryException {
                getTransactionService().executeTaskAfterCurrentOutermostTransaction(SnapshotRunnerTask.COMPONENT_ID, SnapshotRunnerTask.TASK_ID, new EObject[] { prec });
                return null;
            }

        });
    }

    /**
     * The task-side counterpart of updateRemoteSnapshotData. It runs as admin and updates only the
     * remote services with the given precedence. A call made while another task-driven update
     * runs, or after a stop, returns silently. The finally block always clears
     * updatingDatawarehouse, even when runAs throws.
     */
    public void updateRemoteSnapshotDataFromTask(final IRemoteSnapshotService.Precedence precedence) throws TeamRepositoryException {

        checkPermission();

        synchronized (lock) {
            if (stopRequested) {
                return;
            }

            // The test and the set happen in one lock hold, so two concurrent calls cannot both
            // start.
            if (updatingDatawarehouse) {
                return;
            }

            updatingDatawarehouse = true;
        }

        final Exception[] exception = new Exception[1];
        final IImpersonationService impersonationService = getService(IImpersonationService.class);
        try {
            impersonationService.runAs(ADMIN_CONTRIBUTOR_HANDLE, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    try {
                        IRemoteSnapshotService[] remoteSnapshots = fetchRemoteSnapshotServices();

                        for (IRemoteSnapshotService remoteSnapshotService : remoteSnapshots) {
                            // All services are checked before any runs. If one cannot proceed,
                            // nothing is updated and the thrown exception is reported through the
                            // exception slot.
                            if (!remoteSnapshotService.getCanSnapshotsProceed()) {
                                throw new TeamRepositoryException("Snapshots are attempted to have run when " + remoteSnapshotService.getDisplayName() + " is not in a state to support the snapshots running."); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }

                        for (IRemoteSnapshotService remoteSnapshotService : remoteSnapshots) {
                            synchronized (lock) {
                                if (stopRequested) {
                                    return;
                                }
                            }
                            if (precedence.equals(remoteSnapshotService.getPrecedence())) {
                                remoteSnapshotService.updateData();
                            }
                        }
                    } catch (Exception e) {
                        exception[0] = e;
                    }
                }
            });
        } catch (ExecutionException e) {
            throw new TeamRepositoryException(e);
        } finally {
            synchronized (lock) {
                updatingDatawarehouse = false;
            }
        }

        if (exception[0] != null) {
            if (exception[0] instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) exception[0];
            } else {
                throw new TeamRepositoryException(exception[0]);
            }
        }
    }

    /**
     * Schedules the same runner task as updateRemoteSnapshotData, but with no parameter objects
     * instead of a precedence DTO.
     */
    public void updateAllRemoteSnapshotData() throws TeamRepositoryException {
        synchronized (lock) {
            if (stopRequested) {
                return;
            }
        }
        getTransactionService().runInTransaction(true, new ITransactionRunnable<Object>() {
            public Object run() throws TeamRepositoryException {
                getTransactionService().executeTaskAfterCurrentOutermostTransaction(SnapshotRunnerTask.COMPONENT_ID, SnapshotRunnerTask.TASK_ID, null);
                return null;
            }
        });
    }

    /**
     * The task-side run of all remote updates. For each precedence it updates the local remote
     * services, then asks each registered application to run that precedence and waits until the
     * application reports no ETL running. It does nothing when the server uses the local provider.
     * The finally block always clears updatingDatawarehouse, also on the early returns.
     */
    public void updateAllRemoteSnapshotDataFromTask() throws TeamRepositoryException {
        if (getProviderType().equals(IInternalDataWarehouseService.ProviderType.local)) {
            return;
        }

        synchronized (lock) {
            if (stopRequested) {
                return;
            }

            if (updatingDatawarehouse) {
                return;
            }

            updatingDatawarehouse = true;
        }
        try {
            // A null application list skips the application step for every precedence; only local
            // remote services are then updated.
            List<IFriend> serverFriends = FriendsUtil.getRegisteredApps(false);
            List<IRemoteSnapshotService> remoteSnapshots = Arrays.asList(fetchRemoteSnapshotServices());

            // As in the single-precedence variant, one service that cannot proceed aborts the
            // whole run before any update starts.
            for (IRemoteSnapshotService remoteSnapshot : remoteSnapshots) {
                if (!remoteSnapshot.getCanSnapshotsProceed()) {
                    throw new TeamRepositoryException("Snapshots are attempted to have run when " + remoteSnapshot.getDisplayName() + " is not in a state to support the snapshots running."); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            for (IRemoteSnapshotService.Precedence precedence : IRemoteSnapshotService.Precedence.values()) {
                synchronized (lock) {
                    if (stopRequested) {
                        return;
                    }
                }
                for (IRemoteSnapshotService remoteSnapshot : remoteSnapshots) {
                    synchronized (lock) {
                        if (stopRequested) {
                            return;
                        }
                    }
                    if (remoteSnapshot.getPrecedence().equals(precedence)) {
                        remoteSnapshot.updateData();
                    }
                }
                if (serverFriends != null) {
                    boolean etlRunning = false;
                    for (IFriend friend : serverFriends) {
                        synchronized (lock) {
                            if (stopRequested) {
                                return;
                            }
                        }
                        try {
                            // An IOException while starting or polling one application is logged,
                            // and the loop moves on to the next application.
                            FriendsUtil.runSnapshotsForPrecedence(friend, precedence);
                            try {
                                // The first poll comes at least one full delay after the run
                                // request. So each application costs at least 15 seconds per
                                // precedence; for example, three applications add at least 45
                                // seconds to every precedence.
                                Thread.sleep(SNAPSHOT_POLL_DELAY * 1000);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            etlRunning = FriendsUtil.areEtlsCurrentlyExecuting(friend);
                            // Polls with no upper bound until the application reports no ETL
                            // running. stopRequested is checked only between applications, not
                            // while polling.
                            while (etlRunning) {
                                try {
                                    Thread.sleep(SNAPSHOT_POLL_DELAY * 1000);
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                                etlRunning = FriendsUtil.areEtlsCurrentlyExecuting(friend);
                            }
                        } catch (IOException e) {
                            getLog().error(e.getMessage(), e);
                        }
                    }
                }
            }
        } finally {
            synchronized (lock) {
                updatingDatawarehouse = false;
            }
        }
    }

    /**
     * Mails the admin addresses about a failed job. It returns quietly when mail is disabled or
     * admin.email is unset or empty. The display name comes from the cached resource infos without
     * a refresh, so an unknown job id formats as the text null. The setting is split on commas
     * without trimming, so "a, b" gives the addresses "a" and " b".
     */
    public void sendSnapshotFailureNotification(String jobId) throws TeamRepositoryException {

        IMailerService mailService = getMailerService();

        if (!mailService.isMailEnabled()) {
            return;
        }

        String emailString = getStringConfigProperty("admin.email"); //$NON-NLS-1$

        if ((emailString == null) || (emailString.isEmpty())) {
            return;
        }

        XdcResourceInfo resourceInfo = getXdcResourceInfos(false).get(jobId);

        String snapshotName = null;
        if (resourceInfo != null) {
            snapshotName = resourceInfo.displayName;
        }
        String[] emailAddresses = emailString.split(","); //$NON-NLS-1$

        try {
            for (String emailAddress : emailAddresses) {
                // The first MessagingException stops the loop, so later addresses receive nothing;
                // it is logged and thrown wrapped.
                mailService.sendMail(mailService.getDefaultSender(), emailAddress, MessageFormat.format(Messages.getString("InternalDataWarehouseService.12"), snapshotName), //$NON-NLS-1$
                        MessageFormat.format(Messages.getString("InternalDataWarehouseService.13"), snapshotName, getPublicRepositoryURL() + "admin#action=com.ibm.team.reportsManagement.etlStatus"), null); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (MessagingException e) {
            getLog().error(e.getMessage(), e);
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Calls fixupData on every snapshot service, even after one fails. Only the last failure is
     * kept; it is logged and thrown once all services have been tried.
     */
    public void fixupURLs() throws TeamRepositoryException {
        IMetaDataService metaDataService = getMetaDataService();
        String[] snapshotNames = metaDataService.getSnapshotNames();
        TeamRepositoryException tre = null;
        for (int i = 0; i < snapshotNames.length; ++i) {
            ISnapshotService snapshotService = metaDataService.getSnapshotService(snapshotNames[i]);
            try {
                snapshotService.fixupData();
            } catch (Exception e) {
                if (e instanceof TeamRepositoryException) {
                    tre = (TeamRepositoryException) e;
                } else {
                    tre = new TeamRepositoryException(e);
                }
            }
        }
        if (tre != null) {
            getLog().error(tre.getMessage(), tre);
            throw tre;
        }
    }

    /**
     * True while any remote service reports an update in progress, or while a task-driven update
     * holds updatingDatawarehouse.
     */
    public boolean currentlyExecutingEtls() throws TeamRepositoryException {
        for (IRemoteSnapshotService remoteSnapshot : fetchRemoteSnapshotServices()) {
            if (remoteSnapshot.isDataUpdateInProgress()) {
                return true;
            }
        }

        synchronized (lock) {
            return updatingDatawarehouse;
        }
    }

    public String getUrlAlias(String url) throws TeamRepositoryException {
        return getMetaDataService().getUrlAlias(url);
    }

    /**
     * Pings as the admin contributor. A service that is not an IRemoteSnapshotService answers
     * false without any ping; an unknown snapshot name raises an exception instead.
     */
    public boolean pingRemoteSnapshot(final String snapshotName) throws TeamRepositoryException {

        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        final Exception[] exception = new Exception[1];
        final IImpersonationService impersonationService = getService(IImpersonationService.class);
        final boolean[] result = new boolean[1];
        try {
            impersonationService.runAs(ADMIN_CONTRIBUTOR_HANDLE, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    try {
                        ISnapshotService service = getSnapshotService(snapshotName);
                        result[0] = ((service instanceof IRemoteSnapshotService) && ((IRemoteSnapshotService) service).pingConnection());
                    } catch (Exception e) {
                        exception[0] = e;
                    }
                }
            });
        } catch (ExecutionException e) {
            throw new TeamRepositoryException(e);
        }

        if (exception[0] != null) {
            if (exception[0] instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) exception[0];
            } else {
                throw new TeamRepositoryException(exception[0]);
            }
        }

        return result[0];
    }

    /**
     * Stops at the first snapshot with an update in progress. Because getSnapshotService throws
     * for a name with no service, the loop can end with an exception instead of an answer.
     */
    public boolean isSnapshotDataUpdateInProgress() throws TeamRepositoryException {
        for (String snapshotName : getMetaDataService().getSnapshotNames()) {
            ISnapshotService service = getSnapshotService(snapshotName);
            if (service.isDataUpdateInProgress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * FileOutputStream creates the file or truncates an existing one before any data is written.
     * The stream is closed in the finally block, and a failure to close is raised as
     * TeamRepositoryException.
     */
    public void exportAllSnapshotData(String filePath, long recordCount) throws TeamRepositoryException {
        checkPermission();

        if (filePath == null) {
            throw new IllegalArgumentException();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filePath);
            exportAllSnapshotDataToStream(stream, recordCount);
        } catch (FileNotFoundException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }

    public void exportSnapshotData(String snapshotName, String filePath, long recordCount) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }
        if (filePath == null) {
            throw new IllegalArgumentException();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filePath);
            exportSnapshotDataToStream(snapshotName, stream, recordCount);
        } catch (FileNotFoundException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }

    }

    /**
     * Writes the tag "VERSION" and the VERSION value, then for each snapshot its name, its
     * descriptor version and its exported rows, and finally "#" as the end marker. Snapshots whose
     * descriptor has no version are left out. COMMON_SNAPSHOT is always exported with -1 instead
     * of recordCount. The caller's stream is not closed here.
     */
    public void exportAllSnapshotDataToStream(OutputStream outputStream, long recordCount) throws TeamRepositoryException {
        checkPermission();

        if (outputStream == null) {
            throw new IllegalArgumentException();
        }

        DataOutputStream stream = new DataOutputStream(outputStream);
        try {
            stream.writeUTF("VERSION"); //$NON-NLS-1$
            stream.writeUTF(VERSION);

            for (String snapshotName : getMetaDataService().getSnapshotNames()) {
                ISnapshotService service = getSnapshotService(snapshotName);
                if (service.getSnapshotDescriptor().getVersion() == null) {
                    continue;
                }
                stream.writeUTF(snapshotName);
                stream.writeUTF(service.getSnapshotDescriptor().getVersion());
                long exportCount = service.exportData(stream, (snapshotName.equals("COMMON_SNAPSHOT") ? -1 : recordCount)); //$NON-NLS-1$
                getLog().info("Exported " + exportCount + " records from " + snapshotName + '.'); //$NON-NLS-1$ //$NON-NLS-2$
            }
            stream.writeUTF("#"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }

    }

    /**
     * Writes the same format as exportAllSnapshotDataToStream, holding only the named snapshot,
     * or no snapshot if its descriptor has no version.
     */
    public void exportSnapshotDataToStream(String snapshotName, OutputStream outputStream, long recordCount) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }
        if (outputStream == null) {
            throw new IllegalArgumentException();
        }

        // The service is resolved before any byte is written, so an unknown name fails with an
        // empty output stream.
        ISnapshotService service = getSnapshotService(snapshotName);
        DataOutputStream stream = new DataOutputStream(outputStream);
        try {
            stream.writeUTF("VERSION"); //$NON-NLS-1$
            stream.writeUTF(VERSION);
            if (service.getSnapshotDescriptor().getVersion() == null) {
                stream.writeUTF("#"); //$NON-NLS-1$
                return;
            }
            stream.writeUTF(snapshotName);
            stream.writeUTF(service.getSnapshotDescriptor().getVersion());
            // Unlike exportAllSnapshotDataToStream, recordCount is passed through unchanged, even
            // for COMMON_SNAPSHOT.
            long exportCount = service.exportData(stream, recordCount);
            getLog().info("Exported " + exportCount + " records from " + snapshotName + '.'); //$NON-NLS-1$ //$NON-NLS-2$
            stream.writeUTF("#"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }

    }

    /**
     * Opens the file and hands it to importSnapshotDataFromStream, then closes it in the finally
     * block; a missing file becomes TeamRepositoryException.
     */
    public void importSnapshotData(String filePath, long recordCount) throws TeamRepositoryException {
        checkPermission();

        if (filePath == null) {
            throw new IllegalArgumentException();
        }

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
            importSnapshotDataFromStream(stream, recordCount);
        } catch (FileNotFoundException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }

    /**
     * Reads the layout written by exportAllSnapshotDataToStream until the "#" marker. A first
     * string other than "VERSION" is rejected. A truncated stream ends in an EOFException from
     * readUTF, which is thrown wrapped. Rows imported before a failure are not undone here.
     */
    public void importSnapshotDataFromStream(InputStream inputStream, long recordCount) throws TeamRepositoryException {
        checkPermission();

        if (inputStream == null) {
            throw new IllegalArgumentException();
        }

        DataInputStream stream = new DataInputStream(inputStream);
        try {
            String version = stream.readUTF();
            if (!version.equals("VERSION")) { //$NON-NLS-1$
                throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.2")); //$NON-NLS-1$
            }
            version = stream.readUTF();

            // format 0 has no per-snapshot version entries
            int formatVersion = 0;

            // With a header of "1.0" a version string is read after each snapshot name. With any
            // other header no such string is read, and the header value itself is passed to
            // importData for every snapshot.
            if (version.equals(VERSION)) {
                formatVersion = 1; // 1.0
            }

            IMetaDataService metaDataService = getMetaDataService();

            while (true) {
                final String snapshotName = stream.readUTF();
                if (snapshotName.equals("#")) { //$NON-NLS-1$
                    break;
                }
                if (formatVersion >= 1) {
                    version = stream.readUTF();
                }

                // The metadata service is used directly, not getSnapshotService, so an unknown
                // name yields null here instead of an exception.
                ISnapshotService service = metaDataService.getSnapshotService(snapshotName);
                if (service == null) {
                    // no registered service for this snapshot: import through a generic one
                    service = new AbstractSnapshotService() {
                        @Override
                        public String getSnapshotName() {
                            return snapshotName;
                        }

                        @Override
                        protected boolean migrateData(String tableName, IWritableDataRow dataRow, Map<String, Object> dataMap, String version) throws TeamRepositoryException {
                            // The generic service answers false for every table and row passed to
                            // migrateData.
                            return false;
                        }

                        @Override
                        public IInternalDataWarehouseService getDataWarehouseService() {
                            return InternalDataWarehouseService.this;
                        }
                    };
                }
                // As in the export, COMMON_SNAPSHOT is imported with -1 instead of recordCount.
                long importCount = service.importData(stream, version, (snapshotName.equals("COMMON_SNAPSHOT") ? -1 : recordCount)); //$NON-NLS-1$
                getLog().info("Imported " + importCount + " records into " + snapshotName + '.'); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Writes the data of the project areas in the layout of exportAllSnapshotDataToStream, and
     * answers the marker of the repository the data comes from.
     */
    public String exportAllProjectDataToStream(IItemHandle[] projectAreas, OutputStream outputStream, String commonMetaDataPropertyName) throws TeamRepositoryException {
        checkPermission();

        if (projectAreas == null || outputStream == null) {
            throw new IllegalArgumentException();
        }

        DataOutputStream stream = new DataOutputStream(outputStream);
        String marker = null;
        try {
            stream.writeUTF("VERSION"); //$NON-NLS-1$
            stream.writeUTF(VERSION);
            // Same framing as the full export: snapshots whose descriptor has no version are
            // skipped, and "#" ends the stream.
            for (String snapshotName : getMetaDataService().getSnapshotNames()) {
                ISnapshotService service = getSnapshotService(snapshotName);
                String version = service.getSnapshotDescriptor().getVersion();
                if (version == null) {
                    continue;
                }
                stream.writeUTF(snapshotName);
                stream.writeUTF(version);
                // Each snapshot may report a marker. A later non-null marker replaces an earlier
                // one, so the value returned is the last non-null marker in name order, or null if
                // none reported one.
                ISnapshotService.ExportData exportData = service.exportProjectData(projectAreas, stream, version);
                if (exportData.marker != null) {
                    marker = exportData.marker;
                }
                getLog().info("Exported " + exportData.count + " project records from " + snapshotName + '.'); //$NON-NLS-1$ //$NON-NLS-2$
            }
            stream.writeUTF("#"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
        return marker;
    }

    /**
     * Reads what exportAllProjectDataToStream wrote into the snapshots of this server.
     */
    public void importProjectDataFromStream(InputStream inputStream) throws TeamRepositoryException {
        checkPermission();

        if (inputStream == null) {
            throw new IllegalArgumentException();
        }

        DataInputStream stream = new DataInputStream(inputStream);
        try {
            // Both header strings must match exactly. Because || stops early, a wrong first tag
            // means the second string is never read.
            if (!stream.readUTF().equals("VERSION") || !stream.readUTF().equals(VERSION)) { //$NON-NLS-1$
                throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.2")); //$NON-NLS-1$
            }
            for (String snapshotName = stream.readUTF(); !snapshotName.equals("#"); snapshotName = stream.readUTF()) { //$NON-NLS-1$
                String version = stream.readUTF();
                // Unlike importSnapshotDataFromStream, an unknown snapshot name throws here; there
                // is no generic fallback service.
                long importCount = getSnapshotService(snapshotName).importProjectData(null, stream, version);
                getLog().info("Imported " + importCount + " project records into " + snapshotName + '.'); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Deletes the project data snapshot by snapshot in name order. The first failure stops the
     * loop, so later snapshots keep their data.
     */
    public void deleteAllProjectData(IItemHandle[] projectAreas) throws TeamRepositoryException {
        checkPermission();

        for (String snapshotName : getMetaDataService().getSnapshotNames()) {
            getSnapshotService(snapshotName).deleteProjectData(projectAreas);
        }
    }

    /**
     * Starts schema creation on a background thread and returns at once. Only the caller whose
     * compare-and-set moves creatingDatawarehouse from false or from null to true starts the
     * thread. The method answers true even when creation was already running and nothing new
     * started.
     */
    public boolean initializeDataWarehouse() throws TeamRepositoryException {
        if (creatingDatawarehouse.compareAndSet(false, true) || creatingDatawarehouse.compareAndSet(null, true)) {
            final IRemoteDatabaseService service = getRemoteDatabaseService();
            Thread thread = new Thread("Data warehouse creation") { //$NON-NLS-1$
                @Override
                public void run() {
                    try {
                        try {
                            // start with a clean slate
                            while (!creationError.compareAndSet(creationError.get(), null)) {
                                sleepOneSecond();
                            }
                            service.createRemoteSchemas();
                        } catch (Throwable e) {
                            try {
                                while (!creationError.compareAndSet(creationError.get(), e)) {
                                    sleepOneSecond();
                                }
                            } catch (TeamRepositoryException e1) {
                                getLog().error(e1);
                            }
                        }
                    } finally {
                        try {
                            try {
                                // createdDatawarehouse is set to true even after a failure, so the
                                // status relies on the error taking precedence over the created
                                // flag.
                                while (!createdDatawarehouse.compareAndSet(createdDatawarehouse.get(), true)) {
                                    sleepOneSecond();
                                }
                            } finally {
                                // The inner finally clears the creating flag even if setting the
                                // created flag throws, so a later initializeDataWarehouse call can
                                // start again.
                                creatingDatawarehouse.compareAndSet(true, false);
                            }
                        } catch (TeamRepositoryException e) {
                            getLog().error(e);
                        }
                    }
                }
            };
            thread.start();
        }
        return true;
    }

    public void grantReadAccess() throws TeamRepositoryException {
        getRemoteDatabaseService().grantReadAccess();
    }

    /**
     * Does nothing once a stop was requested; otherwise the remote database service updates
     * statistics on the given connection.
     */
    public void updateStatistics(Connection connection, String schema, String table) throws TeamRepositoryException {
        synchronized (lock) {
            if (stopRequested) {
                return;
            }
        }

        getRemoteDatabaseService().updateStatistics(connection, schema, table);
    }

    /**
     * The status is chosen in this order: error, creating, created, not requested. A holder that
     * was never set reads as null and counts as false. For example, a failed run has both an error
     * and the created flag, and it reports the exception. Only the branches without an error set
     * the OK code.
     */
    public StatusDTO getDataWarehouseInitializationStatus() throws TeamRepositoryException {
        StatusDTO dto = DtoFactory.eINSTANCE.createStatusDTO();
        Boolean b = creatingDatawarehouse.get();
        boolean creating = ((b != null) && b);
        b = createdDatawarehouse.get();
        boolean previouslyCreated = ((b != null) && b);
        Throwable error = creationError.get();
        if (error != null) {
            dto.setId(EXCEPTION_CODE);
            dto.setErrorStatus(error);
            dto.setMessage(Messages.getString("InternalDataWarehouseService.5")); //$NON-NLS-1$
        } else {
            dto.setCode(StatusCode.OK_LITERAL);
            if (creating) {
                dto.setId(DB_CREATION_IN_PROGRESS);
                dto.setMessage(Messages.getString("InternalDataWarehouseService.6")); //$NON-NLS-1$
            } else if (previouslyCreated) {
                dto.setId(DB_CREATION_COMPLETED);
                dto.setMessage(Messages.getString("InternalDataWarehouseService.7")); //$NON-NLS-1$
            } else {
                dto.setId(DB_CREATION_NOT_REQUESTED);
                dto.setMessage(Messages.getString("InternalDataWarehouseService.8")); //$NON-NLS-1$
            }
        }
        return dto;
    }

    public void createAllSnapshotSchemas() throws TeamRepositoryException {
        checkPermission();

        // The same compare-and-set guard as initializeDataWarehouse. A second caller gets an
        // exception with message 3 rather than waiting.
        if (creatingDatamart.compareAndSet(false, true) || creatingDatamart.compareAndSet(null, true)) {
            try {

                IDatabaseMaintenanceService service = getService(IDatabaseMaintenanceService.class);

                Collection<? extends ISchema> schemaCollection = new DataWarehouseSchemaProvider().getSchemas();
                ISchema[] schemas = schemaCollection.toArray(new ISchema[schemaCollection.size()]);

                // drop all schemas in reverse order, then recreate them; the last failure is rethrown
                Exception exception = null;
                // With schemas A, B and C, the drops go C, B, A and the creates go A, B, C. A
                // failed drop does not stop the creates, and a failed create does not stop the
                // rest.
                for (int i = (schemas.length - 1); i >= 0; --i) {
                    try {
                        service.dropContributedSchema(schemas[i].getName());
                    } catch (Exception e) {
                        exception = e;
                    }
                }

                for (int i = 0; i < schemas.length; ++i) {
                    try {
                        service.createSchema(schemas[i]);
                    } catch (Exception e) {
                        exception = e;
                    }
                }

                if (exception != null) {
                    if (exception instanceof TeamRepositoryException) {
                        throw (TeamRepositoryException) exception;
                    } else {
                        throw new TeamRepositoryException(exception);
                    }
                }
            } finally {
                // Always releases the guard, so a failure leaves the flag ready for the next call.
                creatingDatamart.compareAndSet(true, false);
            }
        } else {
            throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.3")); //$NON-NLS-1$
        }
    }

    /**
     * Recreates one local snapshot schema under the same guard as createAllSnapshotSchemas. Unlike
     * that method, a failed drop throws at once, and the create is not attempted.
     */
    public void createSnapshotSchema(String snapshotName) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        if (creatingDatamart.compareAndSet(false, true) || creatingDatamart.compareAndSet(null, true)) {
            try {

                IDatabaseMaintenanceService service = getService(IDatabaseMaintenanceService.class);

                ISnapshotDescriptor snapshotDescriptor = getMetaDataService().getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.local, snapshotName);
                if (snapshotDescriptor == null) {
                    throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.1") + ' ' + snapshotName); //$NON-NLS-1$
                }

                ISchema schema = new SnapshotSchema(snapshotDescriptor);
                service.dropContributedSchema(schema.getName());
                service.createSchema(schema);

            } finally {
                creatingDatamart.compareAndSet(true, false);
            }
        } else {
            throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.3")); //$NON-NLS-1$
        }
    }

    /**
     * Checks the snapshot and table names, then hands the whole query to the snapshot service; an
     * unknown snapshot throws from getSnapshotService.
     */
    public Object[][] fetchData(String snapshotName, String tableName, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields, Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField, Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException {

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }
        if (tableName == null) {
            throw new IllegalArgumentException();
        }

        ISnapshotService service = getSnapshotService(snapshotName);

        return service.fetchData(tableName, selectedFields, parameterFields, parameterValues, resultSetSize, resultSetPosition, timeField, fromTime, toTime);
    }

    /**
     * Remote providers always answer false, without asking the provider. Only the local provider's
     * database provider decides.
     */
    public boolean storesLongsForTimestamps(IInternalDataWarehouseService.ProviderType provider) throws TeamRepositoryException {
        if (provider.equals(ProviderType.remote)) {
            return false;
        }

        return getProvider(provider).getDbProvider().storesLongsForTimestamps();
    }

    /**
     * Builds one of three literals. A local provider that stores longs gives the millisecond count
     * as plain digits. An ORACLE provider gives TIMESTAMP'…' around Timestamp.toString(). Any
     * other provider gives that same text in single quotes. A remote provider never takes the
     * first form, even when its database stores longs.
     */
    public String getTimestampLiteral(IInternalDataWarehouseService.ProviderType provider, Timestamp timestamp) throws TeamRepositoryException {
        IDbProvider dbProvider = getProvider(provider).getDbProvider();

        if (dbProvider.storesLongsForTimestamps() && provider.equals(ProviderType.local)) {
            return Long.valueOf(timestamp.getTime()).toString();
        } else if (dbProvider.getName().equalsIgnoreCase("ORACLE")) { //$NON-NLS-1$
            return "TIMESTAMP'" + timestamp.toString() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return "'" + timestamp.toString() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Collects statistics for a local snapshot schema inside a write on the local provider. An
     * unknown snapshot throws before any transaction starts.
     */
    public void collectStatistics(String snapshotName) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException(Messages.getString("InternalDataWarehouseService.0")); //$NON-NLS-1$
        }

        IDataWarehouseProvider provider = getProvider(ProviderType.local);
        final IDbProvider dbProvider = provider.getDbProvider();

        ISnapshotDescriptor snapshotDescriptor = getMetaDataService().getSnapshotDescriptor(IInternalDataWarehouseService.ProviderType.local, snapshotName);
        if (snapshotDescriptor == null) {
            throw new TeamRepositoryException(Messages.getString("InternalDataWarehouseService.1") + ' ' + snapshotName); //$NON-NLS-1$
        }

        final ISchema schema = new SnapshotSchema(snapshotDescriptor);

        provider.write(new ITransactionRunner.IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                dbProvider.collectStatistics(schema, connection);
                return null;
            }
        }, false);
    }

    /**
     * The provider itself serves as the transaction runner; an unregistered provider gives null.
     */
    public ITransactionRunner getTransactionRunner(IInternalDataWarehouseService.ProviderType providerType) throws TeamRepositoryException {
        return getProvider(providerType);
    }

    public int getSnapshotHour() throws TeamRepositoryException {
        return getMetaDataService().getSnapshotHour();
    }

    public Map<String, IEtlData> getLocalEtlData() {
        return etlDataRegistry.getEtlData();
    }

    /**
     * Never returns null. When this server is not an application, it fetches data from each
     * registered app URL of types $cm, $rm and $qm and keeps the entries of the requested type; an
     * IOException on one URL is logged and skipped. When this server is an application, it filters
     * the full set fetched from the team server URI.
     */
    public List<IEtlApplicationData> getApplicationEtlData(String type) {
        List<IEtlApplicationData> data = new ArrayList<IEtlApplicationData>();

        IServerDescriptionService serverDescriptionService = getServerDescriptionService();

        String jtsUri = serverDescriptionService.getJazzTeamServerURI();

        if (!serverDescriptionService.isThisApplication()) {

            List<String> appUrls = new ArrayList<String>();
            appUrls.addAll(FriendsUtil.getRegisteredAppsOfType("$cm")); //$NON-NLS-1$
            appUrls.addAll(FriendsUtil.getRegisteredAppsOfType("$rm")); //$NON-NLS-1$
            appUrls.addAll(FriendsUtil.getRegisteredAppsOfType("$qm")); //$NON-NLS-1$

            for (String url : appUrls) {
                try {
                    IEtlApplicationData d = FriendsUtil.getEtlApplicationData(url);
                    if (d != null && d.isAppType(type)) {
                        data.add(d);
                    }
                } catch (IOException e) {
                    getLog().error(e.getMessage(), e);
                }
            }
            return data;
        } else {
            EtlApplications allEtlApplicationData = FriendsUtil.getAllEtlApplicationData(jtsUri);
            if (allEtlApplicationData != null) {
                for (IEtlApplicationData d : allEtlApplicationData.getApplicationData()) {
                    if (d.isAppType(type)) {
                        data.add(d);
                    }
                }
                return data;
            } else {
                return data;
            }
        }
    }

    /**
     * When this server is an application, it returns the team server's full set as fetched, which
     * may be null. Otherwise it gathers the data of each registered app and adds an entry typed
     * JTS for this server. Local jobs whose getData fails are logged and left out of that entry.
     */
    public EtlApplications getEtlApplications() {

        IServerDescriptionService serverDescriptionService = getServerDescriptionService();

        String jtsUri = serverDescriptionService.getJazzTeamServerURI();

        if (serverDescriptionService.isThisApplication()) {
            return FriendsUtil.getAllEtlApplicationData(jtsUri);
        } else {
            List<String> appUrls = new ArrayList<String>();
            appUrls.addAll(FriendsUtil.getRegisteredAppsOfType("$cm")); //$NON-NLS-1$
            appUrls.addAll(FriendsUtil.getRegisteredAppsOfType("$qm")); //$NON-NLS-1$
            appUrls.addAll(FriendsUtil.getRegisteredAppsOfType("$rm")); //$NON-NLS-1$

            EtlApplications appData = DtoFactory.eINSTANCE.createEtlApplications();

            for (String url : appUrls) {
                try {
                    IEtlApplicationData d = FriendsUtil.getEtlApplicationData(url);
                    if (d != null) {
                        appData.getApplicationData().add(d);
                    }
                } catch (IOException e) {
                    getLog().error(e.getMessage(), e);
                }
            }

            IEtlApplicationData local = DtoFactory.eINSTANCE.createEtlApplicationData();
            local.setLocation(getPublicRepositoryURL());
            local.setType("JTS"); //$NON-NLS-1$
            for (String key : getLocalEtlData().keySet()) {
                IEtlJobData job = DtoFactory.eINSTANCE.createEtlJobData();
                try {
                    job.setData(getLocalEtlData().get(key).getData());
                } catch (TeamRepositoryException e) {
                    getLog().error(e.getMessage(), e);
                    continue;
                }
                local.putJob(key, job);
            }

            appData.getApplicationData().add(local);

            return appData;
        }
    }

    /**
     * Serializes this server's ETL data as XML into memory. The type is CCM, QM or RM on an
     * application, or JTS otherwise; an application matching none of the three gets no type.
     * Unlike getEtlApplications, a failing getData here propagates.
     */
    public ByteArrayOutputStream getLocalApplicationEtlData() throws TeamRepositoryException {

        ByteArrayOutputStream stream = null;

        IEtlApplicationData appData = DtoFactory.eINSTANCE.createEtlApplicationData();

        appData.setLocation(getPublicRepositoryURL());

        if (getServerDescriptionService().isThisApplication()) {
            if (FriendsUtil.isServerOfType("$cm", getPublicRepositoryURL())) { //$NON-NLS-1$
                appData.setType("CCM"); //$NON-NLS-1$
            } else if (FriendsUtil.isServerOfType("$qm", getPublicRepositoryURL())) { //$NON-NLS-1$
                appData.setType("QM"); //$NON-NLS-1$
            } else if (FriendsUtil.isServerOfType("$rm", getPublicRepositoryURL())) { //$NON-NLS-1$
                appData.setType("RM"); //$NON-NLS-1$
            }
        } else {
            appData.setType("JTS"); //$NON-NLS-1$
        }

        for (String key : getLocalEtlData().keySet()) {
            IEtlJobData job = DtoFactory.eINSTANCE.createEtlJobData();
            job.setData(getLocalEtlData().get(key).getData());
            appData.putJob(key, job);
        }

        // The resource is never saved to its URI, only written to the in-memory stream below.
        Resource resource = new XMLResourceFactoryImpl().createResource(URI.createURI(new String()));

        resource.getContents().add(appData);

        stream = new ByteArrayOutputStream();

        try {
            resource.save(stream, null);
        } catch (IOException e) {
            getLog().error(e.getMessage(), e);
            throw new TeamRepositoryException(e);
        }
        return stream;
    }

    public List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException {
        return getMetaDataService().getXdcFileDescriptors();
    }

    public List<AuthenticationTypeDescriptor> getAuthenticationTypeDescriptors() throws TeamRepositoryException {
        return getMetaDataService().getAuthenticationTypeDescriptors();
    }

    public List<CognosReportServerArchiveFileElementDescriptor> getCognosReportServerArchiveFileDescriptors() {
        return cognosReportServerArchiveFileRegistry.getDescriptors();
    }

    /**
     * When this server is not an application, it lists one diagnostics entry per registered app,
     * with its root URL, title and diagnostics result. On an application the list is empty.
     */
    public List<DiagnosticsDTO> getDataWarehouseDiagnostics() throws TeamRepositoryException {

        List<DiagnosticsDTO> diagnostics = new ArrayList<DiagnosticsDTO>();

        if (!getServerDescriptionService().isThisApplication()) {
            for (IFriend friend : FriendsUtil.getRegisteredApps(false)) {
                DiagnosticsDTO diagnostic = DtoFactory.eINSTANCE.createDiagnosticsDTO();
                diagnostic.setLocation(FriendsUtil.getRootUrlForFriend(friend));
                diagnostic.setName(friend.getTitle());
                diagnostic.setValid(FriendsUtil.performDiagnostics(friend));
                diagnostics.add(diagnostic);
            }
            return diagnostics;
        }

        return diagnostics;
    }

    /**
     * Sets the flag first, so update loops stop at their next check, then asks every snapshot
     * service to stop. A failing service is logged and the rest are still asked. The flag is never
     * cleared, so the stop lasts for the lifetime of this instance.
     */
    public void stopExecutingSnapshots() throws TeamRepositoryException {
        synchronized (lock) {
            stopRequested = true;
        }
        for (String snapshotName : getMetaDataService().getSnapshotNames()) {
            try {
                getSnapshotService(snapshotName).stopExecuting();
            } catch (TeamRepositoryException e) {
                getLog().error(e.getMessage(), e);
            }
        }
    }

    public IServerQueryService getQueryService() {
        return getService(IServerQueryService.class);
    }

    public IOAuthImplicitKeyService getOAuthService() {
        return getService(IOAuthImplicitKeyService.class);
    }

    public boolean isDataWarehouseJobsEnabled() throws TeamRepositoryException {
        return getMetaDataService().isDataWarehouseJobsEnabled();
    }

    public boolean isReadOnlyMode() throws TeamRepositoryException {
        return getReadOnlyModeService().isReadOnlyMode();
    }

    /**
     * Each holder getter fetches a named value from the distributed operation service, paired with
     * a serializer for the value type.
     */
    public IDistributedOperationService.IDistributedValue<Boolean> getBooleanValueHolder(String name) throws TeamRepositoryException {
        return getOperationService().getValueHolder(name, new BooleanValueSerializer());
    }

    public IDistributedOperationService.IDistributedValue<Integer> getIntegerValueHolder(String name) throws TeamRepositoryException {
        return getOperationService().getValueHolder(name, new IntegerValueSerializer());
    }

    public IDistributedOperationService.IDistributedValue<Long> getLongValueHolder(String name) throws TeamRepositoryException {
        return getOperationService().getValueHolder(name, new LongValueSerializer());
    }

    public IDistributedOperationService.IDistributedValue<String> getStringValueHolder(String name) throws TeamRepositoryException {
        return getOperationService().getValueHolder(name, new StringValueSerializer());
    }

    public <V extends Throwable> IDistributedOperationService.IDistributedValue<V> getThrowableValueHolder(String name) throws TeamRepositoryException {
        // The throwable holder passes this class's class loader to the serializer, for the stored
        // exceptions such as creationError.
        return getOperationService().getValueHolder(name, new SerializeableSerializer(getClass().getClassLoader()));
    }

    //------- AbstractService (repository)

    @Override
    protected void activate() {
        // The registries start before the value holders are fetched. If fetching a holder fails,
        // the exception is turned into a RuntimeException and activation fails.
        super.activate();

        dataWarehouseProviderRegistry.start();

        etlDataRegistry.start();

        cognosReportServerArchiveFileRegistry.start();

        projectAreaExternalAttributesContributorRegistry.start();

        try {
            creatingDatamart = getBooleanValueHolder(CREATING_DATAMART + getClass().getName());
            creatingDatawarehouse = getBooleanValueHolder(CREATING_DATAWAREHOUSE + getClass().getName());
            createdDatawarehouse = getBooleanValueHolder(CREATED_DATAWAREHOUSE + getClass().getName());
            creationError = getThrowableValueHolder(CREATION_ERROR + getClass().getName());
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void deactivate() {
        // The three Boolean holders are dropped before the registries stop, in the reverse of
        // their start order.
        creatingDatamart = null;
        creatingDatawarehouse = null;
        createdDatawarehouse = null;

        projectAreaExternalAttributesContributorRegistry.stop();

        cognosReportServerArchiveFileRegistry.stop();

        etlDataRegistry.stop();

        dataWarehouseProviderRegistry.stop();

        super.deactivate();
    }

    /**
     * Only local and remote are mapped; any other type throws. A mapped type whose provider is not
     * registered gives null.
     */
    private IDataWarehouseProvider getProvider(IInternalDataWarehouseService.ProviderType providerType) throws TeamRepositoryException {
        if (providerType.equals(ProviderType.local)) {
            return dataWarehouseProviderRegistry.getLocalProvider();
        } else if (providerType.equals(ProviderType.remote)) {
            return dataWarehouseProviderRegistry.getRemoteProvider();
        } else {
            throw new TeamRepositoryException(NLS.bind(Messages.getString("InternalDataWarehouseService.4"), providerType)); //$NON-NLS-1$
        }
    }

    /**
     * An interrupt only ends the current one-second sleep early; the interrupted status is not
     * restored, and the retry loops keep going.
     */
    private void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Before returning the metadata service, it pushes the current database vendor name and schema
     * prefix into it on every call. If that fails, the error is logged and the service is still
     * returned with its previous properties.
     */
    private IMetaDataService getMetaDataService() {
        IMetaDataService metaDataService = getService(IMetaDataService.class);
        try {
            IRemoteDatabaseService remoteDatabaseService = getRemoteDatabaseService();
            metaDataService.setDbProperties(remoteDatabaseService.getDbProvider().getName(), remoteDatabaseService.getSchemaPrefix());
        } catch (TeamRepositoryException e) {
            getLog().error(e);
        }
        return metaDataService;
    }

    private IRemoteDatabaseService getRemoteDatabaseService() {
        return getService(IRemoteDatabaseService.class);
    }

    private IRepositoryItemService getItemService() {
        return getService(IRepositoryItemService.class);
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    private ITransactionService getTransactionService() {
        return getService(ITransactionService.class);
    }

    private IDistributedOperationService getOperationService() {
        return getService(IDistributedOperationService.class);
    }

    private IReadOnlyModeService getReadOnlyModeService() {
        return getService(IReadOnlyModeService.class);
    }

    private ITimeService getTimeService() {
        return getService(ITimeService.class);
    }

    private IMailerService getMailerService() {
        return getService(IMailerService.class);
    }

    /**
     * The admin contributor passes without a check. Any other caller, or one with no authenticated
     * contributor, must hold JazzAdmins, and assertPermission raises an exception when it does
     * not.
     */
    private void checkPermission() throws TeamRepositoryException {
        IContributorHandle authenticatedContributor = getAuthenticatedContributor();
        if (authenticatedContributor != null) {
            if (authenticatedContributor.getItemId().equals(ADMIN_CONTRIBUTOR_HANDLE.getItemId())) {
                return;
            }
        }
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
    }

    /**
     * Holds the display name, owning snapshot name and hidden flag of one resource-group id.
     * fetchEtlJobHistory uses it to filter and name jobs, and sendSnapshotFailureNotification uses
     * it to name the failed job.
     */
    private static class XdcResourceInfo {
        public final String displayName;
        public final String snapshotName;
        public final boolean hidden;

        public XdcResourceInfo(String displayName, String snapshotName, boolean hidden) {
            this.displayName = displayName;
            this.snapshotName = snapshotName;
            this.hidden = hidden;
        }
    }

    /**
     * Returns the cache unless refresh is set or nothing is cached yet. The map is rebuilt outside
     * the lock, so remote service calls never hold it. Two concurrent rebuilds may both run, and
     * the last one stored wins. An id reported by two services keeps the later service's entry.
     */
    private Map<String, XdcResourceInfo> getXdcResourceInfos(boolean refresh) throws TeamRepositoryException {
        synchronized (lock) {
            if (!refresh && xdcResourceInfos != null) {
                return xdcResourceInfos;
            }
        }
        Map<String, XdcResourceInfo> infos = new HashMap<String, XdcResourceInfo>();

        for (IRemoteSnapshotService remoteService : fetchRemoteSnapshotServices()) {
            for (String id : remoteService.getResourceGroupIds()) {
                infos.put(id, new XdcResourceInfo(remoteService.getDisplayNameForResourceGroupId(id), remoteService.getSnapshotName(), remoteService.getHidden()));
            }
        }

        synchronized (lock) {
            xdcResourceInfos = infos;
        }

        return infos;
    }
}
