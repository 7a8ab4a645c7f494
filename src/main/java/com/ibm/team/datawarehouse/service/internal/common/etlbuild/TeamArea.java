/*
 * Loads changed team areas from the data mart view ModifiedTeamArea into the ODS TEAM table. A
 * team whose item id is not yet stored gets a new row, and a team already keyed by EXTERNAL_KEY2
 * has its row updated. execute prepares four ODS statements into instance fields, streams the
 * source rows and resolves each project area to a PROJECT_ID. It then hands the row to
 * processRecord, which calls either insertRecord or updateRecord. The helpers rely on execute
 * having prepared those fields first, and counters and millisecond timings kept in fields are
 * logged at the end of execute.
 */
package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.common.ProjectAreaDimension;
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
 * 
 * Fill ODS TEAM table.
 *
 */
public class TeamArea {
	/**
	 * Row counts and elapsed-millisecond totals build up during execute; no code resets them, so a
	 * reused instance keeps adding to earlier values.
	 */
	private long selected;
	private long updated;
	private long inserted;
	private long timeUpdating;
	private long timeInserting;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;
	/**
	 * Prepared by execute on the ODS connection and shared with the private helpers, which assume
	 * they are non-null; all four are closed in execute's finally block.
	 */
	private PreparedStatement insertStatement;
	private PreparedStatement updateStatement;
	private PreparedStatement processStatement;
	private PreparedStatement maxIdStatement;

	/**
	 * Returns false if either connection is null, if any row throws, or if closing fails. The
	 * statistics refresh and logging still run after a row failure. dbVendor must be non-null
	 * whenever both connections are present.
	 */
	public boolean execute(final Connection odsConnection, final Connection rdsConnection, 
			String odsSchema, String calmSchema, String dwSchema, String dataMartSchema, 
			String resourceGroupId, String modifiedSince, Log log, String dbVendor, IInternalDataWarehouseService datawarehouseService) {

		EtlLoggingUtil.logEtlBuildStarted(log, getClass().getSimpleName());
		long startTime = System.currentTimeMillis();

		boolean passed = true;
		if (odsConnection != null && rdsConnection != null) { 
			// Decided once per run, case-insensitively, and selects which getItemId overload reads
			// both item id columns in the loop.
			boolean isOracle = dbVendor.compareToIgnoreCase("ORACLE") == 0;
			Statement stmt = null;
			XdcResultSet rs = null;
			try {
				// Looks a team up by EXTERNAL_KEY2, which holds the source itemId, so
				// processRecord can tell an existing team from a new one.
				processStatement = odsConnection.prepareStatement(String.format("SELECT \"TEAM_ID\" FROM \"%s\".\"TEAM\" " +
						"WHERE \"EXTERNAL_KEY2\" = ?", odsSchema));
				maxIdStatement = odsConnection.prepareStatement(String.format("SELECT MAX(\"TEAM_ID\") FROM \"%s\".\"TEAM\"", odsSchema));
				insertStatement = odsConnection.prepareStatement(
						new StringBuilder()
						.append(String.format("INSERT INTO \"%s\".\"TEAM\" (", odsSchema))
						.append("\"TEAM_ID\", ")
						.append("\"NAME\", ")
						.append("\"EXTERNAL_KEY2\", ")
						.append("\"ISSOFTDELETED\", ")
						.append("\"REC_DATETIME\", ")
						.append("\"PROJECT_ID\", ")
						.append("\"SOURCE_ID\" ")
						.append(") VALUES (?, ?, ?, ?, ?, ?, ?)")
						.toString());
				updateStatement = odsConnection.prepareStatement(
						new StringBuilder()
						.append(String.format("UPDATE \"%s\".\"TEAM\" ", odsSchema))
						.append("SET \"NAME\" = ?, ")
						.append("\"EXTERNAL_KEY2\" = ?, ")
						.append("\"ISSOFTDELETED\" = ?, ")
						.append("\"REC_DATETIME\" = ?, ")
						.append("\"PROJECT_ID\" = ?, ")
						.append("\"SOURCE_ID\" = ? ")
						.append("WHERE \"TEAM_ID\" = ?")
						.toString());
				stmt = rdsConnection.createStatement();
				long startFetchTime = System.currentTimeMillis();
				// The select list order must match the col++ reads in the loop. modifiedSince is
				// placed into the SQL text as given rather than bound as a parameter.
				rs = new XdcResultSet(stmt.executeQuery(String.format("SELECT modified, itemId, " +
						"name, archived, contextId, projectAreaItemId, qualifiedName, DATASOURCE_ID FROM %s.ModifiedTeamArea where modifiedsince=%s",dataMartSchema,modifiedSince)));
				fetchTime += System.currentTimeMillis() - startFetchTime;

				// Only time spent in next() goes into fetchTime; lookups and writes are timed
				// inside the helpers.
				while (true) {
					startFetchTime = System.currentTimeMillis();
					boolean hasNext = rs.next();
					fetchTime += System.currentTimeMillis() - startFetchTime;
					if (!hasNext) {
						break;
					}
					selected++;
					int col = 1;
					Timestamp modified = rs.getTimestamp(col++);
					String itemId = isOracle ? rs.getItemId(col++, 40, ' ') : rs.getItemId(col++);
					String name = rs.getString(col++);
					boolean archived = rs.getBoolean(col++);
					String contextId = rs.getString(col++);
					String projectAreaItemId = isOracle ? rs.getItemId(col++, 40, ' ') : rs.getItemId(col++);
					// Resolved for each row before processRecord runs. This call sits between
					// column reads but does not move col, which is 7 afterwards, the position of
					// qualifiedName.
					long projectId = ProjectAreaDimension.getProjectId(odsConnection, projectAreaItemId, odsSchema);	
					String qualifiedName = rs.getString(col++);
					String dataSourceId = rs.getString(col++);

					processRecord(modified, itemId, name, archived, contextId, dataSourceId, projectAreaItemId, qualifiedName, projectId);
				}

			} catch (Exception e) {
				// Any exception from the loop or a helper stops the remaining rows and marks the
				// run failed. Rows already written are not undone by this code.
				log.error(e.getMessage(), e);
				passed = false;
			} finally {
				// Runs after success or failure and before the statements are closed. Its own
				// failure is only logged and does not change passed.
				try {
					// Update table statistics
					datawarehouseService.updateStatistics(odsConnection, odsSchema, "TEAM");
				} catch (TeamRepositoryException e1) {
					log.error(e1.getMessage(), e1);
				}
				try {
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
					closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);
				} catch (Exception e) {
					passed = false;
					// Returning from inside finally here skips the record and timing log lines.
					return false;
				}
				// Logged after closing, so the counts cover the rows handled up to any failure.
				EtlLoggingUtil.logEtlRecords(log, inserted, selected, updated);
				totalTime = System.currentTimeMillis() - startTime;
				EtlLoggingUtil.logEtlBuildTimes(log, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
				EtlLoggingUtil.logEtlBuildFinished(log, getClass().getSimpleName(), passed);				
			}
		} else {
			passed = false;
		}		
		return passed;
	}

	/**
	 * id keeps its -1 marker when the lookup finds no row, which sends the record to insertRecord.
	 * The lookup time measured here covers only the query, not the insert or update that follows.
	 */
	private void processRecord(Timestamp modified, String itemId, String name, boolean archived, 
			String contextId, String dataSourceId, String projectAreaItemId, String qualifiedName, long project_id) throws SQLException {
		ResultSet lookupRes = null;
		long beforeTime = System.currentTimeMillis();

		try {
			processStatement.setString(1, itemId);
			lookupRes = processStatement.executeQuery();
			long id = -1;
			if (lookupRes.next()) {
				id = lookupRes.getLong(1);
			} 
			timeLookingUp += System.currentTimeMillis() - beforeTime;
			if (id == -1) {
				insertRecord(modified, itemId, name, archived, contextId, dataSourceId, projectAreaItemId, qualifiedName, project_id);
			} else {
				updateRecord(id, modified, itemId, name, archived, contextId, dataSourceId, projectAreaItemId, qualifiedName, project_id);
			}
		} finally {
			if (lookupRes != null) lookupRes.close();
		}
	}

	/**
	 * The new TEAM_ID is one more than the current maximum: with IDs up to 7 the row gets 8. On an
	 * empty table MAX is SQL NULL, getLong returns 0 and the first id is 1.
	 */
	private void insertRecord(Timestamp modified, String itemId, String name, boolean archived, 
			String contextId, String dataSourceId, String projectAreaItemId, String qualifiedName, long project_id) throws SQLException {
		ResultSet lookupRes = null;
		long maxId = -1;
		long beforeTime = System.currentTimeMillis();
		try {
			lookupRes = maxIdStatement.executeQuery();
			if (lookupRes.next()) {
				maxId = lookupRes.getLong(1);
			}
		} finally {
			if (lookupRes != null) lookupRes.close();
			timeLookingUp += System.currentTimeMillis() - beforeTime;
		}
		int col = 1;
		insertStatement.setLong(col++, maxId + 1);
		// NAME is filled from qualifiedName, and the bind order follows the INSERT column list.
		insertStatement.setString(col++, qualifiedName);
		insertStatement.setString(col++, itemId);
		insertStatement.setBoolean(col++, archived);
		insertStatement.setTimestamp(col++, modified);
		insertStatement.setLong(col++, project_id);
		insertStatement.setString(col++, dataSourceId);
		long beforeInsert = System.currentTimeMillis();
		insertStatement.execute();
		inserted++;
		timeInserting += System.currentTimeMillis() - beforeInsert;
	}

	/**
	 * Rewrites every non-key column of the matched row with the source values. TEAM_ID is bound
	 * last, selects the row and is itself left unchanged.
	 */
	private void updateRecord(long id, Timestamp modified, String itemId, String name, boolean archived, 
			String contextId, String dataSourceId, String projectAreaItemId, String qualifiedName, long project_id) throws SQLException {
		int col = 1;
		updateStatement.setString(col++, qualifiedName);
		updateStatement.setString(col++, itemId);
		updateStatement.setBoolean(col++, archived);
		updateStatement.setTimestamp(col++, modified);
		updateStatement.setLong(col++, project_id);
		updateStatement.setString(col++, dataSourceId);
		updateStatement.setLong(col++, id);
		long beforeUpdate = System.currentTimeMillis();
		updateStatement.execute();
		updated++;
		timeUpdating += System.currentTimeMillis() - beforeUpdate;
	}

	/**
	 * Null entries are skipped in case execute failed before preparing every statement. The first
	 * close that throws stops the rest.
	 */
	private void closeStatements(PreparedStatement ... statements) throws SQLException {
		for (PreparedStatement statement : statements) {
			if (statement != null) statement.close();
		}
	}
}
