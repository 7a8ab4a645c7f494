package com.ibm.team.datawarehouse.service.etl;

import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.data.model.ResourceGroupCategory;
import com.ibm.rational.etl.data.model.XMLDataConfiguration;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.AuthType;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.DataSource;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.ProviderType;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.ISnapshotService.ExportData;
import com.ibm.team.datawarehouse.service.ISnapshotService.SnapshotType;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.datawarehouse.service.XdcFileElementDescriptor;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.oauth.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Service class that provides a base class for remote data warehouse services.
 */
public abstract class AbstractRemoteSnapshotService extends AbstractService implements IRemoteSnapshotService {

    /**
     * These configuration keys are formatted with the snapshot name.
     */
    private static final String USERID_CONFIGURATION_PROPERTY = "%s.remoteSnapshot.userid"; //$NON-NLS-1$

    private static final String PASSWORD_CONFIGURATION_PROPERTY = "%s.remoteSnapshot.password"; //$NON-NLS-1$

    private static final String ENABLED_CONFIGURATION_PROPERTY = "%s.remoteSnapshot.enabled"; //$NON-NLS-1$
    
    /**
     * This path is appended to the repository URL to query running ETL jobs on any node.
     */
    private static final String GET_RUNNING_ETL_JOBS_SUFFIX = "service/" + "com.ibm.team.reports.common.internal.service.IReportRestService/" //$NON-NLS-1$ //$NON-NLS-2$
    + "runningEtlJobs"; //$NON-NLS-1$

	/**
	 * These suffixes are appended to data source names in downloaded XDCs to mark the server type.
	 */
	private final static String JTS = "JTS"; //$NON-NLS-1$

	private final static String QM = "QM"; //$NON-NLS-1$

	private final static String CCM = "CCM"; //$NON-NLS-1$

	private final static String RM = "RM"; //$NON-NLS-1$

    private volatile boolean stopRequested = false;

    private String snapshotName = null;

    private String displayName = null;

    private SnapshotType snapshotType = SnapshotType.local;

    private boolean hidden = false;

    private boolean inited = false;

    private final Object lock = new Object();

    private Date startTime = null;

    private boolean updating = false;

    private boolean full = false;

    private boolean overrideDisabled = false;

    @Override
    protected void activate() {
        super.activate();
        // Disable internal logging configuration
    	System.setProperty("disable.logger.config","true");
    }

    /**
     * {@inheritDoc}
     * 
     * @throws TeamRepositoryException
     *             If initialisation fails.
     */
    public final ISnapshotDescriptor getSnapshotDescriptor() throws TeamRepositoryException {
        init();
        return getDataWarehouseService().fetchSnapshotDescriptor(ProviderType.remote, getSnapshotName());
    }

    /**
     * {@inheritDoc}
     * @throws TeamRepositoryException
     *             If initialization or data update fails
     */
    public final void updateData() throws TeamRepositoryException {
        // init runs before canRun so that all snapshot services exist before any decision is made.
        init();

        if(!canRun())
        {
            return;
        }

        // This asks every server node over REST. An I/O failure there counts as "not running", so
        // the update proceeds.
        if(isDataUpdateInProgressInAnyNode()){
            // data update is running elsewhere, don't proceed
            return;
        }

        IInternalDataWarehouseService dwService = getDataWarehouseService();

        // This local copy is taken under the lock, so a setOverrideDisabled call made during the
        // run does not change this run.
        boolean overrideDisabled = false;

        synchronized (lock) {
            ProviderType ptype = dwService.getProviderType();
            DataSource srctype = dwService.getReportingDataSource();
            // ProviderType could be remote but snapshot setting != remote => should not run
            boolean okSrcType = false;
            // Decides from the snapshot type and the provider/source types whether this snapshot
            // may run here. "both" always runs; "local" or "remote" runs when either the provider
            // type or the data source matches.
            if(snapshotType.equals(SnapshotType.both)){
                // always run
                okSrcType = true;
            }else if(snapshotType.equals(SnapshotType.local)){
                // run if ptype or srctype is local
                okSrcType = ptype.equals(ProviderType.local) || srctype.equals(DataSource.local);
            }else if(snapshotType.equals(SnapshotType.remote)){
                okSrcType = ptype.equals(ProviderType.remote) || srctype.equals(DataSource.remote);
            }

            if(!okSrcType)
            {
                return;
            }

            // Only one update or fixup runs per instance at a time. A second caller returns
            // without waiting.
            if(updating) {
                return;
            }
            // Once updating is set, every path must reach the inner finally block that clears it.
            // The earlier returns above happen before the flag is set.
            updating = true;
            overrideDisabled = this.overrideDisabled;
        }

        Map<String, Connection> dataServicesConnections = new HashMap<String, Connection>();
        List<String> filesToCleanUp = new ArrayList<String>();

        try {
            stopIfRequested();
            // This check is inside the try so the finally block still resets delta and override.
            // overrideDisabled forces a run of a disabled snapshot, but read-only mode always
            // blocks it.
            if((!isEnabled() && !overrideDisabled) || dwService.isReadOnlyMode()) {
                return;
            }

            Map<String, Map<String, String>> resourceGroups = getResourceGroups(dataServicesConnections, filesToCleanUp);

            stopIfRequested();

            dwService.getTransactionRunner(ProviderType.remote).write(new ITransactionRunner.IRunnable() {

                public Object run(Connection connection) throws TeamRepositoryException {
                    // check if data collection component is running and return if it is
                    if(DataWarehouseFunctions.isDataCollectionComponentActive(connection, getConfigSchema()))
                    {
                        return null;
                    }
                    updateSnapshot(new IContext() {
                        public Connection getDataWarehouseConnection() {
                            return connection;
                        }

                        public Connection getDataServicesConnection(String xdcId) {
                            return dataServicesConnections.get(xdcId);
                        }

                        public String getConfigSchemaName() throws TeamRepositoryException {
                            return getConfigSchema();
                        }

                        public String getODSSchemaName() throws TeamRepositoryException {
                            return getOdsSchema();
                        }
                        
                        public String getCALMSchemaName() throws TeamRepositoryException {
                            return getCalmSchema();
                        }
                        
                        public String getDWSchemaName() throws TeamRepositoryException {
                            return getDwSchema();
                        }

                        public void checkSchemaVersion() throws TeamRepositoryException {
                            // The minimum schema versions are core 16 and CALM 32. Anything lower
                            // throws, asking for a database upgrade.
                            if(DataWarehouseFunctions.getCurrentCoreNumericVersion(connection, getConfigSchema())<16) {
                                throw new TeamRepositoryException(Messages.getString("DataWarehousePropertyValidator.DatabaseMayNeedUpgrade")); //$NON-NLS-1$
                            }
                            if(DataWarehouseFunctions.getCurrentCALMNumericVersion(connection, getConfigSchema())<32) {
                                throw new TeamRepositoryException(Messages.getString("DataWarehousePropertyValidator.DatabaseMayNeedUpgrade")); //$NON-NLS-1$
                            }

                        }


                        public Map<String, String> getResourceGroups(String xdcId) {
                            return resourceGroups.get(xdcId);
                        }

						public String getDbVendor() throws TeamRepositoryException {
							return AbstractRemoteSnapshotService.this.getDbVendor();
						}

						// full is read live under the lock, so a setDelta call during the run is
						// seen by the snapshot code.
						public boolean getDelta() {
						    synchronized (lock) {
	                            return !full;
						    }
						}
                    });
                    return null;
                }
            
            }, true);
            
        } catch (ClassNotFoundException e) {
            throw new TeamRepositoryException(e);
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        } finally {
            // These resets make a full or forced run apply to one attempt only. They also run
            // after the returns inside the try. They do not run when the method returned before
            // the try, so a pending full run or override carries over to the next attempt.
            setDelta(true);
            this.setOverrideDisabled(false);
            try {
                // A close failure becomes a TeamRepositoryException. The inner finally block still
                // clears updating.
                cleanup(dataServicesConnections, filesToCleanUp);
            } catch (SQLException e) {
                throw new TeamRepositoryException(e);
            } finally {
                synchronized (lock) {
                    updating = false;
                    stopRequested = false;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * @throws TeamRepositoryException
     *             If initialization or data update fails
     */
    public final void fixupData() throws TeamRepositoryException {
        init();

        // Unlike updateData, fixup skips the enabled, read-only, snapshot-type and cross-node
        // checks. It always runs as a non-delta pass and leaves the delta and override settings
        // untouched.
        if(!canFixup())
        {
            return;
        }

        synchronized (lock) {
            if(updating) {
                return;
            }
            updating = true;
        }

        IInternalDataWarehouseService dwService = getDataWarehouseService();

        Map<String, Connection> dataServicesConnections = new HashMap<String, Connection>();
        List<String> filesToCleanUp = new ArrayList<String>();

        try {
            Map<String, Map<String, String>> resourceGroups = getResourceGroups(dataServicesConnections, filesToCleanUp);

            dwService.getTransactionRunner(ProviderType.remote).write(new ITransactionRunner.IRunnable() {

                public Object run(Connection connection) throws TeamRepositoryException {
                    fixupSnapshot(new IContext() {
                        public Connection getDataWarehouseConnection() {
                            return connection;
                        }

                        public Connection getDataServicesConnection(String xdcId) {
                            return dataServicesConnections.get(xdcId);
                        }

                        public String getConfigSchemaName() throws TeamRepositoryException {
                            return getConfigSchema();
                        }

                        public String getODSSchemaName() throws TeamRepositoryException {
                            return getOdsSchema();
                        }
                        
                        public String getCALMSchemaName() throws TeamRepositoryException {
                            return getCalmSchema();
                        }
                        
                        public String getDWSchemaName() throws TeamRepositoryException {
                            return getDwSchema();
                        }

                        public void checkSchemaVersion() throws TeamRepositoryException {
                            if(DataWarehouseFunctions.getCurrentCoreNumericVersion(connection, getConfigSchema())<16) {
                                throw new TeamRepositoryException(Messages.getString("DataWarehousePropertyValidator.DatabaseMayNeedUpgrade")); //$NON-NLS-1$
                            }
                            if(DataWarehouseFunctions.getCurrentCALMNumericVersion(connection, getConfigSchema())<32) {
                                throw new TeamRepositoryException(Messages.getString("DataWarehousePropertyValidator.DatabaseMayNeedUpgrade")); //$NON-NLS-1$
                            }

                        }


                        public Map<String, String> getResourceGroups(String xdcId) {
                            return resourceGroups.get(xdcId);
                        }

						public String getDbVendor() throws TeamRepositoryException {
							return AbstractRemoteSnapshotService.this.getDbVendor();
						}

						public boolean getDelta() {
						    // Fixup always presents itself as a full, non-delta pass.
						    return false;
						}
                    });
                    return null;
                }
            
            }, false);
            
        } catch (ClassNotFoundException e) {
            throw new TeamRepositoryException(e);
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        } finally {
            try {
                // This repeats cleanup(): temp XDC files are deleted first, then the RDS
                // connections are closed.
                for(String path : filesToCleanUp ) {
                	File f = new File(path);
                    if(f.exists()) {
                    	f.delete();
                    }
                }
                for(Connection conn : dataServicesConnections.values()){
                	if(conn != null) {
                		conn.close();
                	}
                }
            } catch (SQLException e) {
                throw new TeamRepositoryException(e);
            } finally {
                synchronized (lock) {
                    updating = false;
                    stopRequested = false;
                }
            }
        }
    }


    /**
     * Retrieves the source database vendor for this snapshot.
     * @return database vendor for this snapshot
     * @throws TeamRepositoryException if repository issue occurred
     */
    public String getDbVendor() throws TeamRepositoryException {
        return getDataWarehouseService().getDbVendor();
    }

    /**
     * Retrieves the source database's CONFIG schema.
     * @return Remote database CONFIG schema
     * @throws TeamRepositoryException if repository issue occurred
     */
    public String getConfigSchema() throws TeamRepositoryException {
        return getDataWarehouseService().getConfigSchema();
    }

    /**
     * Retrieves the source database's ODS schema.
     * @return Remote database ODS schema
     * @throws TeamRepositoryException if repository issue occurred
     */
    public String getOdsSchema() throws TeamRepositoryException {
        return getDataWarehouseService().getOdsSchema();
    }

    /**
     * Retrieves the source database's DW schema.
     * @return Remote database DW schema
     * @throws TeamRepositoryException if repository issue occurred
     */
    public String getDwSchema() throws TeamRepositoryException {
        return getDataWarehouseService().getDwSchema();
    }

    /**
     * Retrieves the source database's CALM schema.
     * @return Remote database CALM schema
     * @throws TeamRepositoryException if repository issue occurred
     */
    public String getCalmSchema() throws TeamRepositoryException {
        return getDataWarehouseService().getCalmSchema();
    }

    /**
     * Retrieves the user id used to access the source Jazz data store.
     * @return User id, or null if not relevant.
     * @throws TeamRepositoryException
     */
    public String getUserId() throws TeamRepositoryException {
        init();
        // The key is per snapshot. Example: snapshot "X" reads "X.remoteSnapshot.userid". An empty
        // or missing value falls back to the ETL user.
        String userId = getStringConfigProperty(String.format(USERID_CONFIGURATION_PROPERTY, getSnapshotName()));
        if(userId==null || userId.length()==0) {
            return getInternalDataWarehouseService().getEtlUser();
        }
        return userId;
    }

    /**
     * Retrieves the password used to access the source Jazz data store.
     *
     * @return Password, or null if not relevant.
     * @throws TeamRepositoryException
     */
    public String getPassword() throws TeamRepositoryException {
        init();
        // The fallback depends on the user id, not the password. When a user id is configured, the
        // configured password is used even if it is empty.
        String userId = getStringConfigProperty(String.format(USERID_CONFIGURATION_PROPERTY, getSnapshotName()));
        if(userId==null || userId.length()==0) {
            return getInternalDataWarehouseService().getEtlPassword();
        }
        return getStringConfigProperty(String.format(PASSWORD_CONFIGURATION_PROPERTY, getSnapshotName()));
    }

    /**
     * Retrieves whether or not this snapshot is enabled.
     * @return True if this snapshot is enabled.
     * @throws TeamRepositoryException
     */
    public boolean isEnabled() throws TeamRepositoryException {
        init();
        boolean enabled = getBooleanConfigProperty(String.format(ENABLED_CONFIGURATION_PROPERTY, getSnapshotName()));
        IInternalDataWarehouseService dwService = getInternalDataWarehouseService();
        // Enabled requires the per-snapshot flag, globally enabled data warehouse jobs, and no
        // read-only mode.
        if(enabled && dwService.isDataWarehouseJobsEnabled() && !dwService.isReadOnlyMode()) {
        	return true;
        }else {
        	return false;
        }
    }

    /**
     * Retrieves whether or not this snapshot is currently collecting data.
     * @return True if this snapshot is collecting data.
     * @throws TeamRepositoryException
     */
    public boolean isDataUpdateInProgress() throws TeamRepositoryException{
        init();
        synchronized (lock) {
            return updating;
        }
    }

    /**
     * {@inheritDoc}
     * @throws TeamRepositoryException
     *             If initialisation or transaction fails
     */
    public final long exportData(OutputStream data, long dataVersion) throws TeamRepositoryException {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        init();
        DataOutputStream dos = (data instanceof DataOutputStream) ? (DataOutputStream) data : new DataOutputStream(data);
        try {
            // Writes a single "#" marker as the whole payload. importData reads exactly one UTF
            // string so the stream stays aligned with a paired export.
            dos.writeUTF("#"); //$NON-NLS-1$
            return 0;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * {@inheritDoc}
     * @throws TeamRepositoryException
     *             If initialisation or transaction fails
     */
    public final long importData(InputStream source, String dataVersion, long dataSyncId) throws TeamRepositoryException {
        if (source == null) {
            throw new IllegalArgumentException();
        }
        init();
        DataInputStream dis = (source instanceof DataInputStream) ? (DataInputStream) source : new DataInputStream(source);
        try {
            // Consumes the single marker written by exportData. No data is imported and 0 is
            // returned.
            dis.readUTF();
            return 0;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * {@inheritDoc}
     * @throws TeamRepositoryException
     *             If initialisation or transaction fails
     */
    public final ExportData exportProjectData(IItemHandle[] projectAreaHandles, OutputStream data,
            String dataVersion) throws TeamRepositoryException {
        if (projectAreaHandles == null) {
            throw new IllegalArgumentException();
        }
        if (data == null) {
            throw new IllegalArgumentException();
        }
        if(dataVersion == null) {
            throw new IllegalArgumentException();
        }
        init();
        DataOutputStream dos = (data instanceof DataOutputStream) ? (DataOutputStream) data : new DataOutputStream(data);
        try {
            dos.writeUTF("#"); //$NON-NLS-1$
            // No project data is exported; only the marker is written.
            return new ExportData(null, 0);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * {@inheritDoc}
     * @throws TeamRepositoryException
     *             If initialisation or transaction fails
     */
    public final long importProjectData(IItemHandle[] projectAreaHandles, InputStream data,
            String dataVersion) throws TeamRepositoryException {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        init();
        DataInputStream dis = (data instanceof DataInputStream) ? (DataInputStream) data : new DataInputStream(data);
        try {
            dis.readUTF();
            return 0;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void deleteProjectData(IItemHandle[] projectAreaHandles) throws TeamRepositoryException {
        // No implementation - no data to delete
    }

    /**
     * {@inheritDoc}
     */
    public final Object[][] fetchData(String tableName, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields, Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField, Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException {
        // A remote snapshot serves no rows through this interface, so the result is always null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public final void visitAllTableRecords(ITableDescriptor table, ISnapshotService.IVisitor visitor) throws TeamRepositoryException {
    }

    /**
     * {@inheritDoc}
     */
    public final void visitTableRecordsCreatedSince(ITableDescriptor table, ISnapshotService.IVisitor visitor, Timestamp createdSince) throws TeamRepositoryException {
    }

    /**
     * {@inheritDoc}
     */
    public final void visitTableRecords(ITableDescriptor table, ISnapshotService.IVisitor visitor, boolean ordered, String lastKey, IItemHandle[] projectAreas) throws TeamRepositoryException {
    }

	@Override
	public boolean exportXdcForETL(String xdcFileId, OutputStream stream)
			throws TeamRepositoryException {
		init();
		// ETL export passes no server variables, so groups are substituted in place. Credentials
		// are always included and names are never suffixed.
		return exportXdc(xdcFileId, stream, null, false);
	}

	@Override
	public boolean exportXdcForDownload(String xdcFileId, OutputStream stream, List<String> serverVariables)
			throws TeamRepositoryException {
        init();
		// Download export expands server variables into one group per server, removes duplicate
		// names, and applies server-type suffixes.
		return exportXdc(xdcFileId, stream, serverVariables, true);
	}

    /**
     * {@inheritDoc}
     */
    public IInternalDataWarehouseService getDataWarehouseService() {
        return getService(IInternalDataWarehouseService.class);
    }

    /**
     * {@inheritDoc}
     */
    public String getSnapshotName() {
        synchronized (lock) {
            return snapshotName;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setSnapshotName(String snapshotName) {
        synchronized (lock) {
            this.snapshotName = snapshotName;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName() {
        synchronized (lock) {
            return displayName;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayNameForResourceGroupId(String resourceGroupId) {
        return getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    public void setDisplayName(String displayName) {
        synchronized (lock) {
            this.displayName = displayName;
        }
    }

    /**
     * {@inheritDoc}
     */
    public SnapshotType getSnapshotType() {
        synchronized (lock) {
            return snapshotType;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setSnapshotType(SnapshotType type) {
        synchronized (lock) {
            snapshotType = type;
        }
    }
    
    /**
     *
     * {@inheritDoc}
     *
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#setDelta(boolean)
     */
    public void setDelta(boolean delta) throws TeamRepositoryException {
        synchronized (lock) {
            full = !delta;
        }
    }
    
    public void setOverrideDisabled(boolean disabled) throws TeamRepositoryException {
        synchronized (lock) {
            this.overrideDisabled = disabled;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean getHidden() {
        synchronized (lock) {
            return this.hidden;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setHidden(boolean hidden) {
        synchronized (lock) {
            this.hidden = hidden;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getQualifiedClassName() {
        return getClass().getCanonicalName();
    }

    /**
     * {@inheritDoc}
     */
    public boolean jtsOnly() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isConfigurable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean pingConnection() throws TeamRepositoryException {

        // Every failure, including an empty XDC id list, returns false instead of throwing. Only
        // the first XDC id is tested.
        init();

        String toDelete = null;
        Connection toClose = null;

        try {
            registerRDSDriver();

            String id = getXDCIds()[0];

            final String tempFilePath = writeModifiedXDCFile(id);

            if(tempFilePath == null) {
            	return false;
            }

            toDelete = tempFilePath;

            Connection dataServicesConnection = DriverManager.getConnection("jdbc:rds://"+tempFilePath); //$NON-NLS-1$
            // Closing the connection also closes the ping's statement and result set.
            toClose = dataServicesConnection;

            Boolean toReturn = (Boolean) getDataWarehouseService().getTransactionRunner(ProviderType.remote).write(new ITransactionRunner.IRunnable() {

				public Object run(Connection connection) throws TeamRepositoryException {

					Resource resource = new XMIResourceFactoryImpl().createResource(URI.createURI(new String()));
		            InputStream inputStream;

					try {
						inputStream = new FileInputStream(tempFilePath);
						try {
							resource.load(inputStream, null);
						} finally {
							inputStream.close();
						}

						XMLDataConfiguration xmlDataConfiguration = (XMLDataConfiguration) resource.getContents().get(0);

						// This uses the first resource of the first group in the first nested
						// category. Only the query's success matters; its rows are never read.
						ResourceGroup rg = xmlDataConfiguration.getResourceGroupCategory().getResourceGroupCategory().get(0).getResourceGroup().get(0);
						dataServicesConnection.createStatement().executeQuery(String.format("SELECT  * FROM %s.%s #where PAGESIZE = 1", rg.getName(), rg.getResource().get(0).getName())); //$NON-NLS-1$
					}catch (Exception e1) {
						// failure is reported by returning false
						return Boolean.FALSE;
					}
					return Boolean.TRUE;
				}
			}, true);


            return toReturn;
        } catch (Exception e) {
            return false;
        } finally {
            if(toClose!=null) {
            	try {
            		toClose.close();
            	} catch (SQLException e) {}
            }
            // The temp XDC file is removed whether or not the ping succeeded.
            if(toDelete!=null) {
            	File f = new File(toDelete);
            	if(f.exists()) {
            		f.delete();
            	}
            }
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getCurrentStartTime()
     */
    public Date getCurrentStartTime() throws TeamRepositoryException {
        init();
        synchronized (lock) {
            return startTime;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getResourceGroupIds() throws TeamRepositoryException {

        init();

        List<String> filesToCleanUp = new ArrayList<String>();
        List<String> resourceGroupIds = new ArrayList<String>();

        // With no RRC server registered as a friend, a service that includes the RRC XDC reports
        // no resource groups at all.
        if(!FriendsUtil.hasServerFriend("$rrc")) { //$NON-NLS-1$
        	for(String id : getXDCIds()) {
	        	if(id.compareToIgnoreCase("com.ibm.team.datawarehouse.service.rrc.rrc.xdc")==0) { //$NON-NLS-1$
	        		// Hide the RRC data source configuration if no RRC server
	        		// is registered in this repository's server friends.
	        		return resourceGroupIds;
	        	}
        	}
        }

        try {
            registerRDSDriver();

            for(String id : getXDCIds()) {

                String tempFilePath = writeModifiedXDCFile(id);

                if(tempFilePath == null) {
                	continue;
                }

            	filesToCleanUp.add(tempFilePath);
            	Connection dataServicesConnection = DriverManager.getConnection("jdbc:rds://"+tempFilePath); //$NON-NLS-1$
            	try {
    				resourceGroupIds.addAll(getResourceGroups(dataServicesConnection).keySet());
            	} finally {
            		dataServicesConnection.close();
            	}
            }
        } catch (SQLException e) {
            // An SQL failure returns null rather than an empty list, so callers can tell the two
            // cases apart.
            return null;
        } finally {
            for(String path : filesToCleanUp ) {
            	File f = new File(path);
                if(f.exists()) {
                	f.delete();
                }
            }
        }
        return resourceGroupIds;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canRun() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canFixup() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getCanSnapshotsProceed() throws TeamRepositoryException {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void stopExecuting() {
        synchronized (lock) {
            stopRequested = true;
        }
        // Only the flag is set here; a running update stops at its next stopIfRequested check.
        getLog().warn(Messages.getString("AbstractRemoteSnapshotService.2")); //$NON-NLS-1$
    }

    /**
     * Sets the time the current execution started.
     * @param time
     * @throws TeamRepositoryException.
     */
    protected void setCurrentStartTime(Date time) throws TeamRepositoryException {
        init();
        synchronized (lock) {
            this.startTime = time;
        }
    }

    /**
     * Override this method to update the snapshot from the remote data sources.
     *
     * @throws TeamRepositoryException If update fails.
     * @param context Snapshot context
     */
    protected boolean updateSnapshot(IContext context) throws TeamRepositoryException {
        return false;
    }

    /**
     * Override this method to add code to fixup the snapshot when the live service it is taking data from
     * has XDC or JTS changes that require the definition of the snapshot to change to maintain the snapshot
     * so future updates still work.
     *
     * @param context Snapshot context
     * @throws TeamRepositoryException If fixup fails
     */
    protected boolean fixupSnapshot(IContext context) throws TeamRepositoryException {
        return false;
    }

    /**
     * Override this method to perform internal remapping of content in the XDC to change resource names or other variables
     * so the internal schema of the remote data will parse the data in this repository.
     */
    protected void preProcessXDC(XMLDataConfiguration xdc) throws TeamRepositoryException {
    }

    /**
     * Override this method to perform internal remapping of content in the XDC to change resource names or other variables
     * so the internal schema of the remote data will parse the data in this repository. Note that the xdc is already processed
     * at this stage and so you should change all xdc files (resources) in one loop.

     * @param xdc
     */
    protected void postProcessXDC(XMLDataConfiguration xdc) throws TeamRepositoryException {
    }
    
    protected void postProcessXDCForDownload(XMLDataConfiguration xdc, List<String> serverVariables) throws TeamRepositoryException {
    }

    /**
     * Returns the xdc files associated with this service for data retrieval and XDC download.
     *
     * @return XDC file paths.
     */
    protected abstract String[] getXDCIds();

    /**
     * Returns the resource group categories that data sources in resource groups associated
     * with this service belong to.
     *
     * @return Resource group categories.
     */
    protected abstract String[] getResourceCategories();

    /**
     * Notifies listeners of this ISnapshotService.  The snapshot has been collected and its contents can now
     * be retrieved.  The update event isn't just the event, its the status of the current collection
     * session.

     * @param event Message describing update event, like "Incremental Update", "Complete Update" or "Update
     *              canceled due to update time window constraints".
     * @throws TeamRepositoryException
     */
    protected void notifyListeners(String event) throws TeamRepositoryException {
        return;
    }

    /**
     * Override to return the update event name that is passed to notifyListeners(String).
     *
     * @return Default is "Normal Update"
     */
    protected String getSnapshotUpdateEvent() {
        return "Normal Update"; //$NON-NLS-1$
    }

    protected final ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException {
        return getDataWarehouseService().getSnapshotService(snapshotName);
    }

    /**
     * The GUID is the prefix plus the group name, passed through resizeString with 36. Contained
     * groups receive GUIDs with the same prefix recursively. A null group is ignored.
     */
    protected void generateGUID(ResourceGroup resourceGroup, String prefix) {

        if(resourceGroup==null) {
        	return;
        }

    	String guid = prefix + resourceGroup.getName();
    	guid = AbstractSnapshotService.resizeString(guid, 36); // GUID length is 36
    	resourceGroup.setGuid(guid);
    	if(resourceGroup.getContainedCategory() == null) {
    		return;
    	}
    	List<ResourceGroupCategory> categories = resourceGroup.getContainedCategory().getResourceGroupCategory();

    	for(ResourceGroupCategory c : categories) {
    		for(ResourceGroup g : c.getResourceGroup()) {
    			generateGUID(g, prefix);
    		}
    	}

    }

    /**
     * Interface providing the remote data warehouse services with a
     * database connection, as well as all the schema names it needs
     * in order to do its job without having to add a lot of parameters.
     */
    protected interface IContext {


        /**
         * Retrieves the data warehouse connection to the repository owner.
         *
         * @return Local data warehouse connection.
         */
        Connection getDataWarehouseConnection();

        /**
         * Retrieves a RDS connection for the data source
         * identified by the given XDC id.
         *
         * @param xdcId Data source identifier whose connection to
         *              retrieve.
         * @return RDS connection.
         */
        Connection getDataServicesConnection(String xdcId);

        /**
         * Retrieves the CONFIG schema name for the data
         * source's parent repository.
         *
         * @return source repository DW's CONFIG schema name.
         * @throws TeamRepositoryException
         */
        String getConfigSchemaName() throws TeamRepositoryException;

        /**
         * Retrieves the ODS schema name for the data
         * source's parent repository.
         *
         * @return source repository DW's ODS schema name.
         * @throws TeamRepositoryException
         */
        String getODSSchemaName() throws TeamRepositoryException;
        
        /**
         * Retrieves the CALM schema name for the data
         * source's parent repository.
         *
         * @return source repository DW's CALM schema name.
         * @throws TeamRepositoryException
         */
        String getCALMSchemaName() throws TeamRepositoryException;
        
        /**
         * Retrieves the DW schema name for the data
         * source's parent repository.
         *
         * @return source repository DW's DW schema name.
         * @throws TeamRepositoryException
         */
        String getDWSchemaName() throws TeamRepositoryException;

        /**
         * Checks whether the data source repository DW
         * has the right schema version installed.
         *
         * @throws TeamRepositoryException If incompatible version found.
         */
        void checkSchemaVersion() throws TeamRepositoryException;

        /**
         * Map of resource names for the resource group
         * associated with the given xdcFileId.
         *
         * @param xdcFileId XDC for which to get the resource group (and its
         *                  resources).
         * @return Map of resource names.
         */
        Map<String, String> getResourceGroups(String xdcFileId);

        /**
         * What database type is the source database hosted on?
         *
         * @return database vendor.
         */
		String getDbVendor() throws TeamRepositoryException;
		
		/**
		 * Is this a delta update?
		 *
		 * @return True if this is supposed to be a delta update, otherwise false.
		 */
		boolean getDelta();
    }

    /**
     * Stops the current execution if stopExecuting was called.
     */
    protected void stopIfRequested() {
        // OperationCanceledException is unchecked. It leaves updateData through its finally block,
        // which still clears updating and the stop request.
        if(stopRequested) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Retrieves the repository root ID for the given repository URL.
     * @param repoUrl Repository URL
     * @return Repository root ID, or null if it cannot be determined.
     */
    protected String getRepoRootId(String repoUrl) throws TeamRepositoryException, IOException {

        // All three URLs are compared without trailing slashes, after normalising and lower-casing
        // with a fixed locale. This keeps the matching independent of the server's default locale.
        repoUrl            = UriUtil.trimTrailingSlash(repoUrl);
        String publicUrl   = UriUtil.trimTrailingSlash(getPublicRepositoryURL());
        String jtsUrl      = UriUtil.trimTrailingSlash(getServerDescriptionService().getJazzTeamServerURI());

        //
        // Is this repos the current repository?
        //
        try
        {

            // This is a containment test, so any URL under the public root resolves to this
            // repository's own root id. This check comes first and wins over the JTS check.
            if(UriUtil.normalize(repoUrl,false).toLowerCase(Locale.ENGLISH).contains(UriUtil.normalize(publicUrl,false).toLowerCase(Locale.ENGLISH)))
            {
            	return getItemService().getRepositoryRoot().getItemId().getUuidValue();
            }
        }
        catch (URISyntaxException e)
        {
            // A malformed URL returns null here without trying the JTS or friends lookups.
            getLog().error(e.getMessage(),e);
            return null;
        }

        try
        {
            //
            // Is this a JTS URL?
            //
            if(UriUtil.normalize(repoUrl,false).toLowerCase(Locale.ENGLISH).contains(UriUtil.normalize(jtsUrl,false).toLowerCase(Locale.ENGLISH)))
            {
                return FriendsUtil.getRepositoryRootUUID(FriendsUtil.getJtsFriend(jtsUrl));
            }
            //
            // If there isn't an appid for this url then it is not registered
            //
            else if(FriendsUtil.getRegisteredAppForUrl(repoUrl)==null)
            {
                return FriendsUtil.getRepoRootUUIDFromJts(jtsUrl,repoUrl);
            }
            //
            // This is a registered application
            //
            else
            {
                IFriend friend = FriendsUtil.getFriendForUrl(repoUrl);
                return FriendsUtil.getRepositoryRootUUID(friend);
            }
        }
        catch (IOException e)
        {
             getLog().error(e);
             return null;
        }
        catch (URISyntaxException e)
        {
             getLog().error(e);
             return null;
        }
    }


    /**
     * The flag is checked and set under the lock, but the loop runs outside it. Two first callers
     * may both run the loop, so getSnapshotService must tolerate repeated calls. If the loop
     * throws, inited stays false and the next call retries.
     */
    private void init() throws TeamRepositoryException {
        synchronized (lock) {
            if(inited) {
                return;
            }
        }
        // instantiate the snapshot services for all snapshot names
        for(String snapshotName : getDataWarehouseService().fetchAllSnapshotNames()) {
            getSnapshotService(snapshotName);
        }
        synchronized (lock) {
            inited = true;
        }
    }

    /**
     * Files and connections are added to the caller's collections as soon as they are created.
     * This lets the caller's finally block clean them up even when a later id fails. Ids whose
     * export returned false are skipped, so the context returns null for them.
     */
    private Map<String, Map<String, String>> getResourceGroups(Map<String, Connection> dataServicesConnections, List<String> filesToCleanUp) throws TeamRepositoryException, ClassNotFoundException, SQLException {

        // Get resource group into to make life easy when updating the data source JDBC parameters and logging progress
        Map<String, Map<String, String>> resourceGroups = new HashMap<String, Map<String, String>>();
        setCurrentStartTime(new Date());
        registerRDSDriver();

        for(String id : getXDCIds()) {

    		// The stop request is checked once per XDC, before its temp file is written.
    		stopIfRequested();
            String tempFilePath = writeModifiedXDCFile(id);

            if(tempFilePath == null) {
            	continue;
            }

        	filesToCleanUp.add(tempFilePath);
        	// The RDS driver reads the XDC from this temp file path. The file must therefore
        	// outlive the connection and is deleted only during cleanup.
        	Connection dataServicesConnection = DriverManager.getConnection("jdbc:rds://"+tempFilePath); //$NON-NLS-1$
        	dataServicesConnections.put(id, dataServicesConnection);
            resourceGroups.put(id, getResourceGroups(dataServicesConnection));
        }

        return resourceGroups;
    }

    private void cleanup(Map<String, Connection> dataServicesConnections, List<String> filesToCleanUp) throws SQLException {

        for(String path : filesToCleanUp ) {

        	File f = new File(path);

            if(f.exists()) {
            	f.delete();
            }
        }

        for(Connection conn : dataServicesConnections.values()){
        	if(conn != null) {
        		conn.close();
        	}
        }
    }

    /**
     * Returns the temp file path on success, and the caller becomes responsible for deleting the
     * file. Returns null after deleting the file when the export refused this id. The XDC id is
     * the temp-file prefix, and File.createTempFile rejects prefixes shorter than three
     * characters.
     */
    private String writeModifiedXDCFile(String xdcId) throws TeamRepositoryException {

        File tempFile = null;
        OutputStream out = null;

        try{

            tempFile = File.createTempFile(xdcId, ".xdc"); //$NON-NLS-1$

        	out = new FileOutputStream(tempFile);

        	if(exportXdcForETL(xdcId, out)) {
            	return tempFile == null ? null : tempFile.getPath();
            }else {
            	tempFile.delete();
            	return null;
            }
        }catch(Exception e) {
        	getLog().error(e.getMessage(), e);
        	if(tempFile != null) tempFile.delete();
        	throw new TeamRepositoryException(e);
        }finally{
        	try {
                // The stream is closed before the method returns, so the file is complete by the
                // time the caller opens an RDS connection on it.
                if(out!=null){out.close();}
        	} catch (IOException e) {
        		throw new TeamRepositoryException(e);
        	}
        }
    }


    private boolean canExportXdc(final String xdcId) {
    	return Arrays.asList(getXDCIds()).contains(xdcId);
    }

    private boolean exportXdc(final String xdcId, OutputStream out, List<String> serverVariables, boolean forDownload) throws TeamRepositoryException {
        init();

        // Only ids returned by getXDCIds can be exported. Any other id returns false without
        // touching the stream.
        if(!canExportXdc(xdcId)) {
        	return false;
        }

        // Both values come from the same source. getPassword falls back to the ETL password only
        // when no per-snapshot user id is configured.
        final String userId = getUserId();
        final String password = getPassword();

    	// The resource is created with an empty URI because it is loaded from a stream, not from a
    	// location.
    	Resource resource = new XMIResourceFactoryImpl().createResource(URI.createURI(new String()));
        InputStream inputStream= null;

        final IInternalDataWarehouseService.AuthType authType = getDataWarehouseService().getXdcAuthType();
        final int xdcAuthType;

    	// Maps the configured AuthType to the integer written into each resource group. Values
    	// outside these five map to -1, which skips setAuthtype.
    	if(authType.equals(AuthType.none)) {
    		xdcAuthType = 0;
    	} else if(authType.equals(AuthType.basic)) {
    		xdcAuthType = 1;
    	} else if(authType.equals(AuthType.form)) {
    		xdcAuthType = 2;
    	} else if(authType.equals(AuthType.oauth)) {
    		xdcAuthType = 3;
    	} else if(authType.equals(AuthType.jts)) {
    		xdcAuthType = 4;
    	} else {
    		xdcAuthType = -1;
    	}

		// The first descriptor with this id and a non-null URL is used, and the method returns
		// after it. If no descriptor qualifies, the result is false.
		for(XdcFileElementDescriptor descriptor : getInternalDataWarehouseService().getXdcFileDescriptors()) {
			if(descriptor.getFileId().equals(xdcId)) {
				URL url = descriptor.getResourceURL();
				if(url==null) {
					continue;
				}
	            try {
	                inputStream = url.openStream();
                    resource.load(inputStream, null);
                    XMLDataConfiguration xmlDataConfiguration = (XMLDataConfiguration) resource.getContents().get(0);
                    preProcessXDC(xmlDataConfiguration);
                    ResourceGroupCategory category = xmlDataConfiguration.getResourceGroupCategory();
                    // A false result returns before saving, so the stream receives either the
                    // complete substituted XDC or nothing.
                    if(!exportCategory(xdcId, category, serverVariables, userId, password, xdcAuthType, forDownload)) {
                    	return false;
                    }
                    postProcessXDC(xmlDataConfiguration);
                    if (forDownload) {
                    	postProcessXDCForDownload(xmlDataConfiguration, serverVariables);
                    }
                    // if we get to here then all substitutions occured correctly so we write to stream;
                    resource.save(out, null);
                } catch (OAuthRequestException e) {
                	// An OAuth request failure returns false instead of throwing.
                	// writeModifiedXDCFile then deletes its temp file and callers skip this XDC
                	// id.
                	getLog().error(e.getMessage(), e);
                	return false;
				} catch (IOException e) {
					getLog().error(e.getMessage(), e);
					throw new TeamRepositoryException(e);
				} finally {
                 	if (inputStream != null) {
                    	try {
							inputStream.close();
						} catch (IOException e) {
							// Don't care
						}
                    }
                }
    			return true;
			}
		}
        return false;
    }

	private boolean exportCategory(String xdcId, ResourceGroupCategory category, List<String> serverVariables, String userId, String password, int xdcAuthType, boolean forDownload ) throws TeamRepositoryException, IOException {

		Dictionary<String, Integer> nameMap = new Hashtable<String, Integer>();
		// hold size up front so groups added below are not processed again

		int size = category.getResourceGroup().size();

		// go through each resource
    	for (int i = 0; i < size; i++) {

    		// Groups are fetched by index against the size taken before the loop. Copies appended
    		// below land at index size or higher, so they are never expanded again.
    		ResourceGroup group = category.getResourceGroup().get(i);

    		// A null group aborts the whole export. exportXdc then returns false before saving, so
    		// nothing is written to the output stream.
    		if (group == null) {
    			return false;
    		}

    		// Without server variables (always the case for ETL export), the group is substituted
    		// in place and no copies are made.
    		if (serverVariables == null || serverVariables.size() == 0) {
    			substituteResourceGroup(xdcId, group, userId, password, xdcAuthType, forDownload);
    			continue;
    		}

    		// enumerate all servers for the variables and create one group per server
    		List<String> appURLs = new ArrayList<String>();

    		// A failure to resolve one variable is only logged, so the other variables still
    		// contribute URLs.
    		for (String var : serverVariables) {
    			try {
    				appURLs.addAll(getAppUrls(var));
    			} catch (IOException e) {
    				getLog().error(e);
        		}
    		}

			// Name and test path are captured once because the download path can append a
			// server-type suffix to the name. Each copy is made from the group as it stands after
			// that rename, so both values are reset before substitution. Example: the template
			// "ODS" becomes "ODS_JTS" for the first URL. The copy for the second URL starts again
			// from "ODS".
			String name = group.getName();
			String testPath = group.getTestRelativePath();

			// One group is produced per URL. Index 0 reuses the original and every later URL
			// appends a copy to the category. Example: three URLs leave the original plus two
			// copies at the end of the list. If every variable lookup failed, the list is empty
			// and the group keeps its template URL with no credentials set.
			for (int j = 0; j < appURLs.size(); j++) {
				ResourceGroup newGroup = group;
				// don't make a copy for first one, it already exists
				if (j > 0) {
					newGroup = copyGroup(group);
					category.getResourceGroup().add(newGroup);
				}
				newGroup.setUrl(appURLs.get(j));
				// we don't want to change these values
				newGroup.setName(name);
				newGroup.setTestRelativePath(testPath);
				substituteResourceGroup(xdcId, newGroup, userId, password, xdcAuthType, forDownload);
			}
    	}

		// Within this one category, the first group with a name keeps it and later ones get the
		// running count appended. Example: "ODS", "ODS", "ODS" become "ODS", "ODS2", "ODS3". The
		// map is local to this call, so the same name in different categories is not renamed.
		if (forDownload) {
			// Clean up any duplicate names
			for(ResourceGroup g : category.getResourceGroup()){
				Integer count = nameMap.get(g.getName());
				if(count != null) {
					count = count+1;
					nameMap.put(g.getName(), count);
					g.setName(g.getName()+count);
				}else {
					nameMap.put(g.getName(), 1);
				}
			}
		}
    	// Nested categories are processed after this level's groups and renaming. The first child
    	// that returns false stops the walk and fails the whole export.
    	for(ResourceGroupCategory c : category.getResourceGroupCategory()) {
    		if(exportCategory(xdcId,c, serverVariables, userId, password, xdcAuthType, forDownload))
    			continue;
    		return false;
    	}
    	return true;
	}

	/**
	 * The first matching server type wins, and an RRC server gets the same suffix as the JTS. If
	 * no type matches, the name is left as it is.
	 */
	private void substituteResourceGroupForDownload(ResourceGroup group, String url) throws IOException, TeamRepositoryException {
		if(FriendsUtil.isServerOfType("$jts", url)){ //$NON-NLS-1$
    		group.setName(group.getName()+"_"+JTS); //$NON-NLS-1$
    	} else if(FriendsUtil.isServerOfType("$qm", url)) { //$NON-NLS-1$
    		group.setName(group.getName()+"_"+QM); //$NON-NLS-1$
    	} else if(FriendsUtil.isServerOfType("$cm", url)) { //$NON-NLS-1$
    		group.setName(group.getName()+"_"+CCM); //$NON-NLS-1$
    	} else if(FriendsUtil.isServerOfType("$rm", url)) { //$NON-NLS-1$
    		group.setName(group.getName()+"_"+RM); //$NON-NLS-1$
    	} else if(FriendsUtil.isServerOfType("$rrc", url)) { //$NON-NLS-1$
    		group.setName(group.getName()+"_"+JTS); //$NON-NLS-1$
    	}
    }

	/**
	 * $public and $jts are matched case-insensitively and yield exactly one URL. Other variables
	 * are resolved through registered friends, depending on whether this server is an application,
	 * a standalone server, or the JTS.
	 */
	private List<String> getAppUrls(String var) throws IOException {
		List<String> appURLs = new ArrayList<String>();
		if(var.compareToIgnoreCase("$public")==0) {
			appURLs.add(Util.ensureNoTrailingSlash(getServerDescriptionService().getPublicUriRoot()));
		} else if(var.compareToIgnoreCase("$jts")==0) {
			appURLs.add(Util.ensureNoTrailingSlash(getServerDescriptionService().getJazzTeamServerURI()));
		} else if(getServerDescriptionService().isThisApplication()) {
			// for an application, get the registered apps of this type from the JTS
			appURLs.addAll(FriendsUtil.getJtsRegisteredAppsOfType(getServerDescriptionService().getJazzTeamServerURI(),var));
		} else if(getServerDescriptionService().isThisStandalone()) {
			appURLs.addAll(FriendsUtil.getRegisteredAppsOfType(var));
			// A standalone server can itself be of the requested type. In that case its public URL
			// is added once, without a trailing slash.
			String publicURL = getPublicRepositoryURL();
			// add this server's public URL if it is of the requested type
			if(FriendsUtil.isServerOfType(var, publicURL)) {
				publicURL = Util.ensureNoTrailingSlash(publicURL);
				if(!appURLs.contains(publicURL)) {
					appURLs.add(publicURL);
				}
			}
		} else{
			appURLs.addAll(FriendsUtil.getRegisteredAppsOfType(var));
		}

		return appURLs;
	}

	/**
	 * The copy gets its own random GUID and no resources, and points back at the original as its
	 * link target. When substituteResourceGroup finds a repository root id, generateGUID later
	 * replaces the random GUID.
	 */
	private ResourceGroup copyGroup(ResourceGroup old) {
		ResourceGroup group = EcoreUtil.copy(old);
		// give the copy its own GUID so it is not treated as the same group
		group.setGuid(UUID.randomUUID().toString());
		group.getResource().clear();
		group.setLinkable(true);
		group.setTarget(old);
		return group;
	}

	private void substituteResourceGroup(String xdcId, ResourceGroup group, String userId, String password, int xdcAuthType, boolean forDownload) throws IOException, TeamRepositoryException {
		String jtsUri = getServerDescriptionService().getJazzTeamServerURI();
    	String publicUri = getPublicRepositoryURL();

		jtsUri = Util.ensureNoTrailingSlash(jtsUri);
		publicUri = Util.ensureNoTrailingSlash(publicUri);

		boolean isRrc = false;

        // Only the first placeholder found is replaced, checked in the order $jts, $public, $rrc.
        // A URL containing two placeholders keeps the second one unreplaced.
        String oldGroupURL = group.getUrl();
        String newGroupURL = oldGroupURL;
        if(oldGroupURL.contains("$jts")) { //$NON-NLS-1$
        	newGroupURL = oldGroupURL.replace("$jts", jtsUri); //$NON-NLS-1$
        } else if(oldGroupURL.contains("$public")) { //$NON-NLS-1$
        	newGroupURL = oldGroupURL.replace("$public", publicUri); //$NON-NLS-1$
        } else if(oldGroupURL.contains("$rrc")) { //$NON-NLS-1$
        	// If no RRC server URL is found, the URL is left unchanged. isRrc is still set, so the
        	// root id is then resolved from the JTS URI.
        	String rrcURL = FriendsUtil.lookupServerUrl("$rrc", getServerDescriptionService()); //$NON-NLS-1$
	    	if(rrcURL != null) {
	    		newGroupURL = oldGroupURL.replace("$rrc", rrcURL); //$NON-NLS-1$
	    	}
	    	isRrc = true;
        }

        // An alias is looked up only when a placeholder was actually replaced. A trailing slash is
        // added for the lookup and removed again, so alias keys are matched in slash-terminated
        // form.
        if(!newGroupURL.equals(oldGroupURL)) {
            newGroupURL = Util.ensureNoTrailingSlash(newGroupURL);
            group.setUrl(Util.ensureNoTrailingSlash(getInternalDataWarehouseService().getUrlAlias(Util.ensureTrailingSlash(newGroupURL))));
        }

        // credentials are left out of downloads using JTS authentication, except for live XDCs
		if(!forDownload || xdcAuthType != 4 || xdcId.endsWith("livexdc")) { //$NON-NLS-1$

    		// The credentials are stored as Base64 of "user:password" in UTF-8. Example: user "a"
    		// with password "b" gives "a:b", stored as "YTpi".
    		byte[] base64Encoded = Base64.encode(String.format("%s:%s", userId, password).getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
            String authentication = new String(base64Encoded,"UTF-8"); //$NON-NLS-1$
            group.setAuthentication(authentication);
            // -1 marks an AuthType with no mapping. In that case the group keeps whatever auth
            // type the XDC file already holds.
            if(xdcAuthType != -1) {
            	group.setAuthtype(xdcAuthType);
            }
		}

    	// determine the repository root ID used as the GUID prefix of the resource groups
    	String repoRootId = getRepoRootId(!isRrc ? newGroupURL : getServerDescriptionService().getJazzTeamServerURI());

    	// The GUID prefix is the repository root id and is applied to nested groups as well.
    	// Without a root id, the GUID is cleared and the exception aborts the export.
    	if(repoRootId!=null) {
        	generateGUID(group, repoRootId);
        	//
        	// Don't modify data source name for ETL use
        	//
        	if (forDownload) {
    	    	substituteResourceGroupForDownload(group, newGroupURL);
            }
    	} else {
    		group.setGuid("");//$NON-NLS-1$
    		TeamRepositoryException e = new TeamRepositoryException(
    				Messages.getString("AbstractRemoteSnapshotService.1")
    						+ " " + newGroupURL); //$NON-NLS-1$ //$NON-NLS-2$
			getLog().error(e);
			throw e;
    	}
	}

    /**
     * Maps each data source GUID to its name for the configured categories. If a GUID appears
     * twice, the last row's name wins.
     */
    private Map<String, String> getResourceGroups(Connection dataServicesConnection) throws TeamRepositoryException {

        Map<String, String> resourceGroups = new HashMap<String, String>();
        Statement s = null;
        ResultSet r = null;
        try {
            StringBuilder sb = new StringBuilder();
            String[] categories = getResourceCategories();
            // Category values are inserted into the SQL without quotes, so getResourceCategories
            // must return non-empty, query-ready literals. Example: {A, B} gives "( category = A
            // OR category = B)".
            sb.append("( category = ").append(categories[0]); //$NON-NLS-1$
            for(int i=1; i<categories.length; i++) {
                sb.append(" OR category = ").append(categories[i]); //$NON-NLS-1$
            }
            sb.append(")"); //$NON-NLS-1$
            s = dataServicesConnection.createStatement();
            r = s.executeQuery(String.format("SELECT * FROM System.DATASOURCES where %s", sb.toString())); //$NON-NLS-1$
            while(r.next()) {
                resourceGroups.put(r.getString("guid"), r.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        } finally {
            try {
                if(s!=null) {
                    s.close();
                }
                if(r!=null) {
                    r.close();
                }
            } catch (SQLException e) {
                throw new TeamRepositoryException(e);
            }
        }
        return resourceGroups;
    }
    
    /**
     * Returns true only when the running-jobs response contains this snapshot's display name as a
     * name element. Example: the display name "Foo" matches "<name>Foo</name>". Only an
     * IOException is turned into false; other failures propagate.
     */
    private boolean isDataUpdateInProgressInAnyNode() throws TeamRepositoryException {
        
        try {
            String url = getRequestRepositoryURL();

            // The REST suffix is relative, so the base URL must end in a slash.
            if (!url.endsWith("/")) { //$NON-NLS-1$
                url = url.concat("/"); //$NON-NLS-1$
            }

            final HttpGet request = new HttpGet(url + GET_RUNNING_ETL_JOBS_SUFFIX);
                    
            OAuthConsumerProperties consumer = getConsumer();
                    
            final HttpResponse response = FriendsUtil.send(request, consumer, acquireAccessToken(consumer));
            
            InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
            BufferedReader in = new BufferedReader(reader);
            StringBuilder content = new StringBuilder();
            String line = in.readLine();
            while (line!=null) {
                content.append(line);
                line = in.readLine();
            }
            
            if (content.toString().contains("<name>" + getDisplayName() + "</name>")) { //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }
             

        } catch (IOException e) {
            // assume it is ok to update the data if we cannot figure out if update data job is in progress in
            // some other server node.
            return false;
        }
        return false;
    }
        
    private OAuthConsumerProperties getConsumer() throws TeamRepositoryException {
    	
        IOAuthImplicitKeyService oauthImplicitKeyService = getDataWarehouseService().getOAuthService();
        IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = null;
        
        // The previous flag value is restored in the finally block, so the change is limited to
        // the key lookup.
        Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);        
        
        try {
            // The key and secret are requested for the datawarehouse consumer on behalf of the
            // authenticated user.
            keyAndSecret = oauthImplicitKeyService.getKeyAndSecret("com.ibm.team.datawarehouse", getCurrentUserId()); //$NON-NLS-1$
            return new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
        
        } catch(OAuthException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        } finally {
            SecurityHelper.setCouldBeSCRFAttack(oldValue);
        }        
    }
    
    private OAuthAccessToken acquireAccessToken(OAuthConsumerProperties consumerProps) throws TeamRepositoryException {
        IOAuthImplicitKeyService oauthImplicitKeyService = getDataWarehouseService().getOAuthService();
        String accessTokenStr = null;    
        try {
            // get access token
            accessTokenStr = oauthImplicitKeyService.getAccessToken(consumerProps.consumerKey, getCurrentUserId());
        } catch (OAuthException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
        // The access token is paired with the consumer secret for signing the request.
        return new OAuthAccessToken(accessTokenStr, consumerProps.consumerSecret);
        
    }
    
    private String getCurrentUserId() throws TeamRepositoryException {
        IContributorHandle contributorHandle = getAuthenticatedContributor();
        IContributor contributor = (IContributor)getItemService().fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
        return contributor.getUserId();
    }
    
    private IInternalDataWarehouseService getInternalDataWarehouseService() {
        return getService(IInternalDataWarehouseService.class);
    }    
    
    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }    
    
    private IRepositoryItemService getItemService() {
        return getService(IRepositoryItemService.class);
    }    
    
    private void registerRDSDriver() throws SQLException {
        Util.registerRDSDriver();
    }

}
