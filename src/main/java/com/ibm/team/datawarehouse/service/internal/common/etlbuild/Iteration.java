package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.common.IterationDimension;
import com.ibm.team.datawarehouse.service.common.ProjectAreaDimension;
import com.ibm.team.datawarehouse.service.common.TimelineDimension;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;

/**
 * This class is used to build the Iteration ODS warehouse table. 
 *
 */
public class Iteration {
	
	/**
	 * These counters are never reset, so reusing one instance for a second execute adds to the
	 * earlier totals.
	 */
	private long selected;
	private long updated;
	private long inserted;
	private long ignored;
	private long timeUpdating;
	private long timeInserting;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;
	/**
	 * The statements are fields so that processRecord, insertRecord and updateRecord can share
	 * them. They are prepared once per execute and closed in its finally block.
	 */
	private PreparedStatement insertStatement;
	private PreparedStatement updateStatement;
	private PreparedStatement processStatement;
	private PreparedStatement maxIdStatement;

	/**
	 * This is the method that will build the ODS table content.
	 * @param odsConn : The ODS connection.
	 * @param rdsConn : The datamart connection.
	 * @param odsSchema : The ODS schema.
	 * @param calmSchema : The CALM schema.
	 * @param dwSchema : The DW schema
	 * @param dataMartSchema : The Datamart schema.
	 * @param resourceGroupId : The resource group ID.
	 * @param timestamp : the timestamp to pull the resources from.
	 * @param log : The Apache commons logger.
	 * @param dbVendor : The database type.
	 * @param dwService : The DWService used to update stats.
	 * @return Boolean indicating whether the build succeeded.
	 */
	public boolean execute(Connection odsConn, Connection rdsConn, String odsSchema, String calmSchema, String dwSchema, String dataMartSchema, String resourceGroupId, String timestamp, Log log, String dbVendor, IInternalDataWarehouseService dwService) {
		EtlLoggingUtil.logEtlBuildStarted(log, getClass().getSimpleName());
		long start = System.currentTimeMillis();
		boolean success = true;
		// This early exit comes before the try, so it logs no finish, no record counts and no
		// statistics update.
		if (odsConn == null || rdsConn == null) {
			return false;
		}
		
		// dbVendor must not be null, because compareToIgnoreCase is called on it directly.
		boolean isOracle = dbVendor.compareToIgnoreCase("ORACLE") == 0;
		
		Statement stmt = null;
		XdcResultSet result = null;
		try {
			// EXTERNAL_KEY2 holds the source itemId, so this query is the only way an incoming row
			// is matched to an existing ODS row.
			processStatement = odsConn.prepareStatement(String.format("SELECT \"ITERATION_ID\" FROM \"%s\".\"ITERATION\" WHERE \"EXTERNAL_KEY2\" = ?", odsSchema));
			// New ITERATION_ID values are taken from this maximum plus one, not from a sequence.
			maxIdStatement = odsConn.prepareStatement(String.format("SELECT MAX(\"ITERATION_ID\") FROM \"%s\".\"ITERATION\"", odsSchema));
			// The 13 placeholders follow this column order. insertRecord sets them by index, so
			// reordering columns here means reordering the setters there.
			insertStatement = odsConn.prepareStatement(new StringBuilder()
				.append(String.format("INSERT INTO \"%s\".\"ITERATION\" (", odsSchema))
					.append("\"ITERATION_ID\", ")
					.append("\"NAME\", ")
					.append("\"EXTERNAL_KEY2\", ")
					.append("\"ISSOFTDELETED\", ")
					.append("\"REC_DATETIME\", ")
					.append("\"SOURCE_ID\", ")
					.append("\"START_DATE\", ")
					.append("\"END_DATE\", ")
					.append("\"URL\", ")
					.append("\"EXTERNAL_ID\", ")
					.append("\"PROJECT_ID\", ")
					.append("\"TIMELINE_ID\", ")
					.append("\"PARENT_ITERATION_ID\"")
				.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
			.toString());
			// ITERATION_ID is the last placeholder, number 13, after the 12 SET columns.
			updateStatement = odsConn.prepareStatement(new StringBuilder()
				.append(String.format("UPDATE \"%s\".\"ITERATION\" ", odsSchema))
				.append("SET \"NAME\" = ?, ")
				.append("\"EXTERNAL_KEY2\" = ?, ")
				.append("\"ISSOFTDELETED\" = ?, ")
				.append("\"REC_DATETIME\" = ?, ")
				.append("\"SOURCE_ID\" = ?, ")
				.append("\"START_DATE\" = ?, ")
				.append("\"END_DATE\" = ?, ")
				.append("\"URL\" = ?, ")
				.append("\"EXTERNAL_ID\" = ?, ")
				.append("\"PROJECT_ID\" = ?, ")
				.append("\"TIMELINE_ID\" = ?, ")
				.append("\"PARENT_ITERATION_ID\" = ? ")
				.append("WHERE \"ITERATION_ID\" = ?").toString());

			stmt = rdsConn.createStatement();
			long fetch = System.currentTimeMillis();
			// timestamp is pasted into the SQL text unquoted, so it must already be a literal that
			// is valid in this position.
			java.sql.ResultSet rawResultSet = stmt.executeQuery(String.format("SELECT itemId, modified, startDate, hasDeliverable, name, id, archived, endDate, projectAreaItemId, developmentLineItemId, parentIterationItemId, contextId, href, DATASOURCE_ID FROM %s.Iteration where modifiedsince=%s", dataMartSchema, timestamp));
			result = new XdcResultSet(rawResultSet);
			fetchTime += System.currentTimeMillis() - fetch;
			while (true) {
				fetch = System.currentTimeMillis();
				// fetchTime counts both the initial query and every next() call, because drivers
				// may fetch rows lazily.
				boolean hasNext = result.next();
				fetchTime += System.currentTimeMillis() - fetch;
				if (hasNext == false) {
					break;
				}
				selected++; // increment the total rows selected.
				String itemId = isOracle ? result.getItemId(1, 40, ' ') : result.getItemId(1);
				Timestamp modified = result.getTimestamp(2);
				Timestamp startDate = result.getTimestamp(3);
				boolean hasDeliverable = result.getBoolean(4);
				// The raw result set, not the wrapper, decides whether the name is missing. A null
				// or empty name is replaced by the iteration id.
				String rawName = rawResultSet.getString(5); 
				String name = result.getString(5);
				String id = result.getString(6);
				if (rawName == null || rawName.length() == 0) {
					name = id; // use the ID if the name is null
				}
				boolean archived = result.getBoolean(7);
				Timestamp endDate = result.getTimestamp(8);
				String projectAreaItemId = isOracle ? result.getItemId(9, 40, ' ') : result.getItemId(9);
				String developmentLineItemId = isOracle ? result.getItemId(10, 40, ' ') : result.getItemId(10);
				String parentIterationItemId = isOracle ? result.getItemId(11, 40, ' ') : result.getItemId(11);
				String contextId = result.getString(12);
				String href = result.getString(13);
				String dataSourceId = result.getString(14);
				// -1 means "not found". Only a missing project makes a row get skipped. A timeline
				// or parent of -1 is written to ODS as is.
				long projectId = -1;
				long timelineId = -1;
				long parentIterationId = -1;

				long lookupStart = System.currentTimeMillis();
				projectId = ProjectAreaDimension.getProjectId(odsConn, projectAreaItemId, odsSchema);
				timeLookingUp += System.currentTimeMillis() - lookupStart;
				lookupStart = System.currentTimeMillis();
				timelineId = TimelineDimension.getTimelineId(odsConn, developmentLineItemId, odsSchema);
				timeLookingUp += System.currentTimeMillis() - lookupStart;
				lookupStart = System.currentTimeMillis();
				parentIterationId = IterationDimension.getIterationId(odsConn, parentIterationItemId, odsSchema);
				timeLookingUp += System.currentTimeMillis() - lookupStart;
				
				if (projectId != -1) {
					this.processRecord(projectId, timelineId, parentIterationId, itemId, modified, startDate, hasDeliverable, name, id, archived, endDate, projectAreaItemId, developmentLineItemId,
							parentIterationItemId, contextId, href, dataSourceId);
				}
				else {
					// Skipped rows are counted only for the ignored-records log line.
					ignored++;
				}			
			}		
			
		} catch (Exception e) {
			// One failing row stops the whole build. Rows already written stay written, because
			// nothing here rolls back. The finally block still runs.
			log.error(e.getMessage(), e);
			success = false;
			return false;
		}
		finally { //cleanup statements and result sets.
			// Statistics are refreshed on both success and failure. An error here is only logged
			// and does not change the result.
			try {
				dwService.updateStatistics(odsConn, odsSchema, "ITERATION");
			} catch (TeamRepositoryException te) {
				log.error(te.getMessage(), te);
			}
			try {
				if (result != null) {
					result.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				this.closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);		
			} catch (Exception e) {
				success = false;
				return false;
			}
			// This runs on both paths, so the counts show partial progress when the build fails.
			EtlLoggingUtil.logEtlRecords(log, inserted, selected, updated);
			EtlLoggingUtil.logEtlRecordsIgnored(log, ignored);
			totalTime = System.currentTimeMillis() - start;
			EtlLoggingUtil.logEtlBuildTimes(log, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
			EtlLoggingUtil.logEtlBuildFinished(log, getClass().getSimpleName(), success);
		}
		return true;
	}
	
	/**
	 * This method will check to see if a record in ODS exists with the same External-id. If it exists, an update to that
	 * row will be made. If it does not exist, a new row will be created.
	 * @param projectId : ODS defined project id
	 * @param timelineId : ODS defined timeline id
	 * @param parentIterationId : ODS defined id of the parent iteration
	 * @param itemId : the item id of the iteration, used as the external key.
	 * @throws SQLException : Indicates a problem interacting with ODS.
	 */
	private void processRecord(long projectId, long timelineId, long parentIterationId, String itemId, Timestamp modified, Timestamp startDate, boolean hasDeliverable, String name, String id, boolean archived, 
			Timestamp endDate, String projectAreaItemId, String developmentLineItemId, String parentIterationItemId,
			String contextId, String href, String dataSourceId) throws SQLException {	
		
		// -1 marks "no existing row". If several rows share the external key, only the first one
		// returned is updated.
		ResultSet result = null;
		long iterationId = -1;
		long start = System.currentTimeMillis();
		try {
			processStatement.setString(1, itemId);
			result = processStatement.executeQuery();
			if (result.next()) {
				iterationId = result.getLong(1);
			}
			// Only the key lookup is timed here. Insert and update time their own statements.
			timeLookingUp += System.currentTimeMillis() - start;
			if (iterationId == -1) {
				insertRecord(projectId, timelineId, parentIterationId, itemId, modified, startDate, hasDeliverable, name, id, archived, 
						endDate, projectAreaItemId, developmentLineItemId,
						parentIterationItemId, contextId, href, dataSourceId);
			}
			else {
				updateRecord(projectId, timelineId, parentIterationId, iterationId, itemId, modified, startDate, hasDeliverable, name, id, archived, 
						endDate, projectAreaItemId, developmentLineItemId,
						parentIterationItemId, contextId, href, dataSourceId);
			}
		}
		finally {
			if (result != null) {
				result.close();
			}
		}
	}
	
	/**
	 * This method will insert a new record into ODS, using the current maximum iteration id plus one as the new id.
	 * @param projectId : ODS defined project id
	 * @param timelineId : ODS defined timeline id
	 * @param parentIterationId : ODS defined id of the parent iteration
	 * @param itemId : the item id of the iteration, used as the external key.
	 * @throws SQLException : Indicates a problem interacting with ODS.
	 */
	private void insertRecord(long projectId, long timelineId, long parentIterationId, String itemId, Timestamp modified, Timestamp startDate, boolean hasDeliverable, String name, String id, boolean archived, 
			Timestamp endDate, String projectAreaItemId, String developmentLineItemId,
			String parentIterationItemId, String contextId, String href, String dataSourceId) throws SQLException {
		ResultSet result = null;
		long maxId = -1;
		long start = System.currentTimeMillis();
		try {
			// MAX over an empty table gives SQL NULL, which getLong reads as 0, so the first id is
			// 1. For example, a current maximum of 41 gives a new id of 42.
			result = maxIdStatement.executeQuery();
			if (result.next()) {
				maxId = result.getLong(1);
			}
		} 
		finally {
			if (result != null) {	
				result.close();
			}
			timeLookingUp += System.currentTimeMillis() - start;
		}
		
		// Setter indexes must match the column list of insertStatement.
		insertStatement.setLong(1, maxId + 1);
		insertStatement.setString(2, name);
		insertStatement.setString(3, itemId);
		insertStatement.setBoolean(4, archived);
		insertStatement.setTimestamp(5, modified);
		insertStatement.setString(6, dataSourceId);
		insertStatement.setTimestamp(7, startDate);
		insertStatement.setTimestamp(8, endDate);
		insertStatement.setString(9, href);
		insertStatement.setString(10, id);
		insertStatement.setLong(11, projectId);
		insertStatement.setLong(12, timelineId);
		insertStatement.setLong(13, parentIterationId);
		
		long insertStart = System.currentTimeMillis();
		insertStatement.execute();
		// The counter is incremented only after execute returns, so a failed insert is not
		// counted.
		inserted++;
		timeInserting += System.currentTimeMillis() - insertStart;
	}

	/**
	 * Overwrites every mapped column of the row identified by iterationId. The key is bound last,
	 * at index 13, to match the WHERE clause.
	 */
	private void updateRecord(long projectId, long timelineId, long parentIterationId, long iterationId, String itemId, Timestamp modified, Timestamp startDate, boolean hasDeliverable, String name, String id, boolean archived, 
			Timestamp endDate, String projectAreaItemId, String developmentLineItemId,
			String parentIterationItemId, String contextId, String href, String dataSourceId) throws SQLException {
		
		updateStatement.setString(1, name);
		updateStatement.setString(2, itemId);
		updateStatement.setBoolean(3, archived);
		updateStatement.setTimestamp(4, modified);
		updateStatement.setString(5, dataSourceId);
		updateStatement.setTimestamp(6, startDate);
		updateStatement.setTimestamp(7, endDate);
		updateStatement.setString(8, href);
		updateStatement.setString(9, id);
		updateStatement.setLong(10, projectId);
		updateStatement.setLong(11, timelineId);
		updateStatement.setLong(12, parentIterationId);
		updateStatement.setLong(13, iterationId);
		
		long start = System.currentTimeMillis();
		updateStatement.execute();
		updated++;
		timeUpdating += System.currentTimeMillis() - start;
	}
	
	/**
	 * Convenience method for closing the provided statements.
	 * @param statements : the statements to close
	 * @throws SQLException
	 */
	private void closeStatements(PreparedStatement...statements) throws SQLException {
		for (PreparedStatement s : statements) {
			// Null entries are skipped, so this also works when preparation stopped partway.
			if (s != null) {
				s.close();
			}
		}
	}
}
