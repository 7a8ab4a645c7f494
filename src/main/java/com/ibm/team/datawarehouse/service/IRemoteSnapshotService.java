/*
 * Extends ISnapshotService with what a remote snapshot source exposes: database vendor and schema
 * names, credentials, enablement and connection checks, and a Precedence level. It adds XDC
 * exports to a stream, resource group ids, and run controls. Vendor name strings and column names
 * are shared as constants.
 */
package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public interface IRemoteSnapshotService extends ISnapshotService {

	public static final String ORACLE = "ORACLE"; //$NON-NLS-1$
	
	public static final String DB2 = "DB2"; //$NON-NLS-1$
	
	public static final String DERBY = "DERBY"; //$NON-NLS-1$
	
	public static final String SQL_SERVER = "SQLSERVER"; //$NON-NLS-1$
	
	public static final String URL_COLUMN = "URL"; //$NON-NLS-1$
	
	public static final String EXTERNAL_ID_COLUMN = "EXTERNAL_ID"; //$NON-NLS-1$
	
	public static final String SOURCE_ID_COLUMN = "SOURCE_ID"; //$NON-NLS-1$
	
	/**
	 * Enum order runs from highest to lowest, so ordinal 0 is highest and 4 is lowest, and
	 * compareTo ranks highest before lowest.
	 * IInternalDataWarehouseService.updateRemoteSnapshotData takes this type.
	 */
	public enum Precedence { highest, high, medium, low, lowest };
	
	public String getDbVendor() throws TeamRepositoryException;
	
	public String getOdsSchema() throws TeamRepositoryException;
	
	public String getDwSchema() throws TeamRepositoryException;

	public String getCalmSchema() throws TeamRepositoryException;
	
	public String getUserId() throws TeamRepositoryException;
	
	public String getPassword() throws TeamRepositoryException;

	public boolean isEnabled() throws TeamRepositoryException;

	public boolean pingConnection() throws TeamRepositoryException;
	
	public Precedence getPrecedence() throws TeamRepositoryException;

	public String getQualifiedClassName() throws TeamRepositoryException;
	
	/**
	 * Both exports write into a caller-supplied stream and return a boolean. The download form
	 * also takes a list of server variables.
	 */
	public boolean exportXdcForETL(String xdcFileId, OutputStream stream) throws TeamRepositoryException;
	
	public boolean exportXdcForDownload(String xdcFileId, OutputStream stream, List<String> serverVariables) throws TeamRepositoryException;

	public boolean jtsOnly() throws TeamRepositoryException;
	
	public boolean isConfigurable() throws TeamRepositoryException;
	
	public List<String> getResourceGroupIds() throws TeamRepositoryException;

	public Date getCurrentStartTime() throws TeamRepositoryException;

	public boolean canRun() throws TeamRepositoryException;

	/**
	 * setDelta and setOverrideDisabled carry the same two booleans that
	 * IInternalDataWarehouseService.updateSnapshotData takes as parameters.
	 */
	public void setDelta(boolean delta) throws TeamRepositoryException;

	public void setOverrideDisabled(boolean overrideDisabled) throws TeamRepositoryException;

	public String getDisplayNameForResourceGroupId(String resourceGroupId) throws TeamRepositoryException;

	public boolean getCanSnapshotsProceed() throws TeamRepositoryException;
	
}
