/*
 * Administers data warehouse snapshots by checking the caller's permission and then handing work
 * to the snapshot services held by DataWarehouseRegistry. Update runs each snapshot's updateData
 * as the admin contributor and collects failures. Export writes a stream of a "VERSION" marker,
 * the format version, then one record per snapshot (name, descriptor version, exported data),
 * closed by "#", and import reads the same layout back. Schema creation drops and recreates tables
 * under the shared creating flag, so only one such run proceeds at a time. activate and deactivate
 * start and stop the registry around registering its services.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.IWritableDataRow;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * This implementation of IDataWarehouseAdminService supports the Data Warehouse administrator operations on the
 * registered snapshots.
 */
public class DataWarehouseAdminService extends AbstractService implements IDataWarehouseAdminService {
    /**
     * Format version written after the marker; on import, an equal value means each record carries
     * its own snapshot version string.
     */
    private static final String VERSION = "1.0"; //$NON-NLS-1$
    /**
     * Handle of the built-in admin contributor, used both as the identity for runAs and to let
     * that contributor skip the permission lookup in checkPermission.
     */
    private static final IContributorHandle ADMIN_CONTRIBUTOR_HANDLE = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);

    /**
     * Set by the schema methods under the object's monitor and cleared in their finally blocks
     * outside it, hence volatile.
     */
    private volatile boolean creating;

    public DataWarehouseAdminService() {
        creating = false;
    }
    
    /**
     * Runs updateData for every registered snapshot as the admin contributor; a failing snapshot
     * does not stop the rest, and an error is rethrown only after the loop ends.
     */
    public void updateAllSnapshotData() throws TeamRepositoryException {
        checkPermission();

        // One-element holder because the anonymous runnable cannot assign a local; the runnable
        // catches every Exception itself, so snapshot errors reach the caller through this array
        // rather than through runAs.
        final Exception[] exception = new Exception[1];

        IImpersonationService impersonationService = getService(IImpersonationService.class);
        try {
            impersonationService.runAs(ADMIN_CONTRIBUTOR_HANDLE, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    for (String snapshotName : DataWarehouseRegistry.INSTANCE.getSnapshotNames()) {
                        try {
                            ISnapshotService snapshotService = getSnapshotService(snapshotName);
                            if (snapshotService == null) {
                                throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.1") + ' ' + snapshotName); //$NON-NLS-1$
                            }
                            snapshotService.updateData();
                        } catch (Exception e) {
                            // Overwrites any earlier failure: if snapshots A and C both fail, only
                            // C's exception is rethrown.
                            exception[0] = e;
                        }
                    }
                }
            });
        } catch (ExecutionException e1) {
            throw new TeamRepositoryException(e1);
        }

        // TeamRepositoryException is rethrown unchanged; any other exception is wrapped in one.
        if (exception[0] != null) {
            if (exception[0] instanceof TeamRepositoryException) {
                throw (TeamRepositoryException)exception[0];
            }
            throw new TeamRepositoryException(exception[0]);
        }
    }

    /**
     * Same flow as the all-snapshot update for one name; a null name is rejected before any
     * impersonation happens.
     */
    public void updateSnapshotData(final String snapshotName) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException();
        }

        final Exception[] exception = new Exception[1];

        IImpersonationService impersonationService = getService(IImpersonationService.class);
        try {
            impersonationService.runAs(ADMIN_CONTRIBUTOR_HANDLE, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    try {
                        ISnapshotService snapshotService = getSnapshotService(snapshotName);
                        if (snapshotService == null) {
                            throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.1") + ' ' + snapshotName); //$NON-NLS-1$
                        }
                        snapshotService.updateData();
                    } catch (Exception e) {
                        exception[0] = e;
                    }
                }
            });
        } catch (ExecutionException e1) {
            throw new TeamRepositoryException(e1);
        }

        if (exception[0] != null) {
            if (exception[0] instanceof TeamRepositoryException) {
                throw (TeamRepositoryException)exception[0];
            }
            throw new TeamRepositoryException(exception[0]);
        }
    }

    /**
     * Opens the file and delegates to the stream export, closing the file in finally whether or
     * not the export succeeded.
     */
    public void exportAllSnapshotData(String fileName, long limit) throws TeamRepositoryException {
        checkPermission();

        if (fileName == null) {
            throw new IllegalArgumentException();
        }

        FileOutputStream os = null;
        try {
            // FileOutputStream creates the file or truncates an existing one.
            os = new FileOutputStream(fileName);
            exportAllSnapshotDataToStream(os, limit);
        } catch (FileNotFoundException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }

    public void exportSnapshotData(String snapshotName, String fileName, long limit) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException();
        }
        if (fileName == null) {
            throw new IllegalArgumentException();
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(fileName);
            exportSnapshotDataToStream(snapshotName, os, limit);
        } catch (FileNotFoundException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }

    public void exportAllSnapshotDataToStream(OutputStream os, long limit) throws TeamRepositoryException {
        checkPermission();

        if (os == null) {
            throw new IllegalArgumentException();
        }

        try {
            // DataOutputStream writes straight through to os, so leaving it unclosed loses
            // nothing; closing os stays with the caller.
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeUTF("VERSION"); //$NON-NLS-1$
            dos.writeUTF(VERSION);
            // Each record is the name, the descriptor version, then whatever exportData writes,
            // with limit applied per snapshot, not across the whole stream.
            for (String snapshotName : DataWarehouseRegistry.INSTANCE.getSnapshotNames()) {
                dos.writeUTF(snapshotName);

                // Looked up in the registry directly, so a missing service is thrown but not
                // logged; its name is already written, leaving a partial record in the stream.
                ISnapshotService snapshotService = DataWarehouseRegistry.INSTANCE.getSnapshotService(snapshotName);
                if (snapshotService == null) {
                    throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.1") + ' ' + snapshotName); //$NON-NLS-1$
                }
                dos.writeUTF(snapshotService.getSnapshotDescriptor().getVersion());

                snapshotService.exportData(dos, limit);
            }
            // Terminator the import loop stops on.
            dos.writeUTF("#"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Writes the same layout as the all-snapshot export with exactly one record; this lookup goes
     * through getSnapshotService, which also logs a missing name.
     */
    public void exportSnapshotDataToStream(String snapshotName, OutputStream os, long limit) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException();
        }
        if (os == null) {
            throw new IllegalArgumentException();
        }

        try {
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeUTF("VERSION"); //$NON-NLS-1$
            dos.writeUTF(VERSION);
            dos.writeUTF(snapshotName);

            ISnapshotService snapshotService = getSnapshotService(snapshotName);
            if (snapshotService == null) {
                throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.1") + ' ' + snapshotName); //$NON-NLS-1$
            }
            dos.writeUTF(snapshotService.getSnapshotDescriptor().getVersion());

            snapshotService.exportData(dos, limit);
            dos.writeUTF("#"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * File wrapper around the stream import, closing the file in finally.
     */
    public void importSnapshotData(String fileName, long limit) throws TeamRepositoryException {
        checkPermission();

        if (fileName == null) {
            throw new IllegalArgumentException();
        }

        FileInputStream is = null;
        try {
            is = new FileInputStream(fileName);
            importSnapshotDataFromStream(is, limit);
        } catch (FileNotFoundException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }

    /**
     * Reads the marker and format version, then records until the "#" terminator; the stream is
     * left open for the caller.
     */
    public void importSnapshotDataFromStream(InputStream is, long limit) throws TeamRepositoryException {
        checkPermission();

        if (is == null) {
            throw new IllegalArgumentException();
        }

        try {
            DataInputStream dis = new DataInputStream(is);

            String fileVersion = dis.readUTF();
            // Any first string other than the marker is rejected before more input is read.
            if (!fileVersion.equals("VERSION")) { //$NON-NLS-1$
                throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.9")); //$NON-NLS-1$
            }

            String formatVersion = dis.readUTF();
            boolean isV1_0 = formatVersion.equals(VERSION);

            while (true) {
                final String snapshotName = dis.readUTF();
                if (snapshotName.equals("#")) { //$NON-NLS-1$
                    break;
                }

                // Older formats carry no per-snapshot version; the format version is passed on instead
                String snapshotVersion = formatVersion;
                // Example: with format version "1.0" a record reads as name, version, data; with
                // any other format version it reads as name, data, and the format version itself
                // is passed as the snapshot version.
                if (isV1_0) {
                    snapshotVersion = dis.readUTF();
                }

                ISnapshotService snapshotService = getSnapshotService(snapshotName);
                // With no registered service, the record is still passed to importData under its
                // own name rather than aborting, which keeps reading in step for the next record's
                // name; this substitute updates nothing and its migrateData returns false.
                if (snapshotService == null) {
                    //We're using an anonymous AbstractSnapshotService to
                    //handle the input of this snapshot.
                    snapshotService = new AbstractSnapshotService() {
                        @Override
                        protected void updateSnapshot() throws TeamRepositoryException {
                        }

                        @Override
                        protected boolean migrateData(String oldVersion, IWritableDataRow row, Map<String, Object> oldData, String newVersion) throws TeamRepositoryException {
                            return false;
                        }

                        @Override
                        public String getSnapshotName() {
                            return snapshotName;
                        }
                    };
                }
                // limit caps the entries imported for this snapshot only.
                snapshotService.importData(dis, snapshotVersion, limit);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Drops all contributed schemas in reverse provider order, then creates them in forward order;
     * failures are collected so a failed drop does not stop the creates, and the last one is
     * thrown at the end.
     */
    public void createAllSnapshotSchemas() throws TeamRepositoryException {
        checkPermission();

        // Test-and-set under the monitor: a second concurrent call fails at once with a message
        // instead of waiting.
        synchronized (this) {
            if (creating) {
                throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.12")); //$NON-NLS-1$
            }
            creating = true;
        }
        try {

            IDatabaseMaintenanceService service = getService(IDatabaseMaintenanceService.class);
            Collection<? extends ISchema> schemaCollection = new DataWarehouseSchemaProvider().getSchemas();
            ISchema[] schemas = schemaCollection.toArray(new ISchema[schemaCollection.size()]);

            Exception exception = null;
            // Drop everything first starting with the snapshots and then the
            // everything else (iteration indexed from the end to the beginning).
            for (int i = schemas.length - 1; i >= 0; --i) {
                try {
                    service.dropContributedSchema(schemas[i].getName());
                } catch (Exception e) {
                    exception = e;
                }
            }

            // Now go through and recreate them
            for (int i = 0; i < schemas.length; ++i) {
                try {
                    // An error here replaces any error kept from the drop pass, so only the latest
                    // failure is reported.
                    service.createSchema(schemas[i]);
                } catch (Exception e) {
                    exception = e;
                }
            }

            if (exception != null) {
                if (exception instanceof TeamRepositoryException) {
                    throw (TeamRepositoryException)exception;
                }
                throw new TeamRepositoryException(exception);
            }
        } finally {
            // Reset in finally so a failed run does not block later schema runs.
            creating = false;
        }
    }

    /**
     * Recreates one snapshot's table; unlike the all-schema version, a failed drop stops the
     * create because nothing is caught.
     */
    public void createSnapshotSchema(String snapshotName) throws TeamRepositoryException {
        checkPermission();

        synchronized (this) {
            if (creating) {
                throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.12")); //$NON-NLS-1$
            }
            creating = true;
        }
        try {

            IDatabaseMaintenanceService service = getService(IDatabaseMaintenanceService.class);
            ISnapshotDescriptor descriptor = DataWarehouseRegistry.INSTANCE.getSnapshotDescriptor(snapshotName);
            if (descriptor == null) {
                throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.1") + ' ' + snapshotName); //$NON-NLS-1$
            }
            // The schema name built from the descriptor is the one dropped and then recreated.
            SnapshotSchema schema = new SnapshotSchema(descriptor);
            service.dropContributedSchema(schema.getName());
            service.createSchema(schema);
        } finally {
            creating = false;
        }
    }

    /**
     * Providers storing longs get the millisecond value as a bare number; Oracle gets
     * TIMESTAMP'<ts>' and others get '<ts>', both using Timestamp.toString's JDBC escape format.
     */
    public String getTimestampLiteral(Timestamp ts) {
        IPersistentMappingService ms = getService(IPersistentMappingService.class);
        IDbProvider dbProvider = ms.getDbProvider();
        if (dbProvider.storesLongsForTimestamps()) {
            return ((Long)ts.getTime()).toString();
        }
        if (dbProvider.getName().equalsIgnoreCase("ORACLE")) { //$NON-NLS-1$
            return "TIMESTAMP'" + ts.toString() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return "'" + ts.toString() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getBigIntKeyword() {
        IPersistentMappingService ms = getService(IPersistentMappingService.class);
        // Asks the provider for its column type for JDBC BIGINT.
        return ms.getDbProvider().getColumnType(Types.BIGINT);
    }

    public boolean storesLongsForTimestamps() {
        IPersistentMappingService ms = getService(IPersistentMappingService.class);
        return ms.getDbProvider().storesLongsForTimestamps();
    }

    public String getLengthKeyword() {
        IPersistentMappingService ms = getService(IPersistentMappingService.class);
        IDbProvider dbProvider = ms.getDbProvider();
        // Provider name is compared case-insensitively; every provider other than SQL Server gets
        // LENGTH.
        if (dbProvider.getName().equalsIgnoreCase("SQLSERVER")) { //$NON-NLS-1$
            return "DATALENGTH"; //$NON-NLS-1$
        }
        return "LENGTH"; //$NON-NLS-1$
    }

    /**
     * Builds the snapshot's schema from its registry descriptor and lets the provider collect
     * statistics on it inside a write transaction.
     */
    public void collectStatistics(String snapshotName) throws TeamRepositoryException {
        checkPermission();

        if (snapshotName == null) {
            throw new IllegalArgumentException();
        }

        IPersistentMappingService ms = getService(IPersistentMappingService.class);
        final IDbProvider provider = ms.getDbProvider();

        ISnapshotDescriptor snapshot = DataWarehouseRegistry.INSTANCE.getSnapshotDescriptor(snapshotName);
        if (snapshot == null) {
            throw new TeamRepositoryException(Messages.getString("DataWarehouseAdminService.1") + ' ' + snapshotName); //$NON-NLS-1$
        }
        final SnapshotSchema schema = new SnapshotSchema(snapshot);

        write(new IRunnable() {
            public Object run(Connection conn) throws TeamRepositoryException {
                provider.collectStatistics(schema, conn);
                return null;
            }
        }, false);
    }

    /**
     * Runs the runnable in a read-uncommitted transaction, handing it the transaction's JDBC
     * connection; the cast requires the mediator to be the RDB implementation.
     */
    public Object read(final IRunnable runnable) throws TeamRepositoryException {
        IInternalTransactionService tm = getService(IInternalTransactionService.class);
        return tm.runReadUncommittedTransaction(new IRepositoryRunnable() {
            public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return runnable.run(((RdbRepositoryDataMediator)txMediator).getTxConnection());
            }
        });
    }

    /**
     * Runs the runnable in a transaction on the transaction's JDBC connection and returns its
     * result.
     */
    public Object write(final IRunnable runnable, boolean commit) throws TeamRepositoryException {
        IInternalTransactionService tm = getService(IInternalTransactionService.class);
        return tm.runInTransaction(false, new IRepositoryRunnable() {
            public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return runnable.run(((RdbRepositoryDataMediator)txMediator).getTxConnection());
            }
        });
    }

    /**
     * Returns the hour-of-day for the snapshot, or -1 if none is configured.
     */
    public int getSnapshotHour() {
        // Stays -1 when the property is absent or empty; "2" gives 2, while a non-numeric value
        // throws NumberFormatException.
        int hour = -1;
        String hourString = getStringConfigProperty("snapshot.time"); //$NON-NLS-1$
        if (hourString != null && hourString.length() > 0) {
            hour = Integer.parseInt(hourString);
        }
        return hour;
    }

    /**
     * The registry is started before services are registered; a registration failure is only
     * logged, so activation still completes.
     */
    @Override
    protected void activate() {
        super.activate();
        DataWarehouseRegistry.INSTANCE.start();
        try {
            DataWarehouseRegistry.INSTANCE.registerAllServices();
        } catch (TeamRepositoryException e) {
            Util.getLog().error(e.getMessage(), e);
        }
    }

    /**
     * Undoes activate in reverse order: unregister, stop the registry, then the superclass.
     */
    @Override
    protected void deactivate() {
        try {
            DataWarehouseRegistry.INSTANCE.unregisterAllServices();
        } catch (TeamRepositoryException e) {
            Util.getLog().error(e.getMessage(), e);
        }
        DataWarehouseRegistry.INSTANCE.stop();
        super.deactivate();
    }

    /**
     * Registry lookup that logs a missing name; callers still check for null themselves.
     */
    private ISnapshotService getSnapshotService(String name) {
        ISnapshotService snapshotService = DataWarehouseRegistry.INSTANCE.getSnapshotService(name);
        if (snapshotService == null) {
            getLog().error(Messages.getString("DataWarehouseAdminService.1") + ' ' + name); //$NON-NLS-1$
        }
        return snapshotService;
    }

    /**
     * The admin contributor passes without consulting the permission service; any other caller,
     * including one with no authenticated contributor, is checked for the JazzDWAdmins permission.
     */
    private void checkPermission() throws TeamRepositoryException {
        IContributorHandle authContributor = getAuthenticatedContributor();
        if (authContributor == null || !authContributor.getItemId().equals(ADMIN_CONTRIBUTOR_HANDLE.getItemId())) {
            IPermissionService permissionSvc = getService(IPermissionService.class);
            permissionSvc.assertPermission("JazzDWAdmins"); //$NON-NLS-1$
        }
    }
}
