/*
 * Sets PARENT_TEAM_ID on existing ODS TEAM rows from the parentTeamAreaItemId in the data mart
 * view ModifiedTeamArea. For each source row, execute resolves the parent to a TEAM_ID and skips
 * the row when that gives -1. processRecord then finds the child's TEAM_ID by EXTERNAL_KEY2, and
 * updateRecord writes the parent id. Rows are only updated, never inserted, so both child and
 * parent must already be in TEAM, for instance from the insert in TeamArea.
 */
package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.common.TeamAreaDimension;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;

/**
 * 
 * Update ODS TEAM table with PARENT_TEAM_ID information.
 *
 */
public class TeamAreaParent {
	/**
	 * inserted and timeInserting stay zero in this class, while the other counters and millisecond
	 * totals grow over execute.
	 */
	private long selected;
	private long updated;
	private long inserted;
	/**
	 * Counts only rows without a resolvable parent. A child missing from TEAM is skipped in
	 * processRecord without being counted.
	 */
	private long ignored;
	private long timeUpdating;
	private long timeInserting;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;
	private PreparedStatement updateStatement;
	private PreparedStatement processStatement;

	public boolean execute(final Connection odsConnection, final Connection rdsConnection, 
			String odsSchema, String calmSchema, String dwSchema, String dataMartSchema, 
			String resourceGroupId, String modifiedSince, Log log, String dbVendor, IInternalDataWarehouseService datawarehouseService) {
		EtlLoggingUtil.logEtlBuildStarted(log, getClass().getSimpleName());
		long startTime = System.currentTimeMillis();

		boolean passed = true;
		if (odsConnection != null && rdsConnection != null) { 
			boolean isOracle = dbVendor.compareToIgnoreCase("ORACLE") == 0;
			Statement stmt = null;
			XdcResultSet rs = null;
			try {
				processStatement = odsConnection.prepareStatement(String.format("SELECT \"TEAM_ID\" FROM \"%s\".\"TEAM\" " +
						"WHERE \"EXTERNAL_KEY2\" = ?", odsSchema));
				updateStatement = odsConnection.prepareStatement(
						new StringBuilder()
						.append(String.format("UPDATE \"%s\".\"TEAM\" ", odsSchema))
						.append("SET \"PARENT_TEAM_ID\" = ? ")
						.append("WHERE \"TEAM_ID\" = ?")
						.toString());
				stmt = rdsConnection.createStatement();
				long startFetchTime = System.currentTimeMillis();
				// Reads only the child and parent item ids, and the col++ reads in the loop depend
				// on this order.
				rs = new XdcResultSet(stmt.executeQuery(String.format("SELECT itemId, parentTeamAreaItemId FROM %s.ModifiedTeamArea where modifiedsince=%s",dataMartSchema,modifiedSince)));
				fetchTime += System.currentTimeMillis() - startFetchTime;

				while (true) {
					startFetchTime = System.currentTimeMillis();
					boolean hasNext = rs.next();
					fetchTime += System.currentTimeMillis() - startFetchTime;
					if (!hasNext) {
						break;
					}
					selected++;
					int col = 1;
					String itemId = isOracle ? rs.getItemId(col++, 40, ' ') : rs.getItemId(col++);
					String parentTeamAreaItemId = isOracle ? rs.getItemId(col++, 40, ' ') : rs.getItemId(col++);

					// This lookup is not timed; only the child lookup in processRecord adds to
					// timeLookingUp.
					long parent_team_id = TeamAreaDimension.getTeamId(odsConnection, parentTeamAreaItemId, odsSchema);
					if (parent_team_id == -1) {
						// Ignore if the team area does not have a parent
						ignored++;
						continue;
					}
					processRecord(itemId, parent_team_id);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				passed = false;
			} finally {
				// Statistics on TEAM are refreshed whether or not the loop failed, and a failure
				// there is only logged.
				try {
					// Update table statistics
					datawarehouseService.updateStatistics(odsConnection, odsSchema, "TEAM");
				} catch (TeamRepositoryException e1) {
					log.error(e1.getMessage(), e1);
				}
				try {
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
					closeStatements(updateStatement, processStatement);
				} catch (Exception e) {
					passed = false;
					return false;
				}
				EtlLoggingUtil.logEtlRecords(log, inserted, selected, updated);
				EtlLoggingUtil.logEtlRecordsIgnored(log, ignored);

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
	 * teamId starts at -1 and only a found row changes it, so teamId > -1 means the child exists.
	 * Otherwise the row is dropped without incrementing any counter.
	 */
	private void processRecord(String itemId, long parent_team_id) throws SQLException {
		ResultSet lookupRes = null;
		long teamId = -1;
		long beforeTime = System.currentTimeMillis();
		try {
			processStatement.setString(1, itemId);
			lookupRes = processStatement.executeQuery();
			if (lookupRes.next()) {
				teamId = lookupRes.getLong(1);
			}
			timeLookingUp += System.currentTimeMillis() - beforeTime;
			if (teamId > -1) {
				updateRecord(teamId, parent_team_id);
			}
		} finally {
			if (lookupRes != null) lookupRes.close();
		}
	}

	/**
	 * Only PARENT_TEAM_ID changes, and other TEAM columns written by TeamArea are left as they
	 * are. The parent id is bound first and the child's TEAM_ID second, matching the SET and WHERE
	 * order.
	 */
	private void updateRecord(long teamId, long parent_team_id) throws SQLException {
		int col = 1;
		updateStatement.setLong(col++, parent_team_id);
		updateStatement.setLong(col++, teamId);
		long beforeUpdate = System.currentTimeMillis();
		updateStatement.execute();
		updated++;
		timeUpdating += System.currentTimeMillis() - beforeUpdate;
	}

	/**
	 * Null entries are skipped in case preparation stopped early, and the first close that throws
	 * stops the rest.
	 */
	private void closeStatements(PreparedStatement ... statements) throws SQLException {
		for (PreparedStatement statement : statements) {
			if (statement != null) statement.close();
		}
	}
}
