/*
 * Static helpers for a data warehouse ETL: they record and read runs in the ETL_INFO table of a
 * config schema, read version and setting rows from SYSCONFIG_INFO, build schema names from an
 * optional prefix, and rewrite stored URIs in place. The URI rewriters (fixupURLs and both
 * renamePublicURI forms) follow one pattern: a prepared SELECT streams matching rows, each new
 * value is paired with its MD5 hex digest from convertToMD5 and added to a prepared UPDATE batch,
 * and every 50000 updates the batch runs, the statements close, the connection commits and the
 * SELECT runs again. The rewriters log errors and return false, while the ETL_INFO and
 * SYSCONFIG_INFO methods wrap SQLException in TeamRepositoryException. No instance state is kept;
 * the only shared state is the processed row id set the rename context hands out per schema and
 * table.
 */
package com.ibm.team.datawarehouse.service.etl.util;

import com.ibm.team.datawarehouse.service.etl.AbstractRemoteServerRenameService;
import com.ibm.team.datawarehouse.service.internal.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class DataWarehouseFunctions {
	
	/**
	 * Constant holding the string representation of the current version.
	 */
	public static final String CURRENT_CORE_STRING_VERSION = "5.0.2 S1";
	public static final String CURRENT_CALM_STRING_VERSION = "6.0.1 RC1";

	/**
	 * Constant holding the integer representation of the current version.
	 */
	public static final int CURRENT_CORE_NUMERIC_VERSION = 16;
	
	
	public static final int CURRENT_CALM_NUMERIC_VERSION = 35;

	/**
	 * Built with Timestamp.valueOf and then toString, so it has the same text form that
	 * getModifiedSince produces from a real timestamp (the fraction prints as ".0"). A malformed
	 * literal here would fail class initialisation with IllegalArgumentException.
	 */
	public static final String BEGINNING_OF_TIME = Timestamp.valueOf("1899-12-31 00:00:00.000000").toString();
	public static final boolean DEBUG = false;
	
	/**
	 * Schema name parts combined by the get...Schema methods below: the default names join RI with
	 * a part and no separator, and prefixed names use the part after an underscore. The config
	 * schema uses CONFIG by default but CFG after a prefix.
	 */
	private static final String RI = "RI";
	private static final String CONFIG = "CONFIG";
	private static final String CFG = "CFG";
	private static final String ODS = "ODS";
	private static final String DW = "DW";
	private static final String CALM = "CALM";
	private static final String BA = "BA";
	private static final String SCHK = "SCHK";
	private static final String ASSET = "ASSET";
	private static final String RENAME_PUBLIC_URI = "RenamePublicURI";
	/**
	 * Tables whose presence odsSchemaExists and calmSchemaExists probe to decide whether a schema
	 * exists.
	 */
	private static final String ODS_TABLE_NAME = "CUSTOMER";
	private static final String CALM_TABLE_NAME = "REQUEST_HISTORY";	
	
	/**
	 * Returns the lower bound, as Timestamp text, for a load. With delta true it takes the latest
	 * START_DATETIME among this data source's rows with STATUS 1 and cuts it back to midnight, so
	 * the next load also rereads the rest of that day. With delta false, or when no such row
	 * exists, it returns BEGINNING_OF_TIME. Any SQL failure, including one while closing, becomes
	 * a TeamRepositoryException.
	 */
	public static String getModifiedSince(Connection connection, String configSchema, String resourceId, boolean delta)
		throws TeamRepositoryException
	{
		if (delta) {
			//For a delta load, start from the day of the last successful run
			ResultSet r = null;
			PreparedStatement s = null;
			Timestamp modifiedSince = null;
			try {
				// The schema name is concatenated into the SQL text while the data source id is
				// bound, so configSchema must already be a valid schema name.
				String prepStmt = "SELECT MAX(START_DATETIME) FROM " + configSchema + ".ETL_INFO WHERE DATASOURCE_ID = ? AND STATUS = 1";
				s = connection.prepareStatement(prepStmt);
				s.setString(1, resourceId);
				r = s.executeQuery();
				if (r.next()) {
					modifiedSince = r.getTimestamp(1);
					if (modifiedSince != null) {
						// we need to reset the time to 00:00:00
						Calendar c = Calendar.getInstance();
						// Truncation uses the JVM default time zone; a last start at 14:37:05.250
						// becomes 00:00:00.0 of the same local day.
						c.setTimeInMillis(modifiedSince.getTime());
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						modifiedSince = new Timestamp(c.getTimeInMillis());
					}
				}
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			} finally {
				try { 
					if (r != null) {
						r.close();
					}
					if (s != null) {
						s.close();
					}
				} catch (SQLException e) {
					throw new TeamRepositoryException(e);
				}
			}
			// MAX over zero matching rows still returns one row with SQL NULL, which getTimestamp
			// maps to null, so this is how an empty history falls back to BEGINNING_OF_TIME.
			return modifiedSince == null ? BEGINNING_OF_TIME : modifiedSince.toString();
		}
		// No database access happens for a full load.
		return BEGINNING_OF_TIME;
	}
	
	/**
	 * Delta form of getModifiedSince, so the result depends on the last successful run.
	 */
	public static String getModifiedSince(Connection connection, String configSchema, String resourceId)
	throws TeamRepositoryException
	{
		return getModifiedSince(connection, configSchema, resourceId, true);
	}
	

	/**
	 * Appends one ETL_INFO row per run, never updating an old one; each row gets a fresh random
	 * UUID as ETL_ID. The STATUS written here is the one getModifiedSince filters on, so only runs
	 * recorded with successful set to true move the next delta start.
	 */
	public static void setModifiedSince(Connection connection, String configSchema, boolean successful, Timestamp startTime, String resourceId)
		throws TeamRepositoryException
	{
		PreparedStatement s = null;
		try {
			s = connection.prepareStatement("INSERT INTO " + configSchema + ".ETL_INFO (ETL_ID, DATASOURCE_ID, START_DATETIME, END_DATETIME, STATUS) VALUES(?, ?, ?, ?, ?)");
			s.setString(1, UUID.randomUUID().toString());
			s.setString(2, resourceId);
			s.setTimestamp(3, startTime);
			// END_DATETIME is the moment of this insert, while START_DATETIME is whatever the
			// caller captured before the run.
			s.setTimestamp(4, new Timestamp(new Date().getTime()));
			s.setBoolean(5, successful);
			s.execute();
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}
	
	/**
	 * Returns the largest STATUS stored for this data source, or -1 if it has none. STATUS is
	 * shared with the rows setModifiedSince writes, so the maximum is taken over both kinds of
	 * rows.
	 */
	public static int getLastMigrationVersion(Connection connection, String configSchema, String resourceId)
		throws TeamRepositoryException
	{
		ResultSet r = null;
		PreparedStatement s = null;
		int lastMigration = -1;
		try {
			s = connection.prepareStatement("SELECT MAX(STATUS) FROM " + configSchema + ".ETL_INFO WHERE DATASOURCE_ID = ?");
			s.setString(1, resourceId);
			r = s.executeQuery();
			if (r.next()) {
				lastMigration = r.getInt(1);
			}
			// With no rows, MAX yields one NULL row: getInt returns 0 and wasNull is true, so the
			// result becomes -1 instead of 0.
			if (r.wasNull()) {
				lastMigration = -1;
			}
		
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try { 
				if (r != null) {
					r.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return lastMigration;
	}
	
	/**
	 * Reads the DATA_TRUNCATION setting from SYSCONFIG_INFO as a yyyy-MM-dd string and returns it
	 * as a Timestamp at local midnight. A missing row or a NULL value falls back to the same day
	 * as BEGINNING_OF_TIME. Text that cannot be parsed raises TeamRepositoryException.
	 */
	public static Timestamp getTruncationDate(Connection connection, String configSchema)
	throws TeamRepositoryException
	{
		ResultSet r = null;
		PreparedStatement s = null;
		String sTruncDate = "1899-12-31"; 
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			s = connection.prepareStatement("SELECT CHAR_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE NAME = ? ");
			s.setString(1, "DATA_TRUNCATION");
			r = s.executeQuery();
			if (r.next()) {
				sTruncDate = r.getString(1);
				if (r.wasNull()) {
					sTruncDate = "1899-12-31";
				}
			}
			
			// SimpleDateFormat.parse reads from the start of the string and is lenient by default,
			// so trailing text after the date is ignored and out of range fields roll over rather
			// than fail.
			return new Timestamp(dateFormat.parse(sTruncDate).getTime());
		
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		} catch (ParseException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try { 
				if (r != null) {
					r.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}

	/**
	 * Same insert as setModifiedSince but stores an integer in STATUS; getLastMigrationVersion
	 * later reads the maximum of these values.
	 */
	public static void setLastMigrationVersion(Connection connection, String configSchema, int migrationVersion, Timestamp startTime, String resourceId)
		throws TeamRepositoryException
	{
		PreparedStatement s = null;
		try {
			s = connection.prepareStatement("INSERT INTO " + configSchema + ".ETL_INFO (ETL_ID, DATASOURCE_ID, START_DATETIME, END_DATETIME, STATUS) VALUES(?, ?, ?, ?, ?)");
			s.setString(1, UUID.randomUUID().toString());
			s.setString(2, resourceId);
			s.setTimestamp(3, startTime);
			s.setTimestamp(4, new Timestamp(new Date().getTime()));
			s.setInt(5, migrationVersion);
			s.execute();
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (SQLException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}

    /**
     * Runs any query, binding every entry of args as a string in order (args[0] to parameter 1),
     * and returns the integer in column 1 of the last row read, or -1 when there are no rows.
     * SQLException from preparing or running the query reaches the caller; errors while closing
     * are dropped.
     */
    public static int getId(Connection connection, String statement, String[] args) throws SQLException {
    	PreparedStatement s = null;
    	ResultSet r = null;
    	try {
    	    s = connection.prepareStatement(statement);
    	    for (int i=0; i<args.length; i++) {
    	    	s.setString(i + 1, args[i]);
    	    }
    	    int id = -1;
    		r = s.executeQuery();
    	    // Every row is read and each one overwrites id, so with several rows the last one
    	    // wins.
    	    while (r.next()) {
    	    	id = r.getInt(1);
    	    }
    	    return id;
    	} finally {
    		try {
    			if (r != null) {
    				r.close();
    			}
    			if (s != null) {
    				s.close();
    			}
    		} catch (Exception e) {}
    	}
    }
    
    /**
     * A null or empty prefix gives CONFIG; a prefix such as ABC gives ABC_CFG.
     */
    public static String getConfigSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return CONFIG;
    	return prefix + '_' + CFG;
    }
    
    /**
     * A null or empty prefix gives RIODS; a prefix such as ABC gives ABC_ODS. The other schema
     * getters below follow the same rule with their own part.
     */
    public static String getOdsSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return RI + ODS;
    	return prefix + '_' + ODS;
    }
    
    public static String getDwSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return RI + DW;
    	return prefix + '_' + DW;
    }
    
    public static String getCalmSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return RI + CALM;
    	return prefix + '_' + CALM;
    }
    
    public static String getBaSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return RI + BA;
    	return prefix + '_' + BA;
    }
    
    public static String getSchkSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return RI + SCHK;
    	return prefix + '_' + SCHK;
    }
    
    public static String getAssetSchema(String prefix) {
    	if (prefix == null || prefix.length() == 0) return RI + ASSET;
    	return prefix + '_' + ASSET;
    }
    
    /**
     * Removes the default port in absolute URLs (for example: http://localhost:80/jazz) and
     * also updates the digest of the old URLs.
     * <br>
     * @param connection the datawarehouse database connection
     * @param schema database schema containing the table
     * @param table database table containing uriColumn
     * @param idColumn column name containing the row id
     * @param uriColumn column name to search/replace
     * @param digestURIColumn column name containing the digest of uriColumn
     * @param sourceIdColumn column name containing the source id
     * @param resourceGroupId  the source id corresponding to dataset being processed  
     * @param logger the logger
     * @param dbVendor the database vendor
     * @return true if the operation succeeded, false otherwise
     */
    public static boolean fixupURLs(Connection connection, String schema, String table, String idColumn, String uriColumn,
    								String digestURIColumn, String sourceIdColumn, String resourceGroupId, Log logger, String dbVendor){

        // A null connection is reported as failure without logging.
        if (connection == null) {
            return false;
        }
        
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet r = null;
        try {
        	selectStatement = prepareSelectForFixup(connection, schema, table, idColumn, uriColumn,sourceIdColumn);
        	updateStatement = prepareUpdateForFixup(connection, schema, table, idColumn, uriColumn,digestURIColumn);
        	
			// Parameters 1 and 2 select values that contain a port of 80 or 443 followed by a
			// slash; parameter 3 limits the scan to one source id. A URL with no slash after the
			// port is not selected.
			selectStatement.setString(1, "%:80/%");
			selectStatement.setString(2, "%:443/%");
			selectStatement.setString(3, resourceGroupId);
            r = selectStatement.executeQuery();
    		
            int count = 0;
            while(r.next()) {
            	long rowId = r.getLong(1);
            	String url = r.getString(2);
            	// Every selected row is written back, even when removeDefaultPort leaves it as it
            	// was, for example an https URL with port 80; the digest is always recomputed from
            	// the value written.
            	url = removeDefaultPort(url);
                updateStatement.setString(1, url);
                String digestValue = convertToMD5(url);
                updateStatement.setString(2, digestValue);
                updateStatement.setLong(3, rowId);
                updateStatement.addBatch();
                ++count;
                // At 50000 queued updates the batch runs and is committed. The cursor and both
                // statements are closed before the commit and a new SELECT is started, so the scan
                // continues against the committed data instead of an open cursor.
                if (count == 50000) {
                	count = 0;
                	updateStatement.executeBatch();
                	updateStatement.clearBatch();
           			r.close();
           			selectStatement.close();
           			updateStatement.close();
           			connection.commit();
           			selectStatement = prepareSelectForFixup(connection, schema, table, idColumn, uriColumn,sourceIdColumn);
                	updateStatement = prepareUpdateForFixup(connection, schema, table, idColumn, uriColumn,digestURIColumn);
                	selectStatement.setString(1, "%:80/%");
        			selectStatement.setString(2, "%:443/%");
        			selectStatement.setString(3, resourceGroupId);
                    r = selectStatement.executeQuery();
            	}
            }
            // Flushes the last partial batch; the locals are set to null so the finally block does
            // not close them a second time.
            if (count > 0) {
            	updateStatement.executeBatch();
            	updateStatement.clearBatch();
            	r.close();
            	selectStatement.close();
            	updateStatement.close();
            	r = null;
           		selectStatement = null;
           		updateStatement = null;
           		connection.commit();
           	}
        } catch (Exception e) {
        	// Any failure, SQL or not, is logged and turned into false; updates from batches
        	// committed earlier stay committed.
        	logger.error(e.getMessage(), e);
           	return false;
        } finally {
        	// Both close helpers swallow their own errors, so cleanup never replaces the return
        	// value.
        	closeResults(r);
        	closeStatements(selectStatement, updateStatement);
        }
        return true;
    }
	/**
	 * Replaces oldURI with newURI in the URIs of the input schema.table.column that start with oldURI.
	 * <br>
	 * An example:
	 * <li>oldURI = http://oldhost:9443/jazz/
	 * <li>newURI = http://newhost:9443/jazz/
	 * 
	 * <li>Old uri : http://oldhost:9443/jazz/resource/rt
	 * <li>New uri : http://newhost:9443/jazz/resource/rt
	 * 
	 * @param context the rename context providing the connection and the already processed rows
	 * @param oldURI old uri to be replaced
	 * @param newURI the new uri value
	 * @param schema database schema containing the table
	 * @param table database table containing uriColumn
	 * @param idColumn column name containing the row id
	 * @param uriColumn column name that will be updated (replace uri)
	 * @param digestURIColumn column name used as the digest of the new uri
	 * @param sourceIdColumn column name containing the source id
	 * @param resourceGroupId the source id corresponding to dataset being processed
	 * @param logger the logger
	 * @return true or false depending on the success or failure of the operation
	 */
	public static boolean renamePublicURI(	final AbstractRemoteServerRenameService.IContext context, final String oldURI, final String newURI, final String schema,
	        							  	final String table, final String idColumn, final String uriColumn, final String digestURIColumn,
	        							  	final String sourceIdColumn, final String resourceGroupId, Log logger){
				
		// Returns false at once when the context has no warehouse connection; otherwise success is
		// reported through the ETL build log as well as the return value.
		Connection connection = context.getDataWarehouseConnection();
        if (connection == null) {
            return false;
        }
		
        // The no-slash forms serve two roles: the LIKE prefix for the SELECT and the whole
        // replacement when a value equals the old root exactly.
        final String oldURINoSlash = Util.ensureNoTrailingSlash(oldURI);
        final String newURINoSlash = Util.ensureNoTrailingSlash(newURI);
        // This set comes from the context and is updated in place, so rows handled by an earlier
        // call for the same schema and table are passed over here as well.
        final Set<Long>processed = context.getProcessedRowIds(schema, table);
        boolean succeeded = false;
        EtlLoggingUtil.logEtlBuildStarted(logger, RENAME_PUBLIC_URI + '.' + schema + '.' + table);
        long startTime = System.currentTimeMillis();
        long updated = 0;
        long timeUpdating = 0;
        long fetchTime = 0;
        long totalTime = 0;
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet r = null;
        try {
        	selectStatement = prepareSelectForRename(connection, schema, table, idColumn, uriColumn,sourceIdColumn);
        	updateStatement = prepareUpdateForRename(connection, schema, table, idColumn, uriColumn,digestURIColumn);
        	
        	long startFetch = System.currentTimeMillis();
			selectStatement.setString(1, oldURINoSlash + '%');
			selectStatement.setString(2, resourceGroupId);
            r = selectStatement.executeQuery();
            fetchTime += (System.currentTimeMillis() - startFetch);
    		
            int count = 0;
            startFetch = System.currentTimeMillis();
            while(r.next()) {
            	fetchTime += (System.currentTimeMillis() - startFetch);
            	long rowId = r.getLong(1);
            	//skip rows that have already been processed
            	if (processed.contains(rowId)) {
            		startFetch = System.currentTimeMillis();
            		continue;
            	} else {
            		// The id is recorded before the value is checked, so a row whose value does
            		// not change is still marked as processed and is not looked at again.
            		processed.add(rowId);
            	}
            	
            	String oldVal = r.getString(2);
            	String newVal = oldVal.equals(oldURINoSlash) ? newURINoSlash : oldVal.replaceFirst(Pattern.quote(oldURI), Matcher.quoteReplacement(newURI));
            	// Only values that actually change are batched and counted in updated.
            	if (!newVal.equals(oldVal)) {
	            	updateStatement.setString(1, newVal);
	                String digestValue = convertToMD5(newVal);
	                updateStatement.setString(2, digestValue);
	                updateStatement.setLong(3, rowId);
	                long updateStart = System.currentTimeMillis();
	                updateStatement.addBatch();
	                ++count;
	                // Same commit and rerun cycle as fixupURLs. Rows whose new value still matches
	                // the LIKE, which happens when the new root starts with the old one, come back
	                // in the new result and are skipped by the processed set.
	                if (count == 50000) {
	                	count = 0;
	                	updateStatement.executeBatch();
	                	updateStatement.clearBatch();
	           			r.close();
	           			selectStatement.close();
	           			updateStatement.close();
	           			connection.commit();
	           			selectStatement = prepareSelectForRename(connection, schema, table, idColumn, uriColumn,sourceIdColumn);
		                updateStatement = prepareUpdateForRename(connection, schema, table, idColumn, uriColumn,digestURIColumn);
		                selectStatement.setString(1, oldURINoSlash + '%');
						selectStatement.setString(2, resourceGroupId);
						startFetch = System.currentTimeMillis();
		                r = selectStatement.executeQuery();
		                fetchTime += (System.currentTimeMillis() - startFetch);
	            	}
					// updated counts rows queued for update, including ones in a batch that later
					// fails.
					++updated;
					timeUpdating += (System.currentTimeMillis() - updateStart);
            	}
            	startFetch = System.currentTimeMillis();
            }
            // Flushes the final partial batch; nulling the locals stops the finally block from
            // closing them again.
            if (count > 0) {
				long updateStart = System.currentTimeMillis();
            	updateStatement.executeBatch();
            	updateStatement.clearBatch();
            	r.close();
            	selectStatement.close();
            	updateStatement.close();
            	r = null;
           		selectStatement = null;
           		updateStatement = null;
           		connection.commit();
           		timeUpdating += (System.currentTimeMillis() - updateStart);
           	}
           	succeeded = true;
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
           	// Batch failures often carry further causes chained through getNextException; after
           	// the first exception, up to 10 of these are logged.
           	if (e instanceof SQLException) {
           		SQLException s = (SQLException)e;
           		int count = 0;
           		s = s.getNextException();
           		while ((s != null) && (++count <= 10)) {
           			logger.error(s.getMessage(), s);
           			s = s.getNextException();
           		}
           	}
        } finally {
        	closeResults(r);
        	closeStatements(selectStatement, updateStatement);
        	totalTime = (System.currentTimeMillis() - startTime);
        	// Record counts, timings and the finished status are logged on both success and
        	// failure. Update time covers queueing, batch runs and commits, while fetch time
        	// covers the waits in executeQuery and next.
        	EtlLoggingUtil.logEtlRecords(logger, 0, 0, updated);
        	EtlLoggingUtil.logEtlBuildTimes(logger, 0, timeUpdating, 0, fetchTime, totalTime);
        	EtlLoggingUtil.logEtlBuildFinished(logger, RENAME_PUBLIC_URI + '.' + schema + '.' + table, succeeded);
        }
        return succeeded;
	}
	
	/**
	 * Variant without row ids or a source id filter: it selects the distinct matching values and
	 * updates every row holding each value in one statement keyed on the old value. Nothing is
	 * shared with the context here; duplicates are tracked only within this call.
	 */
	public static boolean renamePublicURI(	final AbstractRemoteServerRenameService.IContext context, final String oldURI, final String newURI, final String schema,
										  	final String table, final String uriColumn, final String digestURIColumn, Log logger){
				
		Connection connection = context.getDataWarehouseConnection();
        if (connection == null) {
            return false;
        }
		
        final String oldURINoSlash = Util.ensureNoTrailingSlash(oldURI);
        final String newURINoSlash = Util.ensureNoTrailingSlash(newURI);
        // Holds new values written so far, so a rewritten value that still matches the prefix is
        // not rewritten a second time after a rerun.
        final Set<String> renamed = new HashSet<String>();
        boolean succeeded = false;
        EtlLoggingUtil.logEtlBuildStarted(logger, RENAME_PUBLIC_URI + '.' + schema + '.' + table);
        long startTime = System.currentTimeMillis();
        long updated = 0;
        long timeUpdating = 0;
        long fetchTime = 0;
        long totalTime = 0;
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet r = null;
        try {
        	// The four-argument prepare helpers are used here; they select DISTINCT values, so
        	// each old value is handled once per result set.
        	selectStatement = prepareSelectForRename(connection, schema, table, uriColumn);
        	updateStatement = prepareUpdateForRename(connection, schema, table, uriColumn,digestURIColumn);
        	
        	long startFetch = System.currentTimeMillis();
			selectStatement.setString(1, oldURINoSlash + '%');
            r = selectStatement.executeQuery();
            fetchTime += (System.currentTimeMillis() - startFetch);
    		
            int count = 0;
            startFetch = System.currentTimeMillis();
            while(r.next()) {
            	fetchTime += (System.currentTimeMillis() - startFetch);
            	String oldVal = r.getString(1);
            	//skip values that this call has already written
            	if (renamed.contains(oldVal)) {
            		startFetch = System.currentTimeMillis();
            		continue;
            	}
            	// Same replacement rule as the row id variant: an exact match of the old root
            	// becomes the new root, and anything else has its first occurrence of oldURI
            	// replaced.
            	String newVal = oldVal.equals(oldURINoSlash) ? newURINoSlash : oldVal.replaceFirst(Pattern.quote(oldURI), Matcher.quoteReplacement(newURI));
            	if (!newVal.equals(oldVal)) {
            		renamed.add(newVal);
	            	updateStatement.setString(1, newVal);
	                String digestValue = convertToMD5(newVal);
	                updateStatement.setString(2, digestValue);
	                // The WHERE clause matches on the old value itself, so one batched statement
	                // can change many rows; updated therefore counts distinct values, not rows.
	                updateStatement.setString(3, oldVal);
	                long updateStart = System.currentTimeMillis();
	                updateStatement.addBatch();
	                ++count;
	                // After the commit and re-run, values that were rewritten no longer match
	                // unless the new root starts with the old one; those are passed over through
	                // the renamed set. Values that stay the same come back and are passed over by
	                // the equality check.
	                if (count == 50000) {
	                	count = 0;
	                	updateStatement.executeBatch();
	                	updateStatement.clearBatch();
	           			r.close();
	           			selectStatement.close();
	           			updateStatement.close();
	           			connection.commit();
	           			selectStatement = prepareSelectForRename(connection, schema, table, uriColumn);
		                updateStatement = prepareUpdateForRename(connection, schema, table, uriColumn,digestURIColumn);
		                selectStatement.setString(1, oldURINoSlash + '%');
						startFetch = System.currentTimeMillis();
		                r = selectStatement.executeQuery();
		                fetchTime += (System.currentTimeMillis() - startFetch);
	            	}
					++updated;
					timeUpdating += (System.currentTimeMillis() - updateStart);
            	}
            	startFetch = System.currentTimeMillis();
            }
            if (count > 0) {
				long updateStart = System.currentTimeMillis();
            	updateStatement.executeBatch();
            	updateStatement.clearBatch();
            	r.close();
            	selectStatement.close();
            	updateStatement.close();
            	r = null;
           		selectStatement = null;
           		updateStatement = null;
           		connection.commit();
           		timeUpdating += (System.currentTimeMillis() - updateStart);
           	}
           	succeeded = true;
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
           	if (e instanceof SQLException) {
           		SQLException s = (SQLException)e;
           		int count = 0;
           		s = s.getNextException();
           		while ((s != null) && (++count <= 10)) {
           			logger.error(s.getMessage(), s);
           			s = s.getNextException();
           		}
           	}
        } finally {
        	closeResults(r);
        	closeStatements(selectStatement, updateStatement);
        	totalTime = (System.currentTimeMillis() - startTime);
        	EtlLoggingUtil.logEtlRecords(logger, 0, 0, updated);
        	EtlLoggingUtil.logEtlBuildTimes(logger, 0, timeUpdating, 0, fetchTime, totalTime);
        	EtlLoggingUtil.logEtlBuildFinished(logger, RENAME_PUBLIC_URI + '.' + schema + '.' + table, succeeded);
        }
        return succeeded;
	}
    /**
     * Returns the CHAR_VALUE of SYSCONFIG_INFO row 18, and if that row is missing or NULL, the
     * value of row 6; when both are absent it returns an empty string. Any failure is passed to
     * TeamRepositoryException together with the SQL text that was running at the time.
     */
    public static String getCurrentCoreStringVersion(Connection connection, String configSchema) throws TeamRepositoryException{

    	 String sql = "SELECT CHAR_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=18";
         Statement statement = null;
         ResultSet result = null;
         try {
        	 statement = connection.createStatement();
             result = statement.executeQuery(sql);
        	 if(result.next()){
        		 String version = result.getString(1);
        		 if( version != null){
        			 return version;
        		 }
        	 }
        	 result.close();
        	 statement.close();
        	 // The first result set and statement are closed before being reused, because the
        	 // finally block only closes the last pair.
        	 sql = "SELECT CHAR_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=6";
             statement = connection.createStatement();
             result = statement.executeQuery(sql);
        	 if(!result.next()){
        		 return "";
        	 }
        	 String version = result.getString(1);
        	 if( version == null){
        		 return "";
        	 }
        	 return version;
         }catch (Exception e) {
             throw new TeamRepositoryException(sql, e);
         }finally{
        	 try{
	        	 if (result != null) result.close();
		         if (statement != null) statement.close();
        	 }catch(Exception e){}
         }    	
    }
    
    /**
     * Numeric counterpart reading INT_VALUE from row 18, then row 6, returning -1 when neither row
     * exists.
     */
    public static int getCurrentCoreNumericVersion(Connection connection, String configSchema) throws TeamRepositoryException{

    	 String sql = "SELECT INT_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=18";
         Statement statement = null;
         ResultSet result = null;
         try {
        	 statement = connection.createStatement();
             result = statement.executeQuery(sql);
        	 if(result.next()){
        		// getInt maps SQL NULL to 0, so a row 18 that exists with a NULL value returns 0
        		// and row 6 is not consulted, unlike the string version.
        		return result.getInt(1);
        	 }
        	 result.close();
        	 statement.close();
        	 sql = "SELECT INT_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=6";
             statement = connection.createStatement();
             result = statement.executeQuery(sql);
        	 if(!result.next()){
        		 return -1;
        	 }
        	 return result.getInt(1);
         }catch (Exception e) {
             throw new TeamRepositoryException(sql, e);
         }finally{
        	 try{
	        	 if (result != null) result.close();
		         if (statement != null) statement.close();
        	 }catch(Exception e){}
         }    	
    }
    
    /**
     * Same lookup as getCurrentCoreStringVersion but on rows 17 and 16, and with 3.0.1 as the
     * fallback in place of an empty string.
     */
    public static String getCurrentCALMStringVersion(Connection connection, String configSchema) throws TeamRepositoryException{

   	 String sql = "SELECT CHAR_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=17";
        Statement statement = null;
        ResultSet result = null;
        try {
       	 statement = connection.createStatement();
            result = statement.executeQuery(sql);
       	 if(result.next()){
       		 String version = result.getString(1);
       		 if( version != null){
       			 return version;
       		 }
       	 }
       	 result.close();
       	 statement.close();
       	 sql = "SELECT CHAR_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=16";
            statement = connection.createStatement();
            result = statement.executeQuery(sql);
       	 if(!result.next()){
       		 return "3.0.1";
       	 }
       	 String version = result.getString(1);
       	 if( version == null){
       		 return "3.0.1";
       	 }
       	 return version;
        }catch (Exception e) {
            throw new TeamRepositoryException(sql, e);
        }finally{
       	 try{
	        	 if (result != null) result.close();
		         if (statement != null) statement.close();
	    	 }catch(Exception e){}
       }    	
    }
    
    /**
     * Same lookup as getCurrentCoreNumericVersion on rows 17 and 16; a missing row 17 with a
     * missing row 16 gives -1, and a NULL value in an existing row gives 0.
     */
    public static int getCurrentCALMNumericVersion(Connection connection, String configSchema) throws TeamRepositoryException{

    	 String sql = "SELECT INT_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=17";
         Statement statement = null;
         ResultSet result = null;
         try {
        	 statement = connection.createStatement();
             result = statement.executeQuery(sql);
        	 if(result.next()){
        		return result.getInt(1);
        	 }
        	 result.close();
        	 statement.close();
        	 sql = "SELECT INT_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=16";
             statement = connection.createStatement();
             result = statement.executeQuery(sql);
        	 if(!result.next()){
        		 return -1;
        	 }
        	 return result.getInt(1);
         }catch (Exception e) {
             throw new TeamRepositoryException(sql, e);
         }finally{
        	 try{
	        	 if (result != null) result.close();
		         if (statement != null) statement.close();
        	 }catch(Exception e){}
         }    	
    }
    
    /**
     * Probes the schema by counting rows in its CUSTOMER table: any SQLException, such as a
     * missing schema or table, or a lack of permission, is read as absent. The result set is
     * closed immediately because only success matters.
     */
    public static boolean odsSchemaExists(Connection connection, String odsSchema) throws TeamRepositoryException{
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.executeQuery("SELECT COUNT(*) FROM " + odsSchema + '.' + ODS_TABLE_NAME).close();
        } catch(SQLException e) {
            return false;
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }            
        return true;
    }
    
    /**
     * Same probe as odsSchemaExists using the REQUEST_HISTORY table of the given schema.
     */
    public static boolean calmSchemaExists(Connection connection, String calmSchema) throws TeamRepositoryException{
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.executeQuery("SELECT COUNT(*) FROM " + calmSchema + '.' + CALM_TABLE_NAME).close();
        } catch(SQLException e) {
            return false;
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) {}
            }
        }            
        return true;
    }
    
    /**
     * True only when SYSCONFIG_INFO row 10 exists and its CHAR_VALUE equals dcc ignoring case; a
     * missing row or a NULL value gives false.
     */
    public static boolean isDataCollectionComponentActive(Connection connection, String configSchema) throws TeamRepositoryException{
    	String sql = "SELECT CHAR_VALUE FROM " + configSchema + ".SYSCONFIG_INFO WHERE INFO_ID=10";
        Statement statement = null;
        ResultSet result = null;
        try {
       	 statement = connection.createStatement();
            result = statement.executeQuery(sql);
            if(!result.next())
            	return false;
            String val = result.getString(1); 
           	if(val == null || !val.equalsIgnoreCase("dcc"))
           		return false;
        } catch (Exception e) {
        	throw new TeamRepositoryException(sql, e);
        } finally{
       	 try{
	        	 if (result != null) result.close();
		         if (statement != null) statement.close();
        	 }catch(Exception e){}
        }
        return true;
    }
    
    /**
     * Closes each non-null result set in order. The first close that throws ends the loop and the
     * error is dropped, so later entries in the list are left open.
     */
    public static void closeResults(ResultSet... results){
    	try{
	    	for(ResultSet r : results){
	    		if(r != null){
	    			r.close();
	    		}
	    	}
    	}catch (Exception e) {}
    }
    
    /**
     * Same rule as closeResults: nulls are skipped, and the first failing close stops the loop
     * silently.
     */
    public static void closeStatements(PreparedStatement... statements){
    	try{
	    	for(PreparedStatement s : statements){
	    		if(s != null){
	    			s.close();
	    		}
	    	}
    	}catch (Exception e) {}
    }
    
    /**
     * Pre compiled regular expression used to check for absolute http URLs with the default :80 or :443 port 
     */
    private static final Pattern ABSOLUTE_HTTP_URL_WITH_DEFAULT_PORT_PATTERN = Pattern.compile("^(\\s*http)(((://[\\w\\.\\-]+):80)|((s://[\\w\\.\\-]+):443))((/.*)*\\s*)$",Pattern.CASE_INSENSITIVE);

    /**
     * Removes the default :80 port at location grp4 or the default :443 port at location grp6 if specified in an absolute URL 
     * Example: http://localhost:80/jazz becomes http://localhost/jazz
     * 
     * @param absoluteUrl the URL to process
     * @return the URL without the default port, or the original value if it has none
     */
    public static String removeDefaultPort(String absoluteUrl){
    	// Null and empty input is returned unchanged. The pattern is anchored at both ends and
    	// ignores case, so it must match the whole value, with optional surrounding whitespace.
    	if(absoluteUrl != null && absoluteUrl.length() > 0){
    		Matcher absoluteHttpUrlWithDefaultPortMatcher = ABSOLUTE_HTTP_URL_WITH_DEFAULT_PORT_PATTERN.matcher(absoluteUrl);
    		//we can use find since we pre pended ^ and append $ to the pattern 
    		if(absoluteHttpUrlWithDefaultPortMatcher.find()){
    			// Group 1 is the scheme text up to http, kept as written, for example HTTP in
    			// upper case.
    			StringBuffer newAbsoluteUrl = new StringBuffer(absoluteHttpUrlWithDefaultPortMatcher.group(1));
    			//check if is http or https
    			String host = absoluteHttpUrlWithDefaultPortMatcher.group(4);
    			if(host == null){
    				host = absoluteHttpUrlWithDefaultPortMatcher.group(6);
    			}
    			newAbsoluteUrl.append(host);
    			//append the path if it exists
    			String path = absoluteHttpUrlWithDefaultPortMatcher.group(7);
    			if (path != null){
    				newAbsoluteUrl.append(path);
    			}
    			return newAbsoluteUrl.toString();
    		}
    	}
    	//return the original
    	return absoluteUrl;
    }

    /**
     * Lowercase hex digits indexed by a 4-bit value, used to turn each digest byte into two
     * characters.
     */
    private static final char[] HEX_CHARS =
            new char[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    /**
     * Convert the specified URL to the corresponding md5.
     * @param url The URL to convert. It may contain any number of Unicode
     *            characters, of any text type.
     * @return The corresponding md5 encoded object as a hex ascii string, or
     *            <code>null</code> if the URL is <code>null</code> or unable to
     *            convert, e.g., because MD5 is not available.
     */
    public static String convertToMD5(String url) {
        // A null URL gives a null digest; the fixup and rename callers then bind null for the
        // digest column.
        if(url == null) {
            return null;
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            // Would really be surprised.  This is a required part of Java.
            return null;
        }
        byte[] digest = null;
        try {
            digest = md5.digest(url.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // JRE is required to support UTF-8, so this should not happen.
            // If it does, quietly give up.
            return null;
        }
        // An MD5 digest is always 16 bytes, which fixes the output at 32 hex characters.
        if (digest == null || digest.length != 16) {
            return null;
        }
        char result[] = new char[32];
        int j = 0;
        for(int i = 0; i < 16; i++) {
            // The mask is needed because bytes are signed: byte 0xA5 widens to a negative int, the
            // shift keeps the high bits, and the 0x0f mask leaves 10, so the two characters are a
            // and then 5.
            result[j++] = HEX_CHARS[(digest[i] >>> 4) & 0x0f];
            result[j++] = HEX_CHARS[(digest[i]) & 0x0f];
        }
        return new String(result);

    }
  
    /**
     * Parameters: 1 is the new URI, 2 its digest, 3 the row id. All identifiers are double-quoted,
     * so schema, table and column names must match the stored case exactly.
     */
    private static PreparedStatement prepareUpdateForFixup(Connection connection, String schema, String table, String idColumn,
    		String uriColumn, String digestURIColumn) throws SQLException{
    	PreparedStatement updateStatement = connection.prepareStatement(
      		String.format("UPDATE \"%s\".\"%s\"  SET \"%s\" = ?, \"%s\" = ? WHERE \"%s\" = ?", schema, table, uriColumn, digestURIColumn, idColumn)
      	);
    	return updateStatement;
    }
    
    /**
     * Parameters 1 and 2 are the two LIKE patterns on the URI column and parameter 3 is the source
     * id; columns come back as id and then URI, matching the getLong(1) and getString(2) reads.
     */
    private static PreparedStatement prepareSelectForFixup(Connection connection, String schema, String table, String idColumn,
    		String uriColumn, String sourceIdColumn) throws SQLException{
    	PreparedStatement selectStatement = connection.prepareStatement(
      		String.format("SELECT \"%s\", \"%s\" FROM \"%s\".\"%s\" WHERE (\"%s\" LIKE ? OR \"%s\" LIKE ?) AND \"%s\" = ?", idColumn, uriColumn, schema, table, uriColumn, uriColumn, sourceIdColumn)
        );
    	return selectStatement;
    }
    
    /**
     * Builds the same statement as prepareUpdateForFixup: new URI, digest, then row id as the key.
     */
    private static PreparedStatement prepareUpdateForRename(Connection connection, String schema, String table, String idColumn,
    		String uriColumn, String digestURIColumn) throws SQLException{
    	PreparedStatement updateStatement = connection.prepareStatement(
      		String.format("UPDATE \"%s\".\"%s\"  SET \"%s\" = ?, \"%s\" = ?  WHERE \"%s\" = ?", schema, table, uriColumn, digestURIColumn, idColumn)
      	);
    	return updateStatement;
    }
    
    /**
     * Single LIKE pattern as parameter 1 and source id as parameter 2; returns the id and URI
     * columns in that order.
     */
    private static PreparedStatement prepareSelectForRename(Connection connection, String schema, String table, String idColumn,
    		String uriColumn, String sourceIdColumn) throws SQLException{
    	PreparedStatement selectStatement = connection.prepareStatement(
      		String.format("SELECT \"%s\", \"%s\" FROM \"%s\".\"%s\" WHERE \"%s\" LIKE ? AND \"%s\" = ?", idColumn, uriColumn, schema, table, uriColumn, sourceIdColumn)
      	);
    	return selectStatement;
    }
    
    /**
     * Keys the update on the URI column itself, so parameter 3 is the old value and every row
     * holding it changes together.
     */
    private static PreparedStatement prepareUpdateForRename(Connection connection, String schema, String table,
    		String uriColumn, String digestURIColumn) throws SQLException{
    	PreparedStatement updateStatement = connection.prepareStatement(
          		String.format("UPDATE \"%s\".\"%s\"  SET \"%s\" = ?, \"%s\" = ?  WHERE \"%s\" = ?", schema, table, uriColumn, digestURIColumn, uriColumn)
          	);
    	return updateStatement;
    }
    
    /**
     * Takes only the LIKE pattern as parameter; DISTINCT means each old value appears once and is
     * read as column 1.
     */
    private static PreparedStatement prepareSelectForRename(Connection connection, String schema, String table,
    		String uriColumn) throws SQLException{
    	PreparedStatement selectStatement = connection.prepareStatement(
          		String.format("SELECT DISTINCT \"%s\" FROM \"%s\".\"%s\" WHERE \"%s\" LIKE ?", uriColumn, schema, table, uriColumn)
          	);
    	return selectStatement;
    }

}
