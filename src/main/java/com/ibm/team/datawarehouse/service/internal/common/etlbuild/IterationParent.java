package com.ibm.team.datawarehouse.service.internal.common.etlbuild;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.XdcResultSet;
import com.ibm.team.datawarehouse.service.common.IterationDimension;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;

/**
 * Sets PARENT_ITERATION_ID on ODS ITERATION rows from data mart Iteration rows modified since the
 * given value. It only updates existing rows, so inserted and timeInserting are always logged as
 * zero. Counters and timings are instance fields that are never reset, so they add up over
 * repeated execute calls on one instance.
 */
public class IterationParent
{

	private long selected;
	private long updated;
	private long inserted;
	private long ignored;

	private long timeUpdating;
	private long timeInserting;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;

	private PreparedStatement updateStatement;
	private PreparedStatement processStatement;

	/**
	 * Executes the builds for iteration parents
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
			// dbVendor must not be null. This runs outside the try, so a null throws out of
			// execute instead of returning false. The match ignores case.
			if (dbVendor.compareToIgnoreCase("ORACLE") == 0)
			{
				isOracle = true;
			}

			Statement s = null;
			XdcResultSet r = null;
			try
			{
				String processSql = "SELECT \"ITERATION_ID\" " + "FROM \"%s\".\"ITERATION\" " + "WHERE \"EXTERNAL_KEY2\" = ?";
				processSql = String.format(processSql, odsSchema);
				processStatement = con.prepareStatement(processSql);

				String updateSql = "UPDATE \"%s\".\"ITERATION\" " + "SET \"PARENT_ITERATION_ID\" = ? " + "WHERE \"ITERATION_ID\" = ?";
				updateSql = String.format(updateSql, odsSchema);
				updateStatement = con.prepareStatement(updateSql);

				s = rds.createStatement();

				long startFetch = System.currentTimeMillis();
				r = new XdcResultSet(s
						.executeQuery(String.format(
								"SELECT itemId, parentIterationItemId FROM %s.Iteration where modifiedsince=%s", dataMartSchema, modifiedSince))); //$NON-NLS-1$

				fetchTime += (System.currentTimeMillis() - startFetch);

				// fetchTime covers the query call plus every next(), including the last one that
				// returns false.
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

					String itemId, parentIterationItemId;

					if (isOracle)
					{
						itemId = r.getItemId(1, 40, ' ');
						parentIterationItemId = r.getItemId(2, 40, ' ');
					}
					else
					{
						itemId = r.getItemId(1);
						parentIterationItemId = r.getItemId(2);
					}

					// Find parentId
					long lookupStart = System.currentTimeMillis();
					long parentIterationId = IterationDimension.getIterationId(con, parentIterationItemId, odsSchema);
					timeLookingUp += (System.currentTimeMillis() - lookupStart);
					// A -1 means the parent item id has no ODS iteration. The row is counted as
					// ignored and left unchanged.
					if (parentIterationId != -1)
					{
						// update the record
						processRecord(parentIterationId, itemId);
					}
					else
					{
						ignored++;
					}
				}
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
				ret = false;
			}
			finally
			{
				// Statistics are refreshed even after the loop fails. A failure here is only
				// logged and does not change the result.
				try
				{
					dwService.updateStatistics(con, odsSchema, "ITERATION");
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
					closeStatements(updateStatement, processStatement);
				}
				catch (Exception e)
				{
					// A failure while closing returns false at once, so the counts and the
					// finished message are not logged.
					ret = false;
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
	 * process an existing ODS record by updating the parent iteration
	 */
	private void processRecord(long parentIterationId, String itemId) throws SQLException
	{
		ResultSet r = null;

		long lookupStart = System.currentTimeMillis();
		try
		{
			processStatement.setString(1, itemId);
			r = processStatement.executeQuery();
			long iterationId = -1;

			// The child is found by EXTERNAL_KEY2, and only the first match is used.
			if (r.next())
			{
				iterationId = r.getLong(1);
			}
			timeLookingUp += (System.currentTimeMillis() - lookupStart);
			// If the child iteration is not in the ODS, nothing is written and neither updated nor
			// ignored grows. So selected can exceed updated plus ignored.
			if (iterationId > -1)
			{
				updateRecord(parentIterationId, iterationId);
			}
		}
		finally
		{
			if (r != null)
			{
				r.close();
			}
		}
	}

	/*
	 * updates an existing ODS record with the parent iteration passed in
	 */
	private void updateRecord(long parentIterationId, long iterationId) throws SQLException
	{
		updateStatement.setLong(1, parentIterationId);
		updateStatement.setLong(2, iterationId);

		long updateStart = System.currentTimeMillis();
		updateStatement.execute();
		updated++;
		timeUpdating += (System.currentTimeMillis() - updateStart);
	}

	private void closeStatements(PreparedStatement... statements) throws SQLException
	{
		for (PreparedStatement s : statements) {
			if (s != null) {
				s.close();
			}
		}
	}

}
