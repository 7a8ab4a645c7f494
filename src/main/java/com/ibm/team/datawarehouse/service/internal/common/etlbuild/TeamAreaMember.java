/*
 * Fills the ODS TEAM_MEMBER_LOOKUP table with team-to-member pairs from the data mart view
 * TeamAreaMember. execute streams the source rows and drops any row whose member id is empty or
 * whose team or contributor has no ODS id yet. It passes the resolved TEAM_ID and RESOURCE_ID of
 * each remaining row to insertRecord. insertRecord writes a pair only when a count query finds
 * none, so this code adds no duplicate pairs. Both prepared statements are instance fields created
 * in execute and closed in its finally block.
 */
package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.common.ContributorDimension;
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
 * Fill ODS TEAM_MEMBER_LOOKUP table.
 *
 */
public class TeamAreaMember {
	/**
	 * Counters and millisecond totals build up over execute. updated and timeUpdating are never
	 * changed in this class and are logged as zero.
	 */
	private long selected;
	private long updated;
	private long inserted;
	/**
	 * Counts rows skipped for an empty member id or an unresolved team or resource. Pairs that
	 * already exist are counted in neither ignored nor inserted.
	 */
	private long ignored;
	private long timeInserting;
	private long timeUpdating;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;
	private PreparedStatement existsStatement;
	private PreparedStatement insertStatement;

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
				existsStatement = odsConnection.prepareStatement(
						new StringBuilder()
						.append(String.format("SELECT COUNT (*) FROM \"%s\".\"TEAM_MEMBER_LOOKUP\" ", odsSchema))
						.append("WHERE \"TEAM_ID\" = ? AND ")
						.append("\"RESOURCE_ID\" = ?")
						.toString());
				insertStatement = odsConnection.prepareStatement(
						new StringBuilder()
						.append(String.format("INSERT INTO \"%s\".\"TEAM_MEMBER_LOOKUP\" (", odsSchema))
						.append("\"TEAM_ID\", ")
						.append("\"RESOURCE_ID\"")
						.append(") VALUES (?, ?)")
						.toString());
				stmt = rdsConnection.createStatement();
				long startFetchTime = System.currentTimeMillis();
				// Column 1 is the team area item id and column 2 the member unique id, matching
				// the reads below.
				ResultSet res = stmt.executeQuery(String.format("SELECT teamAreaItemId, " +
						"teamMemberUniqueId FROM %s.TeamAreaMember where modifiedsince=%s",dataMartSchema,modifiedSince));
				rs = new XdcResultSet(res);
				fetchTime += System.currentTimeMillis() - startFetchTime;
				
				while (true) {
					startFetchTime = System.currentTimeMillis();
					boolean hasNext = rs.next();
					fetchTime += System.currentTimeMillis() - startFetchTime;
					if (!hasNext) {
						break;
					}
					selected++;
					// Column 2 is read first from the underlying ResultSet to test for null or
					// empty before any lookup. col is then reset to 1 so both columns are read
					// through the XdcResultSet.
					int col = 2;
					String teamMemberUniqueId = res.getString(col);
					if (teamMemberUniqueId == null || teamMemberUniqueId.length() == 0) {
						// Skip if team area member does not have a user eid
						ignored++;
						continue;
					}
					
					col = 1;
					String teamAreaItemId = isOracle ? rs.getItemId(col++, 40, ' ') : rs.getItemId(col++);
					teamMemberUniqueId = rs.getString(col++);
					
					long beforeTime = System.currentTimeMillis();
					// A -1 from either lookup means the ODS row is not present. Both lookup times
					// are added to timeLookingUp whether or not the row is kept.
					long teamId = TeamAreaDimension.getTeamId(odsConnection, teamAreaItemId, odsSchema);
					timeLookingUp += System.currentTimeMillis() - beforeTime;

					beforeTime = System.currentTimeMillis();
					long resourceId = ContributorDimension.getResourceIdEID(odsConnection, odsSchema, teamMemberUniqueId);
					timeLookingUp += System.currentTimeMillis() - beforeTime;
					if (teamId == -1 || resourceId == -1) {
						// Skip if team is not yet loaded in lookup
						// or if resource is not yet loaded in lookup
						ignored++;						
						continue;
					}
					insertRecord(teamId, resourceId);	
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				passed = false;
			} finally {
				// The statistics refresh runs after success or failure, and an error from it is
				// only logged.
				try {
					// Update table statistics
					datawarehouseService.updateStatistics(odsConnection, odsSchema, "TEAM_MEMBER_LOOKUP");
				} catch (TeamRepositoryException e1) {
					log.error(e1.getMessage(), e1);
				}
				try {
					if (rs != null) rs.close();
					if (stmt != null) stmt.close();
					closeStatements(existsStatement, insertStatement);
				} catch (Exception e) {
					passed = false;
					return false;
				}
				// Reached only when every close succeeds; a close failure has already returned
				// false.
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
	 * A COUNT of zero is the only case that inserts. For example, a pair already stored once gives
	 * count 1 and nothing is written. Both statements take the team id first and the resource id
	 * second.
	 */
	private void insertRecord(long teamId, long resourceId) throws SQLException {
		ResultSet lookupRes = null;
		long count = 0;
		long beforeTime = System.currentTimeMillis();
		try {
			existsStatement.setLong(1, teamId);
			existsStatement.setLong(2, resourceId);
			lookupRes = existsStatement.executeQuery();
			if (lookupRes.next()) {
				count = lookupRes.getLong(1);
			} 
		} finally {
			if (lookupRes != null) lookupRes.close();
			timeLookingUp += System.currentTimeMillis() - beforeTime;
		}
		if (count == 0) {
			insertStatement.setLong(1, teamId);
			insertStatement.setLong(2, resourceId);
			long beforeInsert = System.currentTimeMillis();
			insertStatement.execute();
			inserted++;
			timeInserting += System.currentTimeMillis() - beforeInsert;
		}
	}

	/**
	 * Null entries are skipped. A close that throws leaves the later statements unclosed and
	 * propagates to execute's catch.
	 */
	private void closeStatements(PreparedStatement ... statements) throws SQLException {
		for (PreparedStatement statement : statements) {
			if (statement != null) statement.close();
		}
	}
}
