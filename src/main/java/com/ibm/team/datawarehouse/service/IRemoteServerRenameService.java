package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.OutputStream;

/**
 * Service mechanism for servers to provide logic needed for performing rename.
 */
public interface IRemoteServerRenameService extends IServerRenameService {
	
	/**
	 * Vendor names and column names also declared, with the same values, in
	 * IRemoteSnapshotService. A class implementing both interfaces cannot use these names
	 * unqualified, because the reference is ambiguous.
	 */
	public final static String ORACLE = "ORACLE";
	public final static String DB2 = "DB2";
	public final static String DERBY = "DERBY";
	public static final String SQL_SERVER = "SQLSERVER";
	public static final String URL_COLUMN = "URL";
	public static final String EXTERNAL_ID_COLUMN = "EXTERNAL_ID";
	public static final String SOURCE_ID_COLUMN = "SOURCE_ID";

	/**
	 * Matches one of the vendor constants above.
	 */
	public String getDbVendor() throws TeamRepositoryException;
	
	/**
	 * Return the name of the ODS schema.
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getOdsSchema() throws TeamRepositoryException;

	/**
	 * Return the name of the DW star schema.
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getDwSchema() throws TeamRepositoryException;

	/**
	 * Return the name of the CALM schema.
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getCalmSchema() throws TeamRepositoryException;

	/**
	 * Writes the named XDC to the stream; the caller owns the stream and must close it.
	 */
	public boolean exportXdc(String xdcName, OutputStream os) throws TeamRepositoryException;
	
	/**
	 * True if this server only has JTS.
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean jtsOnly() throws TeamRepositoryException;
	
	/**
	 * True if the server is setup and can be invoked to perform a complete snapshot.
	 * 
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean canRun() throws TeamRepositoryException;	

}
