/*
 * Adds project membership links to the ODS PROJECT_MEMBER_LOOKUP table from the data mart's
 * project area member rows. For each row, execute resolves the project area item id to a
 * PROJECT_ID and the member unique id to a resource id, and insertRecord writes the pair only when
 * the table does not already hold it, so running again over the same rows adds no second copy.
 * Rows with an empty member id or an id that cannot be resolved are counted as ignored. Links are
 * only added, never changed or removed, so updated and timeUpdating stay zero. The two statements
 * are prepared in execute and shared with insertRecord through fields.
 */
package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.common.ContributorDimension;
import com.ibm.team.datawarehouse.service.common.ProjectAreaDimension;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;

public class ProjectAreaMember
{

	/**
	 * Each selected row ends as inserted, ignored, or a pair already present, which is counted in
	 * neither.
	 */
	private long selected;
	private long updated;
	private long inserted;
	private long ignored;

	private long timeInserting;
	private long timeUpdating;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;

	/**
	 * Prepared by execute and used by insertRecord, which needs both.
	 */
	private PreparedStatement existsStatement;
	private PreparedStatement insertStatement;

	/**
	 * Executes the builds for project area members
	 * 
	 * @param con - the ODS connection for inserts and updates
	 * @param rds - the RDS connection to execute the select query
	 * @param odsSchema - ODS Schema
	 * @param calmSchema - CALM schema (not used)
	 * @param dwSchema - DW Schema (not used)
	 * @param dataMartSchema - Data mart schema
	 * @param resourceGroupId - external resource group id (not used)
	 * @param modifiedSince - modified since value
	 * @param logger - logger to use for logging
	 * @param dbVendor - vendor for ODS
	 * @param dwService - data warehouse service used for statistics
	 * @return - boolean indiciating if the build completed successfully
	 */
	public boolean execute(Connection con, Connection rds, String odsSchema, String calmSchema, String dwSchema, String dataMartSchema,
			String resourceGroupId, String modifiedSince, Log logger, String dbVendor, IInternalDataWarehouseService dwService)
	{
		boolean ret = true;
		EtlLoggingUtil.logEtlBuildStarted(logger, this.getClass().getSimpleName());
		long start = System.currentTimeMillis();

		if (con != null && rds != null)
		{

			boolean isOracle = false;
			// The match ignores case; dbVendor must not be null because the call is made on it.
			if (dbVendor.compareToIgnoreCase("ORACLE") == 0)
			{
				isOracle = true;
			}

			Statement s = null;
			XdcResultSet r = null;
			try
			{
				// insertRecord treats any count above zero as an existing link.
				String existsSql = "SELECT COUNT (*) FROM \"%s\".\"PROJECT_MEMBER_LOOKUP\" " + "WHERE \"PROJECT_ID\" = ? AND "
						+ "\"RESOURCE_ID\" = ?";
				existsSql = String.format(existsSql, odsSchema);
				existsStatement = con.prepareStatement(existsSql);

				String insertSql = "INSERT INTO \"%s\".\"PROJECT_MEMBER_LOOKUP\" (" + "\"PROJECT_ID\", " + "\"RESOURCE_ID\""
						+ ") VALUES (?, ?)";
				insertSql = String.format(insertSql, odsSchema);
				insertStatement = con.prepareStatement(insertSql);
				s = rds.createStatement();
				long startFetch = System.currentTimeMillis();
				// The raw ResultSet is kept so that column 2 can be checked for null or empty
				// directly, before the wrapped reads below.
				ResultSet resultSet = s.executeQuery(String.format(
						"SELECT projectAreaItemId, teamMemberUniqueId FROM %s.ProjectAreaMember where modifiedsince=%s",
						dataMartSchema, modifiedSince)); //$NON-NLS-1$
				r = new XdcResultSet(resultSet);

				fetchTime += (System.currentTimeMillis() - startFetch);

				while (true)
				{

					startFetch = System.currentTimeMillis();
					boolean notDone = r.next();
					fetchTime += (System.currentTimeMillis() - startFetch);

					if (!notDone)
					{
						break;
					}
					selected++;

					// Rows with no member id are skipped before any lookup runs.
					String rawField = resultSet.getString(2);
					if (rawField == null || rawField.length() == 0) // dangling
																	// project
																	// area
																	// member
					{
						ignored++;
						continue;
					}

					String projectAreaItemId, teamMemberUniqueId;

					if (isOracle)
					{
						// On Oracle the item id is read with width 40 and a space as the fill
						// character.
						projectAreaItemId = r.getItemId(1, 40, ' ');
					}
					else
					{
						projectAreaItemId = r.getItemId(1);
					}

					// The member unique id is passed as read to getResourceIdEID.
					teamMemberUniqueId = r.getString(2);

					// Find projectId
					long lookupStart = System.currentTimeMillis();
					// Each lookup is timed on its own, and both run even when the first returns
					// -1.
					long projectId = ProjectAreaDimension.getProjectId(con, projectAreaItemId, odsSchema);
					timeLookingUp += (System.currentTimeMillis() - lookupStart);
					lookupStart = System.currentTimeMillis();
					long resourceId = ContributorDimension.getResourceIdEID(con, odsSchema, teamMemberUniqueId);
					timeLookingUp += (System.currentTimeMillis() - lookupStart);
					// -1 from either lookup means the ODS does not have that entry; for example, a
					// found project with resource -1 is counted as ignored.
					if (projectId != -1 && resourceId != -1)
					{
						// insert the record
						insertRecord(projectId, resourceId);
					}
					else
					{
						ignored++;
						continue;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception ends the loop, so later rows are not processed and the build
				// reports false.
				logger.error(e.getMessage(), e);
				ret = false;
			}
			finally
			{
				try
				{
					// Runs whether the loop finished or failed; a failure here is only logged.
					dwService.updateStatistics(con, odsSchema, "PROJECT_MEMBER_LOOKUP");
				}
				catch (TeamRepositoryException e1)
				{
					logger.error(e1.getMessage(), e1);
				}

				try
				{
					if (r != null)
					{
						r.close();
					}
					if (s != null)
					{
						s.close();
					}
					closeStatements(existsStatement, insertStatement);
				}
				catch (Exception e)
				{
					ret = false;
					// Returning here skips the count and time logging below.
					return false;
				}

				EtlLoggingUtil.logEtlRecords(logger, inserted, selected, updated);
				EtlLoggingUtil.logEtlRecordsIgnored(logger, ignored);
				totalTime = System.currentTimeMillis() - start;
				EtlLoggingUtil.logEtlBuildTimes(logger, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
				EtlLoggingUtil.logEtlBuildFinished(logger, this.getClass().getSimpleName(), ret);
			}

		}
		else
		{
			ret = false;

		}

		return ret;
	}

	/*
	 * inserts a record into the ODS unless it already exists
	 */
	private void insertRecord(long projectId, long resourceId) throws SQLException
	{
		ResultSet r = null;

		// Stays 0 if the query returns no row, so the pair is then treated as absent and inserted.
		long count = 0;
		long lookupStart = System.currentTimeMillis();
		try
		{
			existsStatement.setLong(1, projectId);
			existsStatement.setLong(2, resourceId);
			r = existsStatement.executeQuery();

			if (r.next())
			{
				count = r.getLong(1);
			}
		}
		finally
		{
			if (r != null)
			{
				r.close();
			}
			// Added in finally so the lookup time counts even when the query fails.
			timeLookingUp += (System.currentTimeMillis() - lookupStart);
		}
		// For an existing pair such as project 5 with resource 12 the count is 1, so nothing is
		// written and inserted is unchanged.
		if (count == 0)
		{
			insertStatement.setLong(1, projectId);
			insertStatement.setLong(2, resourceId);
			long insertStart = System.currentTimeMillis();
			insertStatement.execute();
			inserted++;
			timeInserting += (System.currentTimeMillis() - insertStart);
		}
	}

	/**
	 * Closes in argument order and skips nulls; the first exception stops the remaining closes.
	 */
	private void closeStatements(PreparedStatement... statements) throws SQLException
	{
		for (PreparedStatement s : statements) {
			if (s != null) {
				s.close();
			}
		}
	}

}
