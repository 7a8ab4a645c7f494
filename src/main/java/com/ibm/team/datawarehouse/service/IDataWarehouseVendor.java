package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * 
 * Interface used for DataWarehouse Vendors
 * 
 * This interface is intended to be implemented by clients.
 *
 */
public interface IDataWarehouseVendor {
	/**
	 * Even plain accessors declare TeamRepositoryException, so callers must handle it.
	 */
	String getJdbcLocation() throws TeamRepositoryException;
	
	void setJdbcLocation(String jdbcLocation) throws TeamRepositoryException;
	
	String getReportUser() throws TeamRepositoryException;
	
	void setReportUser(String reportUser) throws TeamRepositoryException;
	
	String getBaseFolder() throws TeamRepositoryException;
	
	void setBaseFolder(String baseFolder) throws TeamRepositoryException;
	
	/**
	 * The boolean flags use bare names (automaticSetup, odsExists, calmExists) instead of get or
	 * is prefixes, and each pairs with the setter after it.
	 */
	boolean automaticSetup() throws TeamRepositoryException;
	
	void setAutomaticSetup(boolean automaticSetup) throws TeamRepositoryException;
	
	boolean odsExists() throws TeamRepositoryException;
	
	void setOdsExists(boolean odsExists) throws TeamRepositoryException;
	
	boolean calmExists() throws TeamRepositoryException;
	
	/**
	 * The setup methods below receive an open connection from the caller. The script helpers in
	 * AbstractDataWarehouseVendor only change and restore its auto-commit and never close it.
	 */
	void setCalmExists(boolean calmExists) throws TeamRepositoryException;

	/**
	 * 
	 * Method to set up the data warehouse.
	 * 
	 * @param conn
	 * @throws TeamRepositoryException
	 */
	void setupDataWarehouse(Connection conn) throws TeamRepositoryException;

	/**
	 * 
	 * Method to create core ODS tables.
	 * 
	 * @param conn
	 * @throws TeamRepositoryException
	 */
	void createDataWarehouseCoreTables(Connection conn) throws TeamRepositoryException;
	
	/**
	 * 
	 * Method to create CALM tables.
	 * 
	 * @param conn
	 * @throws TeamRepositoryException
	 */
	void createDataWarehouseCALMTables(Connection conn) throws TeamRepositoryException;

	/**
	 * 
	 * Method to grant users read access to the CORE ODS tables.
	 * 
	 * @param conn
	 * @param retry is true if we are doing a "retry setup"
	 * @throws TeamRepositoryException
	 */
	void grantDataWarehouseCoreReadAccess(Connection conn, boolean retry) throws TeamRepositoryException;

	/**
	 * 
	 * Method to grant users read access to the CALM ODS tables.
	 * 
	 * @param conn
	 * @param retry is true if we are doing a "retry setup"
	 * @throws TeamRepositoryException
	 */
	void grantDataWarehouseCALMReadAccess(Connection conn, boolean retry) throws TeamRepositoryException;
}
