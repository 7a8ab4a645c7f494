/*
 * Loads project role memberships changed since a given point from a data-mart view into the
 * PROJECT_ROLE_MEMBER_LOOKUP table of the ODS schema. For each source row, execute resolves the
 * project role id from the project area item id and role id, and the resource id from the
 * contributor unique id. insertRecord then adds the pair unless it already exists, so rows are
 * only inserted, never updated. Rows with an empty role id or an unresolved lookup are counted as
 * ignored.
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

public class ProjectAreaRoleMember {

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
     * existsStatement counts matching pairs so that insertRecord can skip duplicates; both are
     * prepared in execute before any row is handled.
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
                    "SELECT COUNT (*) FROM \"%s\".\"PROJECT_ROLE_MEMBER_LOOKUP\" ", odsSchema)
                    + "WHERE \"PROJECT_ROLE_ID\" = ? AND "
                    + "\"RESOURCE_ID\" = ?");

            insertStatement = connection.prepareStatement(String.format(
                    "INSERT INTO \"%s\".\"PROJECT_ROLE_MEMBER_LOOKUP\" (", odsSchema)
                    + "\"PROJECT_ROLE_ID\", "
                    + "\"RESOURCE_ID\"" + ") VALUES (?, ?)");

            s = rds.createStatement();

            long startFetch = System.currentTimeMillis();
            // The raw result set is kept next to the wrapper so that the role id can be checked
            // directly below; columns are read by position 1 to 3.
            ResultSet rawResultSet = s
                    .executeQuery(String
                            .format(
                                    "SELECT projectAreaItemId, roleId, contributorUniqueId FROM %s.ProjectAreaRoleMember where modifiedsince=%s",
                                    dataMartSchema, modifiedSince));
            r = new XdcResultSet(rawResultSet);
            fetchTime += System.currentTimeMillis() - startFetch;

            while (true) {
                startFetch = System.currentTimeMillis();
                boolean notDone = r.next();
                fetchTime += System.currentTimeMillis() - startFetch;
                if (!notDone)
                    return true;
                selected++;

                // A null or empty role id skips the row before any lookup, but the row still
                // counts as selected. Example: 10 rows with 2 empty role ids and 1 unresolved
                // lookup end with selected 10 and ignored 3.
                String rawField = rawResultSet.getString(2);
                if (rawField == null || rawField.length() == 0) {
                    ignored++;
                    continue;
                }

                String projectAreaItemId = null;
                if (oracle) {
                    projectAreaItemId = r.getItemId(1, 40, ' ');
                } else {
                    projectAreaItemId = r.getItemId(1);
                }
                String roleId = r.getString(2);
                String memberUniqueId = r.getString(3);

                // Both lookups run for every row that passed the role id check, and their time
                // goes into timeLookingUp.
                long lookupStart = System.currentTimeMillis();
                long projectRoleId = ProjectAreaDimension
                        .getProjectRoleId(connection, odsSchema, projectAreaItemId, roleId);
                timeLookingUp
                        += (System.currentTimeMillis() - lookupStart);

                lookupStart = System.currentTimeMillis();
                long resourceId = ContributorDimension.getResourceIdEID(
                        connection, odsSchema, memberUniqueId);
                timeLookingUp
                        += (System.currentTimeMillis() - lookupStart);

                // A -1 from either lookup is treated as not found, so the row is skipped rather
                // than written with a missing key.
                if (projectRoleId == -1 || resourceId == -1) {
                    ignored++;
                    continue;
                }
                insertRecord(projectRoleId, resourceId);
            }

        } catch (Exception e) {
            // Any exception stops the run at the current row and the method returns false.
            logger.error(e.getMessage(), e);
            succeeded = false;
            return false;
        } finally {
            try {
                dwService.updateStatistics(connection, odsSchema, "PROJECT_ROLE_MEMBER_LOOKUP");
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
            EtlLoggingUtil.logEtlRecordsIgnored(logger, ignored);
            totalTime = System.currentTimeMillis() - startTime;
            EtlLoggingUtil.logEtlBuildTimes(logger, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
            EtlLoggingUtil.logEtlBuildFinished(logger, this.getClass().getSimpleName(), succeeded);
        }
    }

    /**
     * Inserts only when COUNT(*) is 0, so a pair repeated in the source or already loaded is
     * written once. A pair that already exists is skipped silently and counts as neither inserted
     * nor ignored. The existence query's time goes to timeLookingUp even if the query throws.
     */
    private void insertRecord(long projectRoleId, long resourceId) throws SQLException {
        ResultSet r = null;
        long count = 0;

        long lookupStart = System.currentTimeMillis();
        try {
            existsStatement.setLong(1, projectRoleId);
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
            insertStatement.setLong(1, projectRoleId);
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
