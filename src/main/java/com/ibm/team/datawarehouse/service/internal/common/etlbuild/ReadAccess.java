/*
 * Loads which contributors can read which projects from a data-mart view into the
 * PROJECT_RESOURCE_LOOKUP table of the ODS schema. execute resolves each changed row's project id,
 * reading the first column as a project area item id, and its resource id from the contributor
 * unique id. insertRecord then adds the pair unless it already exists. Rows whose project or
 * resource cannot be resolved count as ignored, and nothing is updated.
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

public class ReadAccess {

    /**
     * Counters and timings are never reset, so they add up across execute calls on one instance.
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
     * Prepared in execute before any row is read; insertRecord relies on both being ready.
     */
    private PreparedStatement existsStatement;
    private PreparedStatement insertStatement;

    public boolean execute(Connection connection, Connection rds, String odsSchema, String calmSchema, String dwSchema,
            String dataMartSchema, String resourceGroupId, String modifiedSince, Log logger, String dbVendor,
            IInternalDataWarehouseService dwService) {
        EtlLoggingUtil.logEtlBuildStarted(logger, this.getClass().getSimpleName());
        long startTime = System.currentTimeMillis();
        boolean succeeded = true;
        if (connection == null || rds == null) {
            return false;
        }
        boolean oracle = (dbVendor.compareToIgnoreCase("ORACLE") == 0);
        Statement s = null;
        XdcResultSet r = null;
        try {
            // prepare statements
            existsStatement = connection.prepareStatement(String.format(
                    "SELECT COUNT (*) FROM \"%s\".\"PROJECT_RESOURCE_LOOKUP\" ", odsSchema)
                    + "WHERE \"PROJECT_ID\" = ? AND "
                    + "\"RESOURCE_ID\" = ?");

            insertStatement = connection.prepareStatement(String.format(
                    "INSERT INTO \"%s\".\"PROJECT_RESOURCE_LOOKUP\" (", odsSchema)
                    + "\"PROJECT_ID\", "
                    + "\"RESOURCE_ID\"" + ") VALUES (?, ?)");

            s = rds.createStatement();

            long startFetch = System.currentTimeMillis();
            // modifiedSince goes into the query text unquoted, and columns are read below by
            // position.
            r = new XdcResultSet(s
                    .executeQuery(String
                            .format(
                                    "SELECT contributorContextId, contributorUniqueId, DATASOURCE_ID FROM %s.ReadAccess where modifiedsince=%s",
                                    dataMartSchema, modifiedSince)));
            fetchTime += System.currentTimeMillis() - startFetch;

            while (true) {
                startFetch = System.currentTimeMillis();
                boolean notDone = r.next();
                fetchTime += System.currentTimeMillis() - startFetch;
                if (!notDone)
                    return true;
                selected++;

                // The context id in column 1 is treated as a project area item id; the vendor flag
                // picks the Oracle or default form of the read.
                String projectAreaItemId = null;
                if (oracle) {
                    projectAreaItemId = r.getItemId(1, 40, ' ');
                } else {
                    projectAreaItemId = r.getItemId(1);
                }
                String memberUniqueId = r.getString(2);

                long lookupStart = System.currentTimeMillis();
                long projectId = ProjectAreaDimension
                        .getProjectId(connection, projectAreaItemId, odsSchema);
                timeLookingUp += (System.currentTimeMillis() - lookupStart);

                lookupStart = System.currentTimeMillis();
                long resourceId = ContributorDimension.getResourceIdEID(
                        connection, odsSchema, memberUniqueId);
                timeLookingUp += (System.currentTimeMillis() - lookupStart);

                // A -1 from either lookup is treated as not found. Example: a known project with
                // an unknown contributor gives resourceId -1, so the row is skipped and ignored
                // goes up by one.
                if (projectId == -1 || resourceId == -1) {
                    ignored++;
                    continue;
                }
                insertRecord(projectId, resourceId);
            }

        } catch (Exception e) {
            // Any exception stops the run at the current row and the method returns false.
            logger.error(e.getMessage(), e);
            succeeded = false;
            return false;
        } finally {
            try {
                dwService.updateStatistics(connection, odsSchema, "PROJECT_RESOURCE_LOOKUP");
            } catch (TeamRepositoryException e1) {
                logger.error(e1.getMessage(), e1);
            }
            try {
                if (r != null) {
                    r.close();
                }
                if (s != null) {
                    s.close();
                }
                closeStatements(existsStatement, insertStatement);
            } catch (Exception e) {
                // A close failure returns false from finally, overriding the earlier return and
                // skipping the logs below.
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
     * Checks for the pair first and writes only if none exists. Example: if project 3 and resource
     * 8 are already present, COUNT is 1 and nothing is written; otherwise the row (3, 8) is
     * inserted and inserted goes up by one.
     */
    private void insertRecord(long projectId, long resourceId) throws SQLException {
        ResultSet r = null;
        long count = 0;

        long lookupStart = System.currentTimeMillis();
        try {
            existsStatement.setLong(1, projectId);
            existsStatement.setLong(2, resourceId);
            r = existsStatement.executeQuery();
            if (r.next()) {
                count = r.getLong(1);
            }
        } finally {
            if (r != null) {
                r.close();
            }
            timeLookingUp += (System.currentTimeMillis() - lookupStart);
        }

        if (count == 0) {
            insertStatement.setLong(1, projectId);
            insertStatement.setLong(2, resourceId);

            long insertStart = System.currentTimeMillis();
            insertStatement.execute();
            inserted++;
            timeInserting += System.currentTimeMillis() - insertStart;
        }
    }

    private void closeStatements(PreparedStatement... s) throws SQLException {
        for (PreparedStatement ps : s)
            if (ps != null)
                ps.close();
    }
}
