/*
 * Copies project areas from the data mart, read over the rds connection, into the ODS PROJECT
 * table on con, inserting rows whose item id is not yet stored in EXTERNAL_KEY2 and updating the
 * ones that are. execute prepares four statements on con and keeps them in fields, then streams
 * the query rows through processRecord, which looks up the key and hands off to insertRecord or
 * updateRecord; those helpers read the fields, so they only work after execute has prepared them.
 * Counters and timers are instance fields that are only added to, so a second execute on the same
 * object adds to the earlier totals. Whether the loop finishes or fails, PROJECT statistics are
 * refreshed, resources are closed and counts and times are logged.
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

public class ProjectArea
{
	/**
	 * selected counts rows read from the data mart, and inserted and updated count ODS writes;
	 * each selected row becomes one insert or one update unless an exception stops the loop.
	 */
	private long selected;
	private long updated;
	private long inserted;

	/**
	 * Milliseconds per phase, summed over all rows; timeLookingUp covers the classification
	 * lookup, the key lookup and the max-id query.
	 */
	private long timeUpdating;
	private long timeInserting;
	private long timeLookingUp;
	private long fetchTime;
	private long totalTime;

	/**
	 * Prepared by execute with the ODS schema formatted in, and null until then.
	 */
	private PreparedStatement insertStatement;
	private PreparedStatement updateStatement;
	private PreparedStatement processStatement;
	private PreparedStatement maxIdStatement;

	/**
	 * Executes the builds for project areas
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
			// The match ignores case, so "oracle" also selects the Oracle path;
			// compareToIgnoreCase is called on dbVendor, so it must not be null.
			if (dbVendor.compareToIgnoreCase("ORACLE") == 0)
			{
				isOracle = true;
			}

			Statement s = null;
			XdcResultSet r = null;
			try
			{
				String processSql = "SELECT \"PROJECT_ID\" " + "FROM \"%s\".\"PROJECT\" " + "WHERE \"EXTERNAL_KEY2\" = ?";
				processSql = String.format(processSql, odsSchema);
				processStatement = con.prepareStatement(processSql);

				// insertRecord runs this before each insert and uses the current maximum plus one
				// as the new PROJECT_ID.
				String maxIdSql = "SELECT MAX(\"PROJECT_ID\") FROM \"%s\".\"PROJECT\"";
				maxIdSql = String.format(maxIdSql, odsSchema);
				maxIdStatement = con.prepareStatement(maxIdSql);

				// The column order fixes the setter indexes in insertRecord: EXTERNAL_KEY2
				// receives the item id, SOURCE_ID the data source id and EXTERNAL_ID the uniqueId.
				String insertSql = "INSERT INTO \"%s\".\"PROJECT\" (" + "\"PROJECT_ID\", " + "\"NAME\", " + "\"EXTERNAL_KEY2\", "
						+ "\"ISSOFTDELETED\", " + "\"REC_DATETIME\", " + "\"URL\", " + "\"SOURCE_ID\", " + "\"EXTERNAL_ID\", "
						+ "\"PROJECT_CLASS_ID\"" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				insertSql = String.format(insertSql, odsSchema);
				insertStatement = con.prepareStatement(insertSql);

				// Parameters 1 to 8 set the same columns as insert positions 2 to 9, and parameter
				// 9 picks the row by PROJECT_ID.
				String updateSql = "UPDATE \"%s\".\"PROJECT\" " + "SET \"NAME\" = ?, " + "\"EXTERNAL_KEY2\" = ?, "
						+ "\"ISSOFTDELETED\" = ?, " + "\"REC_DATETIME\" = ?, " + "\"URL\" = ?, " + "\"SOURCE_ID\" = ?, "
						+ "\"EXTERNAL_ID\" = ?, " + "\"PROJECT_CLASS_ID\" = ? " + "WHERE \"PROJECT_ID\" = ?";
				updateSql = String.format(updateSql, odsSchema);
				updateStatement = con.prepareStatement(updateSql);

				s = rds.createStatement();

				long startFetch = System.currentTimeMillis();
				// Column positions in this select are the indexes read in the loop below, for
				// example position 6 is the classification name.
				r = new XdcResultSet(
						s.executeQuery(String
								.format(
										"SELECT name, itemId, archived, modified, href, classification, uniqueId, DATASOURCE_ID FROM %s.ProjectArea where modifiedsince=%s", dataMartSchema, modifiedSince))); //$NON-NLS-1$

				fetchTime += (System.currentTimeMillis() - startFetch);

				// Each call to next is timed on its own, so fetchTime covers the first query plus
				// every row fetch.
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

					String name = r.getString(1);
					// On Oracle the item id is read with width 40 and a space as the fill
					// character; other vendors use the one-argument form.
					String itemId = isOracle ? r.getItemId(2, 40, ' ') : r.getItemId(2);
					boolean archived = r.getBoolean(3);
					Timestamp modified = r.getTimestamp(4);
					String url = r.getString(5);
					String classificationName = r.getString(6);
					String uniqueId = r.getString(7);
					String dataSourceId = r.getString(8);

					// Find classificationId
					long lookupStart = System.currentTimeMillis();
					// The classification name is resolved to an ODS id before the write, and that
					// id fills PROJECT_CLASS_ID for both insert and update.
					int classification = ProjectAreaDimension.getProjectClassificationId(con, odsSchema, classificationName);
					timeLookingUp += (System.currentTimeMillis() - lookupStart);

					// process record
					processRecord(name, itemId, archived, modified, url, dataSourceId, classification, uniqueId);
				}
			}
			catch (Exception e)
			{
				// Any exception ends the whole loop, so rows after the failing one are not
				// processed, and the build reports false.
				logger.error(e.getMessage(), e);
				ret = false;
			}
			finally
			{

				try
				{
					// Runs whether the loop finished or failed; a failure here is only logged and
					// leaves ret unchanged.
					dwService.updateStatistics(con, odsSchema, "PROJECT");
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
					closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);
				}
				catch (Exception e)
				{
					// A failure while closing returns false at once, so the count and time logging
					// below is skipped.
					ret = false;
					return false;
				}

				EtlLoggingUtil.logEtlRecords(logger, inserted, selected, updated);
				// Measured from the start of execute, so it includes statement preparation and the
				// statistics update.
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
	 * process a record by inserting it into the ODS or updating the existing one
	 */
	private void processRecord(String name, String key, boolean archived, Timestamp modified, String url, String dataSourceId,
			int classification, String uniqueId) throws SQLException
	{
		ResultSet r = null;
		
		long lookupStart = System.currentTimeMillis();
		try
		{
			processStatement.setString(1, key);
			r = processStatement.executeQuery();
			// -1 means no ODS row has this key; if several rows match, only the first returned id
			// is used.
			long projectId = -1;

			if (r.next())
			{
				projectId = r.getLong(1);
			}
			// Lookup time is recorded before the write so that insert and update time stay
			// separate; a found id leads to updateRecord and -1 to insertRecord.
			timeLookingUp += (System.currentTimeMillis() - lookupStart);
			// Insert or update?
			if (projectId == -1)
			{
				// insert
				insertRecord(name, key, archived, modified, url, dataSourceId, classification, uniqueId);
			}
			else
			{
				// update
				updateRecord(projectId, name, key, archived, modified, url, dataSourceId, classification, uniqueId);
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
	 * inserts a new record into the ODS
	 */
	private void insertRecord(String name, String key, boolean archived, Timestamp modified, String url, String dataSourceId,
			int classification, String uniqueId) throws SQLException
	{
		ResultSet r = null;
		// MAX over an empty table gives SQL NULL, which getLong reads as 0, so the first project
		// gets id 1; with a current maximum of 41 the new row gets 42.
		long maxId = -1;

		long lookupStart = System.currentTimeMillis();
		try
		{
			r = maxIdStatement.executeQuery();
			if (r.next())
			{
				maxId = r.getLong(1);
			}
		}
		finally
		{
			if (r != null)
			{
				r.close();
			}
			// Added in finally so the time is counted even when the max query fails.
			timeLookingUp += (System.currentTimeMillis() - lookupStart);
		}

		insertStatement.setLong(1, maxId + 1);
		insertStatement.setString(2, name);
		insertStatement.setString(3, key);
		insertStatement.setBoolean(4, archived);
		insertStatement.setTimestamp(5, modified);
		insertStatement.setString(6, url);
		insertStatement.setString(7, dataSourceId);
		insertStatement.setString(8, uniqueId);
		insertStatement.setInt(9, classification);

		long insertStart = System.currentTimeMillis();
		insertStatement.execute();
		inserted++;
		timeInserting += (System.currentTimeMillis() - insertStart);
	}

	/*
	 * update an existing ODS record with the parameters passed in
	 */
	private void updateRecord(long projectId, String name, String key, boolean archived, Timestamp modified, String url,
			String dataSourceId, int classification, String uniqueId) throws SQLException
	{
		// Every non-key column is overwritten with the data mart values, and EXTERNAL_KEY2 is
		// rewritten with the same key it was matched on.
		updateStatement.setString(1, name);
		updateStatement.setString(2, key);
		updateStatement.setBoolean(3, archived);
		updateStatement.setTimestamp(4, modified);
		updateStatement.setString(5, url);
		updateStatement.setString(6, dataSourceId);
		updateStatement.setString(7, uniqueId);
		updateStatement.setInt(8, classification);
		updateStatement.setLong(9, projectId);

		long updateStart = System.currentTimeMillis();
		updateStatement.execute();
		// Counted for each executed update, whatever number of rows it affected.
		updated++;
		timeUpdating += (System.currentTimeMillis() - updateStart);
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
