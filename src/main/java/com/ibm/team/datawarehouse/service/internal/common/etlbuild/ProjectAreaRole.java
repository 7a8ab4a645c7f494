/*
 * Copies project area roles changed since a given point from a data-mart view, read over the rds
 * connection, into the PROJECT_ROLE table of the ODS schema on the main connection. execute
 * prepares four statements, streams the source rows, resolves each row's project id and passes the
 * row to processRecord. processRecord looks up an existing PROJECT_ROLE_ID by project area item id
 * and role id, then calls insertRecord or updateRecord. The statements, counters and timers are
 * instance fields shared by these methods.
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

public class ProjectAreaRole {

    /**
     * Counters and millisecond timings are never reset, so they add up across repeated execute
     * calls on one instance, and each run logs the running totals.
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
     * Prepared at the start of execute on the ODS connection; processRecord, insertRecord and
     * updateRecord use them directly, so they may only run after execute has prepared them.
     */
    private PreparedStatement insertStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement processStatement;
    private PreparedStatement maxIdStatement;

    public boolean execute(Connection connection, Connection rds, String odsSchema, String calmSchema, String dwSchema,
            String dataMartSchema, String resourceGroupId, String modifiedSince, Log logger, String dbVendor,
            IInternalDataWarehouseService dwService) {
        EtlLoggingUtil.logEtlBuildStarted(logger, this.getClass().getSimpleName());
        long startTime = System.currentTimeMillis();
        boolean succeeded = true;
        // Returning here skips the try and finally, so no statistics update, closing or finish log
        // happens, although the start was already logged.
        if (connection == null || rds == null) {
            return false;
        }
        // Runs outside the try, so a null dbVendor propagates out of execute instead of returning
        // false.
        boolean oracle = (dbVendor.compareToIgnoreCase("ORACLE") == 0);
        Statement s = null;
        XdcResultSet r = null;
        try {
            // prepare statements
            processStatement = connection.prepareStatement(String.format(
                    "SELECT \"PROJECT_ROLE_ID\" FROM \"%s\".\"PROJECT_ROLE\" WHERE \"EXTERNAL_KEY2\" = ? AND \"EXTERNAL_ID\" = ?",
                    odsSchema));
            // Read on every insert, so ids assigned during one run follow on from each other as
            // rows are added.
            maxIdStatement = connection.prepareStatement(String.format(
                    "SELECT MAX(\"PROJECT_ROLE_ID\") FROM \"%s\".\"PROJECT_ROLE\"", odsSchema));

            // insertRecord binds parameters 1 to 7 in exactly this column order.
            insertStatement = connection.prepareStatement(String.format("INSERT INTO \"%s\".\"PROJECT_ROLE\" (",
                    odsSchema)
                    + "\"PROJECT_ROLE_ID\", "
                    + "\"NAME\", "
                    + "\"PROJECT_ID\", "
                    + "\"EXTERNAL_ID\", "
                    + "\"REC_DATETIME\", "
                    + "\"EXTERNAL_KEY2\", "
                    + "\"SOURCE_ID\" "
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?)");

            // Parameters 1 to 6 are the SET columns in this order and parameter 7 is the key in
            // the WHERE clause, matching updateRecord.
            updateStatement = connection.prepareStatement(String.format("UPDATE \"%s\".\"PROJECT_ROLE\" ", odsSchema)
                    + "SET \"NAME\" = ?, "
                    + "\"PROJECT_ID\" = ?, "
                    + "\"EXTERNAL_ID\" = ?, "
                    + "\"REC_DATETIME\" = ?, "
                    + "\"EXTERNAL_KEY2\" = ?, "
                    + "\"SOURCE_ID\" = ? "
                    + "WHERE "
                    + "\"PROJECT_ROLE_ID\" = ?");

            s = rds.createStatement();

            long startFetch = System.currentTimeMillis();
            // modifiedSince goes into the query text unquoted, and the columns are read below by
            // position 1 to 5, so the select list order must match those reads.
            r = new XdcResultSet(s.executeQuery(String
                    .format("SELECT modified, projectAreaItemId, roleId, roleName, DATASOURCE_ID FROM %s.ProjectAreaRole where modifiedsince=%s",
                            dataMartSchema, modifiedSince)));
            fetchTime += System.currentTimeMillis() - startFetch;

            // The loop ends only by returning true once next reports no more rows, or by an
            // exception; either way the finally block runs.
            while (true) {
                startFetch = System.currentTimeMillis();
                boolean notDone = r.next();
                fetchTime += System.currentTimeMillis() - startFetch;
                if (!notDone)
                    return true;
                selected++;
                Timestamp modified = r.getTimestamp(1);
                String projectAreaItemId = null;
                if (oracle) {
                    projectAreaItemId = r.getItemId(2, 40, ' ');
                } else {
                    projectAreaItemId = r.getItemId(2);
                }
                long projectId = ProjectAreaDimension.getProjectId(connection, projectAreaItemId, odsSchema);
                String roleId = r.getString(3);
                String roleName = r.getString(4);
                String dataSourceId = r.getString(5);

                processRecord(modified, projectId, roleId, roleName, projectAreaItemId, dataSourceId);
            }

        } catch (Exception e) {
            // A failure in any single row's lookup, insert or update stops the run at that row and
            // makes the method return false; rows handled earlier are not undone here.
            logger.error(e.getMessage(), e);
            succeeded = false;
            return false;
        } finally {
            try {
                // Statistics are refreshed on success and failure alike; a TeamRepositoryException
                // is only logged and does not change the result.
                dwService.updateStatistics(connection, odsSchema, "PROJECT_ROLE");
            } catch (TeamRepositoryException e1) {
                logger.error(e1.getMessage(), e1);
            }
            try {
                // A failure while closing returns false from the finally block, replacing the
                // value returned earlier and skipping the record and time logging below.
                if (r != null) {
                    r.close();
                }
                if (s != null) {
                    s.close();
                }
                closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);
            } catch (Exception e) {
                succeeded = false;
                return false;
            }
            EtlLoggingUtil.logEtlRecords(logger, inserted, selected, updated);
            totalTime = System.currentTimeMillis() - startTime;
            EtlLoggingUtil.logEtlBuildTimes(logger, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
            EtlLoggingUtil.logEtlBuildFinished(logger, this.getClass().getSimpleName(), succeeded);
        }
    }

    /**
     * Upserts one role, with -1 as the not-found marker. Example: item id A with role id R already
     * stored under PROJECT_ROLE_ID 7 leads to updateRecord with 7, while an unseen pair leads to
     * insertRecord. If several rows match, only the first id returned is used.
     */
    private void processRecord(Timestamp modified, long projectId, String roleId, String roleName,
            String projectAreaItemId, String dataSourceId) throws SQLException {
        ResultSet r = null;
        long lookupStart = System.currentTimeMillis();
        try {
            processStatement.setString(1, projectAreaItemId);
            processStatement.setString(2, roleId);
            r = processStatement.executeQuery();
            long projectRoleId = -1;
            if (r.next()) {
                projectRoleId = r.getLong(1);
            }
            // Taken before the write so lookup time stays separate from timeInserting and
            // timeUpdating.
            timeLookingUp += (System.currentTimeMillis() - lookupStart);
            if (projectRoleId == -1) {
                insertRecord(modified, projectId, roleId, roleName, projectAreaItemId, dataSourceId);
            } else {
                updateRecord(projectRoleId, modified, projectId, roleId, roleName, projectAreaItemId, dataSourceId);
            }
        } finally {
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * The new key is the current maximum plus one. Example: existing ids 5 and 9 give MAX 9 and a
     * new id of 10; on an empty table MAX is SQL NULL, which getLong reads as 0, so the first id
     * is 1.
     */
    private void insertRecord(Timestamp modified, long projectId, String roleId, String roleName,
            String projectAreaItemId, String dataSourceId) throws SQLException {
        ResultSet r = null;
        long maxId = -1;
        long lookupStart = System.currentTimeMillis();
        try {
            r = maxIdStatement.executeQuery();
            if (r.next()) {
                maxId = r.getLong(1);
            }
        } finally {
            if (r != null) {
                r.close();
            }
            timeLookingUp += (System.currentTimeMillis() - lookupStart);
        }

        // The counter and timer below change only after execute returns, so a failed insert is not
        // counted.
        insertStatement.setLong(1, maxId + 1);
        insertStatement.setString(2, roleName);
        insertStatement.setLong(3, projectId);
        insertStatement.setString(4, roleId);
        insertStatement.setTimestamp(5, modified);
        insertStatement.setString(6, projectAreaItemId);
        insertStatement.setString(7, dataSourceId);
        long insertStart = System.currentTimeMillis();
        insertStatement.execute();
        inserted++;
        timeInserting += System.currentTimeMillis() - insertStart;
    }

    private void updateRecord(long projectRoleId, Timestamp modified, long projectId, String roleId, String roleName,
            String projectAreaItemId, String dataSourceId) throws SQLException {
        updateStatement.setString(1, roleName);
        updateStatement.setLong(2, projectId);
        updateStatement.setString(3, roleId);
        updateStatement.setTimestamp(4, modified);
        updateStatement.setString(5, projectAreaItemId);
        updateStatement.setString(6, dataSourceId);
        // The key binds last because it belongs to the WHERE clause; every other column is
        // overwritten from the source row.
        updateStatement.setLong(7, projectRoleId);

        long updateStart = System.currentTimeMillis();
        updateStatement.execute();
        updated++;
        timeUpdating += System.currentTimeMillis() - updateStart;
    }

    /**
     * Null entries are skipped because a failure early in execute can leave some statements unset;
     * the first close that throws ends the loop and reaches the caller's catch.
     */
    private void closeStatements(PreparedStatement... s) throws SQLException {
        for (PreparedStatement ps : s)
            if (ps != null)
                ps.close();
    }
}
