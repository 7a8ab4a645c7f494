/*
 * Declares the server-side data warehouse contract on top of IDataWarehouseService. It covers
 * snapshot descriptor and service lookup, ETL job history, snapshot listeners, and configuration
 * getters for schemas, vendor, credentials and auth type. It also covers data update, export and
 * import, schema creation and initialization, and string-keyed distributed value holders. Several
 * calls choose between local and remote stores through ProviderType or an int flags argument.
 * Listeners added with appendSnapshotListener or prependSnapshotListener implement IListener,
 * whose handleEvent takes the same snapshot name and event strings that fireEvent accepts.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.dto.DiagnosticsDTO;
import com.ibm.team.datawarehouse.common.internal.dto.EtlApplications;
import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.common.internal.dto.SnapshotDescriptorDTO;
import com.ibm.team.datawarehouse.common.internal.dto.StatusDTO;
import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.datawarehouse.service.etl.IEtlData;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface IInternalDataWarehouseService extends IDataWarehouseService {

	/**
	 * Interface fields are implicitly public static final, so these selectors are constants. The
	 * values 0, 1 and 2 are distinct values rather than bit masks: LOCAL_SNAPSHOTS |
	 * REMOTE_SNAPSHOTS gives 3, which equals none of them.
	 */
	int ALL_SNAPSHOTS = 0;
	
	int LOCAL_SNAPSHOTS = 1;
	
	int REMOTE_SNAPSHOTS = 2;
	
	/**
	 * The status codes run from 1 to 6 with no gaps, and none of them is 0, so a zero int matches
	 * no status.
	 */
	int OK_CODE = 1;
	
	int EXCEPTION_CODE = 2;
	
	int TABLES_DONT_EXIST_CODE = 3;

	int DB_CREATION_IN_PROGRESS = 4;
	
	int DB_CREATION_NOT_REQUESTED = 5;

	int DB_CREATION_COMPLETED = 6;
	
	/**
	 * These fields lack the final keyword, but as interface fields they are still final and cannot
	 * be reassigned. getDefaultProjectClassification and getProjectClassification return String,
	 * so their results can be compared with these constants by equals.
	 */
	public static String CCM_PROJECT_CLASSIFICATION = "RTC Project Area"; //$NON-NLS-1$
	
	public static String JTS_PROJECT_CLASSIFICATION = "JTS Project"; //$NON-NLS-1$
	
	public static String RM_PROJECT_CLASSIFICATION = "RRC Project"; //$NON-NLS-1$
	
	public static String QM_PROJECT_CLASSIFICATION = "RQM Project"; //$NON-NLS-1$
	
	public enum AuthType { xdc, none, basic, form, oauth, jts };
	
	/**
	 * ProviderType is the argument of fetchAllSnapshotDescriptors, fetchSnapshotDescriptor,
	 * storesLongsForTimestamps, getTimestampLiteral and getTransactionRunner, and the result of
	 * getProviderType. DataSource adds automatic and is what getReportingDataSource returns.
	 */
	public enum ProviderType { local, remote };
	
	public enum DataSource { automatic, local, remote };
	
	public ISnapshotDescriptor[] fetchAllSnapshotDescriptors(ProviderType type) throws TeamRepositoryException;
	
	public ISnapshotDescriptor fetchSnapshotDescriptor(ProviderType type, String snapshotName) throws TeamRepositoryException;
	
	/**
	 * Unlike the two methods above, this one takes an int flags value instead of a ProviderType
	 * and returns DTOs. updateAllSnapshotData takes an int flags value in the same way.
	 */
	public SnapshotDescriptorDTO[] fetchSnapshotDescriptors(int flags) throws TeamRepositoryException;
	
	public EtlJobDTO[] fetchEtlJobHistory(String snapshotName, int count, boolean hideJobs) throws TeamRepositoryException;
	
	public EtlJobDTO[] fetchRunningEtlJobs() throws TeamRepositoryException;
	
	public ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException;
	
	public void appendSnapshotListener(IListener listener);
	
	public void prependSnapshotListener(IListener listener);
	
	public void removeSnapshotListener(IListener listener);
	
	/**
	 * ISnapshotService declares NORMAL_UPDATE_EVENT and QUICK_UPDATE_EVENT as String constants,
	 * matching this event parameter's type.
	 */
	public void fireEvent(String snapshotName, String event) throws TeamRepositoryException;
	
	public ProviderType getProviderType() throws TeamRepositoryException;
	
	public AuthType getXdcAuthType() throws TeamRepositoryException;
	
	public String getEtlUser() throws TeamRepositoryException;
	
	public String getEtlPassword() throws TeamRepositoryException;
	
	public String getDefaultProjectClassification() throws TeamRepositoryException;
	
	public int getDefaultProjectClassificationId() throws TeamRepositoryException;

	public String getProjectClassification(IProjectAreaHandle projectArea) throws TeamRepositoryException;
	
	public DataSource getReportingDataSource() throws TeamRepositoryException;
	
	public boolean needsToImportDataMart() throws TeamRepositoryException;

	public String getDbVendor() throws TeamRepositoryException;
	
	public String getConfigSchema() throws TeamRepositoryException;
	
	public String getOdsSchema() throws TeamRepositoryException;
	
	public String getDwSchema() throws TeamRepositoryException;
	
	public String getCalmSchema() throws TeamRepositoryException;
	
	public void updateAllSnapshotData(int flags) throws TeamRepositoryException;
	
	/**
	 * delta and overrideDisabled match the setDelta and setOverrideDisabled setters on
	 * IRemoteSnapshotService.
	 */
	public void updateSnapshotData(String snapshotName, boolean delta, boolean overrideDisabled) throws TeamRepositoryException;
	
	/**
	 * Precedence is the five-level enum from IRemoteSnapshotService. Each FromTask variant takes
	 * the same arguments as its plain counterpart.
	 */
	public void updateRemoteSnapshotData(IRemoteSnapshotService.Precedence precedence) throws TeamRepositoryException;
	
	public void updateRemoteSnapshotDataFromTask(IRemoteSnapshotService.Precedence precedence) throws TeamRepositoryException;

	public void updateAllRemoteSnapshotData() throws TeamRepositoryException;
	
	public void updateAllRemoteSnapshotDataFromTask() throws TeamRepositoryException;
	
	public void fixupURLs() throws TeamRepositoryException;

	public String getUrlAlias(String url) throws TeamRepositoryException;
	
	public boolean pingRemoteSnapshot(String snapshotName) throws TeamRepositoryException;
	
	public boolean isSnapshotDataUpdateInProgress() throws TeamRepositoryException;
	
	public boolean currentlyExecutingEtls() throws TeamRepositoryException;
	
	/**
	 * Each export and import comes in a file-path form and a stream form with the same recordCount
	 * parameter. The per-snapshot forms omit public, but interface methods are implicitly public.
	 */
	public void exportAllSnapshotData(String filePath, long recordCount) throws TeamRepositoryException;

	void exportSnapshotData(String snapshotName, String filePath, long recordCount) throws TeamRepositoryException;

	public void exportAllSnapshotDataToStream(OutputStream stream, long recordCount) throws TeamRepositoryException;

	void exportSnapshotDataToStream(String snapshotName, OutputStream stream, long recordCount) throws TeamRepositoryException;
	
	public void importSnapshotData(String filePath, long recordCount) throws TeamRepositoryException;

	public void importSnapshotDataFromStream(InputStream stream, long recordCount) throws TeamRepositoryException;

	/**
	 * Unlike the snapshot exports, the project-data export returns a String and takes project
	 * areas as IItemHandle[]. deleteAllProjectData and ISnapshotService.exportProjectData take the
	 * same array type.
	 */
	public String exportAllProjectDataToStream(IItemHandle[] projectAreas, OutputStream stream, String commonMetaDataPropertyName) throws TeamRepositoryException;

	public void importProjectDataFromStream(InputStream stream) throws TeamRepositoryException;

	public void deleteAllProjectData(IItemHandle[] projectAreas) throws TeamRepositoryException;

	public boolean initializeDataWarehouse() throws TeamRepositoryException;
	
	public void grantReadAccess() throws TeamRepositoryException;
	
	/**
	 * Takes a caller-supplied JDBC Connection plus schema and table names, while collectStatistics
	 * takes only a snapshot name.
	 */
	void updateStatistics(Connection connection, String schemaName, String tableName) throws TeamRepositoryException;
	
	public StatusDTO getDataWarehouseInitializationStatus() throws TeamRepositoryException;
	
	public void createAllSnapshotSchemas() throws TeamRepositoryException;

	public void createSnapshotSchema(String snapshotName) throws TeamRepositoryException;
	
	/**
	 * Both methods take a ProviderType, so the answer is picked per store rather than fixed for
	 * the service. getTimestampLiteral turns a java.sql.Timestamp into a String.
	 */
	public boolean storesLongsForTimestamps(ProviderType providerType) throws TeamRepositoryException; 
	
	public String getTimestampLiteral(ProviderType providerType, Timestamp time) throws TeamRepositoryException;

	void collectStatistics(String snapshotName) throws TeamRepositoryException;
	
	public int getSnapshotHour() throws TeamRepositoryException;

	/**
	 * Takes the same parameters as ISnapshotService.fetchData with a leading snapshotName, and
	 * returns rows as Object[][] in the same shape.
	 */
	public Object[][] fetchData(String snapshotName, String tableName, IFieldDescriptor[] keyDescriptors, IFieldDescriptor[] valueDescriptors, Object[][] keys, int start, int maxResults, IFieldDescriptor orderBy, Timestamp changedSince, Timestamp changedTill) throws TeamRepositoryException;
	
	public IRemoteSnapshotService[] fetchRemoteSnapshotServices() throws TeamRepositoryException;

	public ITransactionRunner getTransactionRunner(ProviderType providerType) throws TeamRepositoryException;

	public List<XdcFileElementDescriptor> getXdcFileDescriptors() throws TeamRepositoryException;

	public List<AuthenticationTypeDescriptor> getAuthenticationTypeDescriptors() throws TeamRepositoryException;

	/**
	 * getLocalEtlData maps String keys to IEtlData. getLocalApplicationEtlData instead returns a
	 * ByteArrayOutputStream, whose bytes a caller reads with toByteArray.
	 */
	public Map<String, IEtlData> getLocalEtlData() throws TeamRepositoryException;
	
	public List<IEtlApplicationData> getApplicationEtlData(String etlApplicationId) throws TeamRepositoryException;
	
	public EtlApplications getEtlApplications() throws TeamRepositoryException;
	
	public ByteArrayOutputStream getLocalApplicationEtlData() throws TeamRepositoryException;
		
	public List<CognosReportServerArchiveFileElementDescriptor> getCognosReportServerArchiveFileDescriptors() throws TeamRepositoryException;
	
	public void sendSnapshotFailureNotification(String jobId) throws TeamRepositoryException;
	
	/**
	 * These two getters and the three listener methods are the only members of this interface that
	 * declare no TeamRepositoryException.
	 */
	public IServerQueryService getQueryService();
	
	public IOAuthImplicitKeyService getOAuthService();
	
	public List<DiagnosticsDTO> getDataWarehouseDiagnostics() throws TeamRepositoryException;

	public void stopExecutingSnapshots() throws TeamRepositoryException;

	public boolean isDataWarehouseJobsEnabled() throws TeamRepositoryException;

	public boolean isReadOnlyMode() throws TeamRepositoryException;
	
	public UUID getRepoRootId() throws TeamRepositoryException;
	
	public long getCurrentTime() throws TeamRepositoryException;
	
	/**
	 * Typed holders from IDistributedOperationService are looked up by a plain String key. The key
	 * carries no type, so the Boolean, Integer, Long and String variants are separate calls.
	 */
	public IDistributedOperationService.IDistributedValue<Boolean> getBooleanValueHolder(String key) throws TeamRepositoryException;
	
	public IDistributedOperationService.IDistributedValue<Integer> getIntegerValueHolder(String key) throws TeamRepositoryException;
	
	public IDistributedOperationService.IDistributedValue<Long> getLongValueHolder(String key) throws TeamRepositoryException;
	
	public IDistributedOperationService.IDistributedValue<String> getStringValueHolder(String key) throws TeamRepositoryException;
	
	/**
	 * V is inferred at each call site and the signature does not tie it to the key, so two callers
	 * can ask for the same key with different Throwable subtypes.
	 */
	public <V extends Throwable> IDistributedOperationService.IDistributedValue<V> getThrowableValueHolder(String key) throws TeamRepositoryException;
	
	/**
	 * handleEvent declares no checked exception, unlike fireEvent, so an implementation has to
	 * handle any TeamRepositoryException inside the method.
	 */
	public static interface IListener {
		
		public void handleEvent(String snapshotName, String event);
		
	}
	
}
