/*
 * Copies team role records from the data mart view TeamAreaRole into the ODS TEAM_ROLE table,
 * inserting rows it has not seen and updating those it has. execute prepares four statements on
 * the ODS connection, streams rows from the rds connection, resolves each team area to a team id
 * and hands each row to processRecord. processRecord looks up an existing TEAM_ROLE_ID by team
 * area item id and role id, then calls insertRecord, which assigns the current maximum id plus
 * one, or updateRecord. The prepared statements, counters and timers are instance fields shared by
 * these methods, so execute must prepare the statements before any of them runs, and counters are
 * never reset, so a second call on one instance adds to the first call's totals.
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
import java.sql.Timestamp;

import org.apache.commons.logging.Log;

public class TeamAreaRole {

    /**
     * Row counts for the final log: rows read from the data mart, rows updated and rows inserted.
     */
    private long selected;
    private long updated;
    private long inserted;
    /**
     * Millisecond totals summed across the run for each phase; totalTime is set once at the end
     * from startTime.
     */
    private long timeUpdating;
    private long timeInserting;
    private long timeLookingUp;
    private long fetchTime;
    private long totalTime;
    
    /**
     * Prepared in execute on the ODS connection, reused for every row and closed in execute's
     * finally block.
     */
    private PreparedStatement insertStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement processStatement;
    private PreparedStatement maxIdStatement;
    
    public boolean execute(
            Connection connection, 
            Connection rds, 
            String odsSchema, 
            String calmSchema,
            String dwSchema, 
            String dataMartSchema, 
            String resourceGroupId, 
            String modifiedSince, 
            Log logger,
            String dbVendor, 
            IInternalDataWarehouseService dwService) {
        
        EtlLoggingUtil.logEtlBuildStarted(logger, this.getClass().getSimpleName());
        long startTime = System.currentTimeMillis();
        boolean succeeded = true;
        
        // With either connection null, nothing is prepared or read, no statistics are updated and
        // the method falls through to return false after logging only the start.
        if (connection != null && rds != null) {
            // The vendor name is compared case-insensitively, so "oracle" and "Oracle" both choose
            // the Oracle branch; a null dbVendor would throw here, outside the try.
            boolean oracle = dbVendor.compareToIgnoreCase("ORACLE") == 0;
                
            Statement s = null;
            XdcResultSet r = null;
            try {
                // Schema names go inside double quotes, so the database matches them
                // case-sensitively; only the row values are bound as parameters.
                processStatement = connection.prepareStatement(String.format("SELECT \"TEAM_ROLE_ID\" FROM \"%s\".\"TEAM_ROLE\" WHERE \"EXTERNAL_KEY2\" = ? AND \"EXTERNAL_ID\" = ?", odsSchema));  //$NON-NLS-1$
                maxIdStatement = connection.prepareStatement(String.format("SELECT MAX(\"TEAM_ROLE_ID\") FROM \"%s\".\"TEAM_ROLE\"", odsSchema));  //$NON-NLS-1$
                
                insertStatement = connection.prepareStatement(
                        String.format("INSERT INTO \"%s\".\"TEAM_ROLE\" (", odsSchema) +  //$NON-NLS-1$
                                "\"TEAM_ROLE_ID\", " +  //$NON-NLS-1$
                                "\"NAME\", " +  //$NON-NLS-1$
                                "\"TEAM_ID\", " +  //$NON-NLS-1$
                                "\"EXTERNAL_ID\", " +  //$NON-NLS-1$
                                "\"REC_DATETIME\", " +  //$NON-NLS-1$
                                "\"EXTERNAL_KEY2\", " +  //$NON-NLS-1$
                                "\"SOURCE_ID\" " +  //$NON-NLS-1$
                        ") VALUES (?, ?, ?, ?, ?, ?, ?)");
                
                updateStatement = connection.prepareStatement(
                        String.format("UPDATE \"%s\".\"TEAM_ROLE\" ", odsSchema) +  //$NON-NLS-1$
                                "SET \"NAME\" = ?, " +  //$NON-NLS-1$
                                "\"TEAM_ID\" = ?, " +  //$NON-NLS-1$
                                "\"EXTERNAL_ID\" = ?, " +  //$NON-NLS-1$
                                "\"REC_DATETIME\" = ?, " +  //$NON-NLS-1$
                                "\"EXTERNAL_KEY2\" = ?, " +  //$NON-NLS-1$
                                "\"SOURCE_ID\" = ? " +  //$NON-NLS-1$
                                "WHERE \"TEAM_ROLE_ID\" = ?");  //$NON-NLS-1$
                
                s = rds.createStatement();
                long startFetch = System.currentTimeMillis();
                
                // modifiedSince is placed into the WHERE clause as text rather than bound, so the
                // caller passes it already in SQL literal form.
                r = new XdcResultSet(s.executeQuery(
                    String.format("SELECT modified, teamAreaItemId, roleId, roleName, DATASOURCE_ID " + //$NON-NLS-1$
                            "FROM %s.TeamAreaRole where modifiedsince=%s", //$NON-NLS-1$
                            dataMartSchema, modifiedSince)));
                // fetchTime counts both the query itself and each later next() call.
                fetchTime += System.currentTimeMillis() - startFetch;
                
                for (;;) {
                    startFetch = System.currentTimeMillis();
                    boolean notDone = r.next();
                    fetchTime += System.currentTimeMillis() - startFetch;
                    
                    // Normal end of data returns true, but the finally block still runs first; it
                    // updates statistics, closes resources and logs, and if closing throws, its
                    // return false replaces this true.
                    if (!notDone) {
                        return true;
                    }
                    
                    selected++;
                    
                    Timestamp modified = r.getTimestamp(1);
                    // On Oracle the item id is read through the getItemId overload with 40 and '
                    // ', and other vendors use the single-argument form; the resulting string is
                    // both looked up and stored as EXTERNAL_KEY2.
                    String teamAreaItemId = oracle ? r.getItemId(2, 40, ' ') : r.getItemId(2);
                    // The team id is looked up once per row through TeamAreaDimension on the ODS
                    // connection, before processRecord's own lookup.
                    long teamId = TeamAreaDimension.getTeamId(connection, teamAreaItemId, odsSchema);
                    String roleId = r.getString(3);
                    String roleName = r.getString(4);
                    String dataSourceId = r.getString(5);
    
                    processRecord(modified, teamId, roleId, roleName, teamAreaItemId, dataSourceId);
                }
            }
            catch (Exception e) {
                // Any exception from preparing, fetching or writing ends the run; rows already
                // written stay as they are, since this class issues no commit or rollback.
                logger.error(e.getMessage(), e);
                succeeded = false;
                return false;
            }
            finally {
                try {
                    // Statistics for TEAM_ROLE are refreshed on every exit from the try, including
                    // after a failure; an error here is only logged and does not change the
                    // result.
                    dwService.updateStatistics(connection, odsSchema, "TEAM_ROLE"); //$NON-NLS-1$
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
                    // closeStatements skips statements that were never prepared, so a failure
                    // while preparing leaves no null to close.
                    closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);
                }
                catch (Exception e) {
                    // A failure while closing returns false and skips the record and timing logs
                    // below.
                    succeeded = false;
                    return false;
                }
                
                // On a clean run selected equals inserted plus updated, since every row read is
                // written one way or the other.
                EtlLoggingUtil.logEtlRecords(logger, inserted, selected, updated);
                totalTime = System.currentTimeMillis() - startTime;
                EtlLoggingUtil.logEtlBuildTimes(logger, timeInserting, timeUpdating, timeLookingUp, fetchTime, totalTime);
                EtlLoggingUtil.logEtlBuildFinished(logger, this.getClass().getSimpleName(), succeeded);
            }
        }
        
        // Reached only when a connection is null; every path through the try returns from inside
        // it.
        return false;
    }

    /**
     * Picks insert or update for one row by looking up TEAM_ROLE_ID on the pair EXTERNAL_KEY2 and
     * EXTERNAL_ID, which hold the team area item id and the role id. Only the first matching row
     * is used, and -1 means none was found.
     */
    private void processRecord(Timestamp modified, long teamId, String roleId, String roleName, String teamAreaItemId,
            String dataSourceId) throws SQLException {
        
        ResultSet r = null;
        
        long lookupStart = System.currentTimeMillis();
        try {
            processStatement.setString(1, teamAreaItemId);
            processStatement.setString(2, roleId);
            r = processStatement.executeQuery();

            long teamRoleId = -1L;
            if (r.next()) {
                teamRoleId = r.getLong(1);
            }
            
            // Measured before the write, so lookup time excludes the insert or update time that
            // the called method records.
            timeLookingUp += System.currentTimeMillis() - lookupStart;
            
            // For example, a role first seen in this run has no row and is inserted; the same team
            // area and role in a later run finds that id and is updated in place.
            if (teamRoleId == -1L) {
                insertRecord(modified, teamId, roleId, roleName, teamAreaItemId, dataSourceId);
            }
            else {
                updateRecord(teamRoleId, modified, teamId, roleId, roleName, teamAreaItemId, dataSourceId);
            }
        }
        finally {
            // Closed even when the insert or update throws, because the write runs inside this
            // try.
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Inserts one TEAM_ROLE row with id MAX(TEAM_ROLE_ID) + 1, read just before the insert. On an
     * empty table MAX returns one NULL row, which getLong reads as 0, so the first id is 1; with
     * ids up to 57 the next is 58. Earlier inserts of the run are seen by the next MAX query on
     * the same connection.
     */
    private void insertRecord(Timestamp modified, long teamId, String roleId, String roleName, String teamAreaItemId,
            String dataSourceId) throws SQLException {
        
        ResultSet r = null;
        long maxId = -1L;
        
        long lookupStart = System.currentTimeMillis();
        try {
            r = maxIdStatement.executeQuery();
            if (r.next()) {
                maxId = r.getLong(1);
            }
        }
        finally {
            if (r != null) {
                r.close();
            }
            // Counted in finally, so the MAX query is timed even when it throws.
            timeLookingUp += System.currentTimeMillis() - lookupStart;
        }
        
        // Bind order follows the INSERT column list: id, NAME, TEAM_ID, EXTERNAL_ID, REC_DATETIME,
        // EXTERNAL_KEY2, SOURCE_ID.
        insertStatement.setLong(1, maxId + 1);
        insertStatement.setString(2, roleName);
        insertStatement.setLong(3, teamId);
        insertStatement.setString(4, roleId);
        insertStatement.setTimestamp(5, modified);
        insertStatement.setString(6, teamAreaItemId);
        insertStatement.setString(7, dataSourceId);
        long insertStart = System.currentTimeMillis();
        insertStatement.execute();
        // Counted only after execute returns, so a failed insert is not counted.
        inserted++;
        timeInserting += System.currentTimeMillis() - insertStart;
    }

    /**
     * Rewrites every non-key column of the matched row, including the two lookup columns, which
     * get back the values they were matched on; parameter 7 is the WHERE key.
     */
    private void updateRecord(long teamRoleId, Timestamp modified, long teamId, String roleId, String roleName, String teamAreaItemId,
            String dataSourceId) throws SQLException {
        
        updateStatement.setString(1, roleName);
        updateStatement.setLong(2, teamId);
        updateStatement.setString(3, roleId);
        updateStatement.setTimestamp(4, modified);
        updateStatement.setString(5, teamAreaItemId);
        updateStatement.setString(6, dataSourceId);
        updateStatement.setLong(7, teamRoleId);
        long updateStart = System.currentTimeMillis();
        updateStatement.execute();
        updated++;
        timeUpdating += System.currentTimeMillis() - updateStart;
    }
    
    /**
     * Closes the non-null statements in the given order; the first SQLException propagates to
     * execute's finally, which then returns false.
     */
    private void closeStatements(PreparedStatement ...statements) throws SQLException {
        for (PreparedStatement s : statements) {
            if (s != null) {
                s.close();
            }
        }
    }

}
