/*
 * Declares the per-snapshot service: its descriptor, data update and fixup, full and per-project
 * export and import through streams, keyed fetches, and row visiting through IVisitor. Name,
 * display name, type and hidden flag are read and written through getter and setter pairs.
 * getDataWarehouseService returns IInternalDataWarehouseService, whose getSnapshotService hands
 * out this type by name. NULL_ID is parsed from the same literal held in NULL_ITEM_ID, so the UUID
 * and String sentinels name one value. NULL_TIME is zero milliseconds from the Java epoch.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

public interface ISnapshotService {
	
	public static final String FACT_ID_COLUMN = "FACT_ID"; //$NON-NLS-1$
	
	public static final String TIME_ID_COLUMN = "TIME_ID";
	
	//Table definition related key and value constants
	public static final String BOOLEAN_KEY = "BOOLEAN_KEY";
	/**
	 * Together with BOOLEAN_KEY above, each of the nine value types has a _KEY and _VAL pair whose
	 * string equals the constant's name.
	 */
	public static final String BOOLEAN_VAL = "BOOLEAN_VAL";
	public static final String INTEGER_KEY = "INTEGER_KEY";
	public static final String INTEGER_VAL = "INTEGER_VAL";
	public static final String LONG_KEY = "LONG_KEY";
	public static final String LONG_VAL = "LONG_VAL";
	public static final String DOUBLE_KEY = "DOUBLE_KEY";
	public static final String DOUBLE_VAL = "DOUBLE_VAL";
	public static final String STRING_KEY = "STRING_KEY";
	public static final String STRING_VAL = "STRING_VAL";
	public static final String TIMESTAMP_KEY = "TIMESTAMP_KEY";
	public static final String TIMESTAMP_VAL = "TIMESTAMP_VAL";
	public static final String MEDIUM_STRING_KEY = "MEDIUM_STRING_KEY";
	public static final String MEDIUM_STRING_VAL = "MEDIUM_STRING_VAL";
	public static final String BIG_DECIMAL_KEY = "BIG_DECIMAL_KEY";
	public static final String BIG_DECIMAL_VAL = "BIG_DECIMAL_VAL";
	public static final String LARGE_STRING_KEY = "LARGE_STRING_KEY";
	public static final String LARGE_STRING_VAL = "LARGE_STRING_VAL";
	
	/*
	 * Special constants used in data warehouse related string id columns
	 */
	public static final UUID NULL_ID = UUID.valueOf("_0000000000000000000000");
	
	/*
	 * Special constants used in data warehouse related string id columns
	 */
	public static final String NULL_ITEM_ID = "_0000000000000000000000";
	/*
	 * Special constants used in data warehouse related timestamp columns
	 */
	public static final Timestamp NULL_TIME = new Timestamp(0);
	
	/**
	 * Event names are plain Strings, matching the String event parameter of
	 * IInternalDataWarehouseService.fireEvent and IListener.handleEvent.
	 */
	public static final String NORMAL_UPDATE_EVENT = "Normal Update";
	
	public static final String QUICK_UPDATE_EVENT = "Quick Update";
	
	/**
	 * SnapshotType adds both to the local and remote values that
	 * IInternalDataWarehouseService.ProviderType also has.
	 */
	public enum SnapshotType { local, remote, both }

	/**
	 * visit gets one row at a time with a lastRow flag and returns a boolean. It may throw
	 * TeamRepositoryException, which the visit methods below also declare.
	 */
	public static interface IVisitor {
		
		public boolean visit(IDataRow row, boolean lastRow) throws TeamRepositoryException;
				
	}
	
	public ISnapshotDescriptor getSnapshotDescriptor() throws TeamRepositoryException;
	
	public void updateData() throws TeamRepositoryException;
	
	public void fixupData() throws TeamRepositoryException;
	
	public boolean isDataUpdateInProgress() throws TeamRepositoryException;

	/**
	 * exportData and importData return a long and take a recordCount. The project variants take
	 * IItemHandle[] project areas and a dataVersion string, and exportProjectData returns an
	 * ExportData that pairs a marker with a count.
	 */
	public long exportData(OutputStream zipOutput, long recordCount) throws TeamRepositoryException;

	public long importData(InputStream zipInput, String version, long recordCount) throws TeamRepositoryException;

	public ExportData exportProjectData(IItemHandle[] projectAreaHandles, OutputStream data, String dataVersion) throws TeamRepositoryException;

	public long importProjectData(IItemHandle[] projectAreaHandles, InputStream data, String dataVersion) throws TeamRepositoryException;

	public void deleteProjectData(IItemHandle[] projectAreaHandles) throws TeamRepositoryException;
		
	public Object[][] fetchData(String tableName, IFieldDescriptor[] keyDescriptors, IFieldDescriptor[] valueDescriptors, Object[][] keys, int start, int maxResults, IFieldDescriptor orderBy, Timestamp changedSince, Timestamp changedTill) throws TeamRepositoryException;
	
	public void visitAllTableRecords(ITableDescriptor table, IVisitor visitor) throws TeamRepositoryException;
	
	public void visitTableRecordsCreatedSince(ITableDescriptor table, IVisitor visitor, Timestamp timestamp) throws TeamRepositoryException;

	/**
	 * The three visit methods share an ITableDescriptor and an IVisitor. This one adds an ordered
	 * flag, a lastKey string and an array of project areas.
	 */
	public void visitTableRecords(ITableDescriptor table, IVisitor visitor, boolean ordered, String lastKey, IItemHandle[] projectAreas) throws TeamRepositoryException;
	
	public String getSnapshotName();
	
	public void setSnapshotName(String snapshotName);
	
	public String getDisplayName();
	
	public void setDisplayName(String displayName);
	
	public SnapshotType getSnapshotType();
	
	public void setSnapshotType(SnapshotType type);
	
	public boolean getHidden();
	
	public void setHidden(boolean hidden);
	
	public void stopExecuting();
	
	public IInternalDataWarehouseService getDataWarehouseService();

	/**
	 * Immutable holder: both public fields are final and set once in the constructor, which stores
	 * its repositoryId argument in marker.
	 */
	public static class ExportData {

		public final String marker;
		public final long count;

		public ExportData(String repositoryId, long count) {
			this.marker = repositoryId;
			this.count = count;
		}

	}


}
