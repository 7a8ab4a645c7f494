/*
 * Copies contributor rows from a datamart query on one connection into the RESOURCE table of the
 * ODS schema on a second connection. execute prepares four statements and reads every row modified
 * since the given value. For each row, processRecord looks up RESOURCE_ID by EXTERNAL_KEY2 and
 * then calls insertRecord, which assigns MAX+1 as the new id, or updateRecord, which rewrites the
 * fields of the matched row. The prepared statements are fields shared by these helpers, so the
 * helpers only work inside execute after preparation. Counters and timers are also fields; they
 * are added to and never reset, so a reused instance reports running totals.
 */
package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;

public class Contributor {
	/**
	 * Row counts for this instance: rows read from the datamart, rows updated, and rows inserted.
	 */
	private long selected;
	private long updated;
	private long inserted;
	/**
	 * Millisecond totals gathered around each kind of database call and logged once at the end of
	 * execute.
	 */
	private long timeUpdating;
	private long timeInserting;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;
	
	/* PreparedStatements */
	private PreparedStatement insertStatement;
	private PreparedStatement updateStatement;
	/**
	 * Finds an existing RESOURCE_ID by EXTERNAL_KEY2, which holds the item id of each written row.
	 */
	private PreparedStatement processStatement;
	private PreparedStatement maxIdStatement;
	
	public Contributor() {
	}
	
	/**
	 * Returns true only when every source row was processed and cleanup succeeded. It returns
	 * false on any exception, on a failed close, or when either connection is null; in the null
	 * case no statement is prepared and no finish log is written.
	 */
	public boolean execute(Connection 	dwConnection, 
					   Connection 	dcConnection,
					   String		odsSchema,
					   String		calmSchema,
					   String		dwSchema,
					   String		datamartSchema,
					   String		resourceGroupId,
					   String		modifiedSince,
					   Log			log,
					   String       dbVendor,
					   IInternalDataWarehouseService dwService){
		
		EtlLoggingUtil.logEtlBuildStarted(log, this.getClass().getSimpleName());
        long startTime = System.currentTimeMillis();
		boolean result = true;
		if (dwConnection != null && dcConnection != null) {
			Statement stmt = null;
			XdcResultSet rs = null;
			try {
				// Prepare statements
				processStatement = dwConnection.prepareStatement(
						String.format("SELECT \"RESOURCE_ID\" FROM \"%s\".\"RESOURCE\" WHERE \"EXTERNAL_KEY2\" = ?", //$NON-NLS-1$
							odsSchema));			
				maxIdStatement = dwConnection.prepareStatement(
						String.format("SELECT MAX(\"RESOURCE_ID\") FROM \"%s\".\"RESOURCE\"", //$NON-NLS-1$
							odsSchema));
				
				insertStatement = dwConnection.prepareStatement(
							String.format("INSERT INTO \"%s\".\"RESOURCE\" (", //$NON-NLS-1$
								odsSchema) +
								"\"RESOURCE_ID\", " + //$NON-NLS-1$ 
								"\"URL\", " + //$NON-NLS-1$ 
								"\"NAME\", " + //$NON-NLS-1$ 
								"\"EXTERNAL_KEY2\", " + //$NON-NLS-1$ 
								"\"ISSOFTDELETED\", " + //$NON-NLS-1$ 
								"\"REC_DATETIME\", " + //$NON-NLS-1$ 
								"\"FULL_NAME\", " + //$NON-NLS-1$ 
								"\"EXTERNAL_ID\", " + //$NON-NLS-1$ 
								"\"REFERENCE_ID\", " + //$NON-NLS-1$ 
								"\"SOURCE_ID\" " + //$NON-NLS-1$ 
							") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" //$NON-NLS-1$
						);
				
				updateStatement = dwConnection.prepareStatement(
					String.format("UPDATE \"%s\".\"RESOURCE\" ", //$NON-NLS-1$
								odsSchema) +
							"SET \"URL\" = ?, " + //$NON-NLS-1$
								"\"NAME\" = ?, " + //$NON-NLS-1$ 
								"\"EXTERNAL_KEY2\" = ?, " + //$NON-NLS-1$ 
								"\"ISSOFTDELETED\" = ?, " + //$NON-NLS-1$ 
								"\"REC_DATETIME\" = ?, " + //$NON-NLS-1$ 
								"\"FULL_NAME\" = ?, " + //$NON-NLS-1$
								"\"EXTERNAL_ID\" = ?, " + //$NON-NLS-1$
								"\"REFERENCE_ID\" = ?, " + //$NON-NLS-1$ 
								"\"SOURCE_ID\" = ? " + //$NON-NLS-1$ 
							"WHERE \"RESOURCE_ID\" = ?" //$NON-NLS-1$
					);
				
				// Retrieve data from reporting and start processing it
				stmt = dcConnection.createStatement();
                boolean isOracle = false; 
                // The comparison ignores case, so "oracle" also selects the Oracle branch.
                if (dbVendor.compareToIgnoreCase("ORACLE")==0) {
                	isOracle = true;
                }
                
                long startFetch = System.currentTimeMillis();
                // datamartSchema and modifiedSince are pasted into the query text as given, so
                // modifiedSince must already be a valid SQL literal for the datamart.
                rs = new XdcResultSet (stmt.executeQuery(String.format("SELECT " +
										"href, " +
										"userId, " +
										"uniqueId, " +
										"emailAddress, " +
										"contextId, " +
										"modified, " +
										"itemId, " +
										"name, " +
										"archived, " +
										"DATASOURCE_ID " +
										"FROM %s.Contributor where modifiedsince=%s",
										datamartSchema,
										modifiedSince)));
									
          		// fetchTime covers running the query here plus each rs.next call in the loop.
          		fetchTime += (System.currentTimeMillis() - startFetch);
				
				// The loop ends only through the return when rows run out, or through an
				// exception.
				while (true){
          			startFetch = System.currentTimeMillis();
          			boolean hasNext = rs.next();
          			fetchTime += (System.currentTimeMillis() - startFetch);
          			if (hasNext) {
          				selected ++;
						
						String href = rs.getString(1);
						String userId = rs.getString(2);
						String uniqueId = rs.getString(3);
						String emailAddress = rs.getString(4);
						String contextId = rs.getString(5);
						Timestamp modified = rs.getTimestamp(6);
						String itemId = null;
						if (isOracle) {
                            itemId = rs.getItemId(7,40,' ');
						} else {
                            itemId = rs.getItemId(7);
						} 
						String name = rs.getString(8);
						boolean archived = rs.getBoolean(9);
						String dataSourceId = rs.getString(10);

						// contextId is passed along but neither insertRecord nor updateRecord
						// writes it.
						processRecord(href, userId, uniqueId, emailAddress, contextId, modified, itemId, name,
								archived, dataSourceId);
					} else {
						// The finally block still runs after this return and can replace the true
						// with false if closing fails.
						return true;
					}
				}
              
			} catch (Exception e){
				log.error(e.getMessage(), e);
				result = false;
        		return false;
			} finally {
				try {
				// Statistics on RESOURCE are refreshed on every exit path, including failures. An
				// error here is only logged and does not change the result.
				dwService.updateStatistics(dwConnection, odsSchema, "RESOURCE");
				} catch (TeamRepositoryException e) {
					log.error(e.getMessage(), e);
				}
				try {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
					closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);
				} catch (Exception e){
					result = false;
					return false;
				}	
				EtlLoggingUtil.logEtlRecords(log, inserted, selected, updated);
				totalTime = System.currentTimeMillis() - startTime;
				EtlLoggingUtil.logEtlBuildTimes(log, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
				EtlLoggingUtil.logEtlBuildFinished(log, this.getClass().getSimpleName(), result);
			}
		}
		// Reached only when one of the connections is null.
		result = false;
		return result;
	}

	private void processRecord(String href, String userId, String uniqueId, String emailAddress, String contextId, Timestamp modified, String itemId, String name, boolean archived, String sourceId) throws SQLException {
		ResultSet rs = null;
		long timeOnLookup = System.currentTimeMillis();
		try{
			processStatement.setString(1, itemId);
			rs = processStatement.executeQuery();
			long id = -1;
			// With several matching rows only the first id is used; -1 marks that no row was
			// found.
			if (rs.next()){
				id = rs.getLong(1);
			}
			// Lookup time is added only when the query succeeds; an exception skips this line.
			timeLookingUp += (System.currentTimeMillis() - timeOnLookup);
			if (id == -1){
				insertRecord(href, userId, uniqueId, emailAddress, contextId, modified, itemId, name, archived,
						sourceId);
			} else {
				updateRecord(id, href, userId, uniqueId, emailAddress, contextId, modified, itemId, name, archived,
						sourceId);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}	
	
	private void insertRecord(String href, String userId, String uniqueId, String emailAddress, String contextId, Timestamp modified, String itemId, String name, boolean archived, String sourceId) throws SQLException {
		ResultSet rs = null;
		long maxId = -1;
		long timeOnLookup = System.currentTimeMillis();
		try {
			// MAX on an empty table yields one row holding NULL, which getLong reads as 0, so the
			// first inserted id is 1. If the current maximum is 41, the new id is 42.
			rs = maxIdStatement.executeQuery();
			if (rs.next()){
				maxId = rs.getLong(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			timeLookingUp += (System.currentTimeMillis() - timeOnLookup);
		}
	
		// Insert new record
		insertStatement.setLong(1, maxId + 1);
		insertStatement.setString(2, href);
		insertStatement.setString(3, userId);
		insertStatement.setString(4, itemId);
		insertStatement.setBoolean(5, archived);
		insertStatement.setTimestamp(6, modified);
		insertStatement.setString(7, name);
		insertStatement.setString(8, uniqueId);
		insertStatement.setString(9, emailAddress);
		insertStatement.setString(10, sourceId);
		
		long insertStart = System.currentTimeMillis();
		insertStatement.execute();
		inserted ++;
		timeInserting += (System.currentTimeMillis() - insertStart);
	}

	private void updateRecord(long id, String href, String userId, String uniqueId, String emailAddress, String contextId, Timestamp modified, String itemId, String name, boolean archived, String sourceId) throws SQLException {
			// Same field-to-column mapping as insertRecord, with the looked-up id bound last for
			// the WHERE clause.
			updateStatement.setString(1, href);
			updateStatement.setString(2, userId);
			updateStatement.setString(3, itemId);
			updateStatement.setBoolean(4, archived);
			updateStatement.setTimestamp(5, modified);
			updateStatement.setString(6, name);
			updateStatement.setString(7, uniqueId);
			updateStatement.setString(8, emailAddress);
			updateStatement.setString(9, sourceId);
			updateStatement.setLong(10, id);
						
			long updateStart = System.currentTimeMillis();
			updateStatement.execute();
			updated ++;
			timeUpdating += (System.currentTimeMillis() - updateStart);
	}	
	
	/**
	 * Null entries are skipped, so statements never prepared after an early failure are ignored.
	 * The first close that throws stops the remaining closes.
	 */
	private void closeStatements(PreparedStatement... statements) throws SQLException {
		for (PreparedStatement statement : statements) {
			if (statement != null) {
				statement.close();
			}
		}
	}
}
