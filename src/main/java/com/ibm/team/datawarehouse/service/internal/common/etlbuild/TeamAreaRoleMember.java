/*
 * Fills the ODS lookup table TEAM_ROLE_MEMBER_LOOKUP with pairs of team role id and resource id
 * built from the data mart view TeamAreaRoleMember. execute reads each row from the rds
 * connection, skips rows with no role id, resolves the team role through TeamAreaDimension and the
 * member through ContributorDimension, and passes the two ids to insertRecord. insertRecord counts
 * matching pairs first and inserts only when there are none, so rows are added but never changed
 * or removed. The two prepared statements and the counters are instance fields that execute sets
 * up before the loop and closes in its finally block.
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

public class TeamAreaRoleMember {

    /**
     * Counters for the final log; ignored counts rows skipped for an empty role id or an
     * unresolved team role or member.
     */
    private long selected;
    private long updated;
    private long inserted;
    private long ignored;
    private long timeInserting;
    private long timeUpdating;
    /**
     * Both dimension lookups and the existence check add to timeLookingUp.
     */
    private long timeLookingUp;
    private long fetchTime;
    private long totalTime;
    
    private PreparedStatement existsStatement;
    private PreparedStatement insertStatement;

    public boolean execute(Connection connection, Connection rds, String odsSchema, String calmSchema,
            String dwSchema,  String dataMartSchema, String resourceGroupId, String modifiedSince, Log logger,
            String dbVendor, IInternalDataWarehouseService dwService) {
        
        EtlLoggingUtil.logEtlBuildStarted(logger, this.getClass().getSimpleName());
        long startTime = System.currentTimeMillis();
        boolean succeeded = true;

        // With a null connection nothing is read or written and the method returns false at its
        // end.
        if (connection != null && rds != null) {
            boolean oracle = dbVendor.compareToIgnoreCase("ORACLE") == 0;
                
            Statement s = null;
            XdcResultSet r = null;
            try {
                // COUNT (*) returns one row even when nothing matches, so insertRecord's count is
                // the number of existing rows for the pair.
                existsStatement = connection.prepareStatement(
                        String.format("SELECT COUNT (*) FROM \"%s\".\"TEAM_ROLE_MEMBER_LOOKUP\" ", odsSchema) +  //$NON-NLS-1$
                                "WHERE \"TEAM_ROLE_ID\" = ? AND " +  //$NON-NLS-1$
                                "\"RESOURCE_ID\" = ?"); //$NON-NLS-1$ 
                
                insertStatement = connection.prepareStatement(
                        String.format("INSERT INTO \"%s\".\"TEAM_ROLE_MEMBER_LOOKUP\" (", odsSchema) +  //$NON-NLS-1$
                                "\"TEAM_ROLE_ID\", " +  //$NON-NLS-1$
                                "\"RESOURCE_ID\"" + //$NON-NLS-1$
                                ") VALUES (?, ?)"); //$NON-NLS-1$
                
                s = rds.createStatement();
                long startFetch = System.currentTimeMillis();
                // The raw ResultSet is kept beside its XdcResultSet wrapper because the role id
                // check below reads from it directly.
                ResultSet rs = s.executeQuery(
                        String.format("SELECT teamAreaItemId, roleId, contributorUniqueId " + //$NON-NLS-1$
                                "FROM %s.TeamAreaRoleMember where modifiedsince=%s", //$NON-NLS-1$
                                dataMartSchema, modifiedSince));

                r = new XdcResultSet(rs);
                fetchTime += System.currentTimeMillis() - startFetch;
                
                for (;;) {
                    startFetch = System.currentTimeMillis();
                    boolean notDone = r.next();
                    fetchTime += System.currentTimeMillis() - startFetch;
                    
                    if (!notDone) {
                        // Returns true at end of data; the finally block still runs and turns this
                        // into false if closing fails.
                        return true;
                    }
    
                    selected++;
                    
                    // Column 2 (roleId) is read straight from rs, not through the wrapper, after
                    // r.next() has moved to the row; a null or empty role is skipped before any
                    // lookup runs.
                    String rawField = rs.getString(2);
                    if (rawField == null || rawField.length() == 0) {
                        ignored++;
                        
                        continue;
                    }

                    // On Oracle the team area item id is read through the getItemId overload with
                    // 40 and ' '; other vendors use the single-argument form.
                    String teamAreaItemId = oracle ? r.getItemId(1, 40, ' ') : r.getItemId(1);
                    String roleId = r.getString(2);
                    String memberUniqueId = r.getString(3);
                    
                    long lookupStart = System.currentTimeMillis();
                    // Each lookup is timed on its own and both add to timeLookingUp.
                    long teamRoleId = TeamAreaDimension.getTeamRoleId(
                            connection, odsSchema, teamAreaItemId, roleId);
                    timeLookingUp += System.currentTimeMillis() - lookupStart;
                    
                    lookupStart = System.currentTimeMillis();
                    long resourceId = ContributorDimension.getResourceIdEID(connection, odsSchema, memberUniqueId);
                    timeLookingUp += System.currentTimeMillis() - lookupStart;

                    // A -1 from either lookup means no matching team role or contributor was found
                    // in the ODS, so the row is counted as ignored instead of being written.
                    if (teamRoleId == -1L || resourceId == -1L) {
                        ignored++;
                        
                        continue;
                    }

                    // The pair is added only when absent, so a pair seen twice in one run or
                    // across runs is written once.
                    insertRecord(teamRoleId, resourceId);
                }
            }

            catch (Exception e) {
                // Any exception ends the run with false; pairs inserted before it stay, since this
                // class issues no commit or rollback.
                logger.error(e.getMessage(), e);
                succeeded = false;
                return false;
            }
            finally {
                try {
                    // Statistics on the lookup table are refreshed on every exit from the try; a
                    // failure here is only logged.
                    dwService.updateStatistics(connection, odsSchema, "TEAM_ROLE_MEMBER_LOOKUP"); //$NON-NLS-1$
                } catch (TeamRepositoryException e) {
                    logger.error(e.getMessage(), e);
                }
                
                try {
                    if (r != null) {
                        r.close();
                    }
                    if (s != null) {
                        s.close();
                    }
                    closeStatements(existsStatement, insertStatement);
                }
                catch (Exception e) {
                    // A close failure returns false and skips the log lines below.
                    succeeded = false;
                    return false;
                }
                
                // On a clean run selected equals inserted plus ignored plus the pairs that were
                // already present.
                EtlLoggingUtil.logEtlRecords(logger, inserted, selected, updated);
                EtlLoggingUtil.logEtlRecordsIgnored(logger, ignored);
                totalTime = System.currentTimeMillis() - startTime;
                EtlLoggingUtil.logEtlBuildTimes(logger, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
                EtlLoggingUtil.logEtlBuildFinished(logger, this.getClass().getSimpleName(), succeeded);
            }
        }
        
        // Reached only when a connection is null.
        return false;
    }

    /**
     * Checks with existsStatement and inserts only when the count is 0; a count of 1 or more
     * leaves the table as is and changes no counter, so such rows appear in neither inserted nor
     * ignored.
     */
    private void insertRecord(long teamRoleId, long resourceId) throws SQLException {
        ResultSet r = null;
        
        long count = 0L;
        
        long lookupStart = System.currentTimeMillis();
        try {
            existsStatement.setLong(1, teamRoleId);
            existsStatement.setLong(2, resourceId);
            r = existsStatement.executeQuery();
            
            if (r.next()) {
                count = r.getLong(1);
            }
        }
        finally {
            if (r != null) {
                r.close();
            }
            
            // Recorded in finally, so the check is timed even when the query throws.
            timeLookingUp += System.currentTimeMillis() - lookupStart;
        }
        
        if (count == 0) {
            insertStatement.setLong(1, teamRoleId);
            insertStatement.setLong(2, resourceId);
            long insertStart = System.currentTimeMillis();
            insertStatement.execute();
            inserted++;
            timeInserting += System.currentTimeMillis() - insertStart;
        }
    }
    
    /**
     * Closes the non-null statements in order; the first SQLException propagates to execute's
     * finally, which then returns false.
     */
    private void closeStatements(PreparedStatement ...statements) throws SQLException {
        for (PreparedStatement s : statements) {
            if (s != null) {
                s.close();
            }
        }
    }

}
