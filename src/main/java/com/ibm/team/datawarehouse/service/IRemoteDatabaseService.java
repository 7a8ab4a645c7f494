package com.ibm.team.datawarehouse.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.util.Map;

/**
 * Database access service.
 */
public interface IRemoteDatabaseService {
	
	/**
	 * Get the IDbProvider object.
	 * 
	 * @return IDbProvider object
	 * @throws TeamRepositoryException
	 */
	public IDbProvider getDbProvider() throws TeamRepositoryException;
	
	/**
	 * Get a database connection that is using the database credential provided by this server.
	 *
	 * @return JDBC Connection
	 * @throws TeamRepositoryException
	 */
	public Connection getConnection() throws TeamRepositoryException;

	/**
	 * Release the JDBC connection back to the pool for reuse.
	 *
	 * @param connection JDBC connection for the remote database.
	 * @throws TeamRepositoryException
	 */
	public void releaseConnection(Connection connection) throws TeamRepositoryException;
	
	/**
	 * Get SchemaPrefix to use
	 * 
	 * @return SchemaPrefix
	 * @throws TeamRepositoryException
	 */
	public String getSchemaPrefix() throws TeamRepositoryException;

	/**
	 * Get ODS table tablespace name.
	 *
	 * @return ODS Tablespace
	 * @throws TeamRepositoryException
	 */
	public String getOdsTableSpaceName() throws TeamRepositoryException;

	/**
	 * Get ODS index tablespace name.
	 *
	 * @return ODS Index Tablespace
	 * @throws TeamRepositoryException
	 */
	public String getOdsIndexSpaceName() throws TeamRepositoryException;

	/**
	 * Get star table tablespace name.
	 *
	 * @return Star Tablespace
	 * @throws TeamRepositoryException
	 */
	public String getStarTableSpaceName() throws TeamRepositoryException;

	/**
	 * Get star index tablespace name.
	 *
	 * @return star Index Tablespace
	 * @throws TeamRepositoryException
	 */
	public String getStarIndexSpaceName() throws TeamRepositoryException;

	/**
	 * Get temporary table tablespace name.
	 *
	 * @return Temporary Tablespace
	 * @throws TeamRepositoryException
	 */
	public String getTemporaryTableSpaceName() throws TeamRepositoryException;

	/**
	 * Create all remote snapshot meta-data schemas.
	 * 
	 */
	public void createRemoteSchemas() throws TeamRepositoryException;

	/**
	 * Script-producing counterpart of createRemoteSchemas: the model at xmiLocation is turned into
	 * DDL according to the generator options. Keys in the options map are read by the generator,
	 * so a wrong key is not reported here. Run this before or instead of createRemoteSchemas when
	 * the DDL must be applied by hand.
	 */
	public void generateDdlScripts(String xmiLocation, Map<String, String> generatorOptions) throws TeamRepositoryException;

	/**
	 * Upgrade all remote snapshot meta-data schemas.
	 * 
	 */
	public void upgradeRemoteSchemas() throws TeamRepositoryException;

	/**
	 * Script-producing counterpart of upgradeRemoteSchemas, using the same inputs as
	 * generateDdlScripts. Generate it against the same model that the schemas will be upgraded to,
	 * or the scripts will not match the tables.
	 */
	public void generateUpgradeScripts(String xmiLocation, Map<String, String> generatorOptions) throws TeamRepositoryException;

	/**
	 * Grant report user read access the all remote snapshot meta-data schemas.
	 * 
	 */
	public void grantReadAccess() throws TeamRepositoryException;

    /**
     * Execute the specified runnable with access to a jdbc connection in a read transaction.
     * Note that writes cannot be done using this method so any such writes must use {@link #write(ITransactionRunner.IRunnable, boolean)}.
     * 
     * @param runnable Runnable to execute with a jdbc connection.
     * @return Object returned from the run of the specified IRunnable
     * @throws TeamRepositoryException
     */
	public Object read(ITransactionRunner.IRunnable runnable) throws TeamRepositoryException;
	
    /**
     * Execute the specified runnable with access to a jdbc connection in a write transaction.
     * 
     * @param runnable Runnable to execute with a jdbc connection.
     * @param commit
     * @return Object returned from the run of the specified IRunnable
     * @throws TeamRepositoryException
     */
	public Object write(ITransactionRunner.IRunnable runnable, boolean commit) throws TeamRepositoryException;

	/**
	 * Update statistics for query optimizer. Used by performance tuning.
	 * @param dbConnection for the remote database
	 * @param schemaName schema name of table
	 * @param tableName name of the updated table
	 * @throws TeamRepositoryException
	 */
	void updateStatistics(Connection dbConnection, String schemaName, String tableName) throws TeamRepositoryException;

}
