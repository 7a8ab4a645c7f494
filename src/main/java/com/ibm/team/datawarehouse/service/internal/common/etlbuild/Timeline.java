/*
 * Loads development lines from the data mart view DevelopmentLine into the ODS TIMELINE table,
 * inserting unseen rows and updating those already present. execute streams rows from the rds
 * connection, resolves each project area to a project id, skips rows whose project is not in the
 * ODS and passes the rest to processRecord. processRecord finds an existing TIMELINE_ID by
 * EXTERNAL_KEY2 alone, which holds the item id, and calls insertRecord, which assigns
 * MAX(TIMELINE_ID) + 1, or updateRecord. The four prepared statements, counters and timers are
 * instance fields shared by these methods; execute prepares the statements before the loop, closes
 * them in its finally block and never resets the counters between calls.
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

public class Timeline {

    /**
     * Row counts for the final log; ignored counts rows whose project area had no project id.
     */
    private long selected;
    private long updated;
    private long inserted;
    private long ignored;
    /**
     * Millisecond totals summed over the run; the project lookup, the existence check and the MAX
     * query all add to timeLookingUp.
     */
    private long timeUpdating;
    private long timeInserting;
    private long timeLookingUp;
    private long fetchTime;
    private long totalTime;

    /**
     * Prepared in execute on the ODS connection and reused for each row.
     */
    private PreparedStatement insertStatement; 
    private PreparedStatement updateStatement;
    private PreparedStatement processStatement;
    private PreparedStatement maxIdStatement;
    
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
                // An existing timeline is matched on its item id alone, unlike TEAM_ROLE, which
                // needs both the team area and the role.
                processStatement = connection.prepareStatement(
                        String.format("SELECT \"TIMELINE_ID\" FROM \"%s\".\"TIMELINE\" WHERE \"EXTERNAL_KEY2\" = ?", odsSchema));  //$NON-NLS-1$
                maxIdStatement = connection.prepareStatement(
                        String.format("SELECT MAX(\"TIMELINE_ID\") FROM \"%s\".\"TIMELINE\"", odsSchema));  //$NON-NLS-1$
                
                // This column order fixes the parameter indexes used in insertRecord; a new column
                // has to be added in both places.
                insertStatement = connection.prepareStatement(
                        String.format("INSERT INTO \"%s\".\"TIMELINE\" (", odsSchema) +  //$NON-NLS-1$
                        "\"TIMELINE_ID\", " +  //$NON-NLS-1$
                        "\"NAME\", " + //$NON-NLS-1$
                        "\"EXTERNAL_KEY2\", " + //$NON-NLS-1$
                        "\"ISSOFTDELETED\", " + //$NON-NLS-1$
                        "\"REC_DATETIME\", " + //$NON-NLS-1$
                        "\"SOURCE_ID\", " + //$NON-NLS-1$
                        "\"START_DATE\", " + //$NON-NLS-1$
                        "\"END_DATE\", " + //$NON-NLS-1$
                        "\"URL\", " + //$NON-NLS-1$
                        "\"PROJECT_ID\"" + //$NON-NLS-1$
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); //$NON-NLS-1$
                
                // The SET list likewise fixes the indexes in updateRecord, with TIMELINE_ID in the
                // WHERE clause as the last parameter.
                updateStatement = connection.prepareStatement(
                        String.format("UPDATE \"%s\".\"TIMELINE\" ", odsSchema) + //$NON-NLS-1$
                        "SET \"NAME\" = ?, " + //$NON-NLS-1$
                        "\"EXTERNAL_KEY2\" = ?, " + //$NON-NLS-1$
                        "\"ISSOFTDELETED\" = ?, " + //$NON-NLS-1$
                        "\"REC_DATETIME\" = ?, " + //$NON-NLS-1$
                        "\"SOURCE_ID\" = ?, " + //$NON-NLS-1$
                        "\"START_DATE\" = ?, " + //$NON-NLS-1$
                        "\"END_DATE\" = ?, " + //$NON-NLS-1$
                        "\"URL\" = ?, " + //$NON-NLS-1$
                        "\"PROJECT_ID\" = ? " + //$NON-NLS-1$
                        "WHERE \"TIMELINE_ID\" = ?"); //$NON-NLS-1$
                
                s = rds.createStatement();
                long startFetch = System.currentTimeMillis();

                // Column order here sets the indexes read below: itemId is 1, projectAreaItemId is
                // 7 and DATASOURCE_ID is 10. modifiedSince is inserted as text, not bound.
                r = new XdcResultSet(s.executeQuery(
                        String.format("SELECT itemId, modified, startDate, name, archived, endDate, " + //$NON-NLS-1$
                                "projectAreaItemId, contextId, href, DATASOURCE_ID " + //$NON-NLS-1$
                                "FROM %s.DevelopmentLine where modifiedsince=%s", //$NON-NLS-1$
                                dataMartSchema, modifiedSince)));
                fetchTime += System.currentTimeMillis() - startFetch;
                
                for (;;) {
                    startFetch = System.currentTimeMillis();
                    boolean notDone = r.next();
                    fetchTime += System.currentTimeMillis() - startFetch;
                    
                    if (!notDone) {
                        // Normal end returns true, though a close failure in the finally block
                        // replaces it with false.
                        return true;
                    }

                    selected++;
                    
                    // On Oracle both item id columns are read through the getItemId overload with
                    // 40 and ' '; other vendors use the single-argument form.
                    String itemId = oracle ? r.getItemId(1, 40, ' ') : r.getItemId(1);
                    Timestamp modified = r.getTimestamp(2);
                    Timestamp startDate = r.getTimestamp(3);
                    String name = r.getString(4);
                    // archived is written to ISSOFTDELETED, so archived development lines stay in
                    // TIMELINE, flagged rather than removed.
                    boolean archived = r.getBoolean(5);
                    Timestamp endDate = r.getTimestamp(6);
                    String projectAreaItemId = oracle ? r.getItemId(7, 40, ' ') : r.getItemId(7);
                    String contextId = r.getString(8);
                    String url = r.getString(9);
                    String dataSourceId = r.getString(10);
                    
                    long lookupStart = System.currentTimeMillis();
                    // A project id of -1 means the project area was not found in the ODS; such
                    // rows are counted as ignored and not written.
                    long projectId = ProjectAreaDimension.getProjectId(connection, projectAreaItemId, odsSchema);
                    timeLookingUp += System.currentTimeMillis() - lookupStart;
                    
                    if (projectId != -1L) {
                        processRecord(projectId, itemId, modified, startDate, name, archived, endDate, projectAreaItemId,
                                contextId, url, dataSourceId);
                    }
                    else {
                        ignored++;
                        
                        continue;
                    }
                }
            }
            catch (Exception e) {
                // Any exception ends the run with false; rows already written stay, since this
                // class issues no commit or rollback.
                logger.error(e.getMessage(), e);
                succeeded = false;
                return false;
            }
            finally {
                try {
                    // TIMELINE statistics are refreshed on every exit from the try; an error here
                    // is only logged.
                    dwService.updateStatistics(connection, odsSchema, "TIMELINE"); //$NON-NLS-1$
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
                    
                    closeStatements(insertStatement, updateStatement, processStatement, maxIdStatement);
                }
                catch (Exception e) {
                    // A close failure returns false and skips the log lines below.
                    succeeded = false;
                    return false;
                }

                // On a clean run selected equals inserted plus updated plus ignored.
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
     * Looks up TIMELINE_ID by item id, using only the first match, and inserts when none is found
     * (-1) or updates otherwise. Lookup time stops before the write, so insert and update time are
     * counted on their own.
     */
    private void processRecord(long projectId,
            String itemId, 
            Timestamp modified,
            Timestamp startDate, 
            String name, 
            boolean archived, 
            Timestamp endDate,
            String projectAreaItemId, 
            String contextId, 
            String url, 
            String dataSourceId) throws SQLException {

        ResultSet r = null;
        
        long lookupStart = System.currentTimeMillis();
        try {
            processStatement.setString(1, itemId);
            r = processStatement.executeQuery();
            
            long timelineId = -1L;
            if (r.next()) {
                timelineId = r.getLong(1);
            }
            timeLookingUp += System.currentTimeMillis() - lookupStart;
            
            // For example, an item id first seen now is inserted with the next id; seen again in a
            // later run it finds that id and updates the same row, so TIMELINE_ID stays the same
            // for an item id.
            if (timelineId == -1) {
                insertRecord(projectId, itemId, modified, startDate, name, archived, 
                    endDate, projectAreaItemId, contextId, url, dataSourceId);
            }
            else {
                updateRecord(projectId, timelineId, itemId, modified, startDate, name, archived, endDate, 
                        projectAreaItemId, contextId, url, dataSourceId);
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
     * Takes MAX(TIMELINE_ID) + 1 as the new id. On an empty table MAX yields a NULL that getLong
     * reads as 0, giving id 1; with ids up to 12 the next is 13.
     */
    private void insertRecord(long projectId,
            String itemId, 
            Timestamp modified, 
            Timestamp startDate, 
            String name, 
            boolean archived, 
            Timestamp endDate, 
            String projectAreaItemId, 
            String contextId, 
            String url,  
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
        
        // Indexes follow the INSERT column list: EXTERNAL_KEY2 gets itemId, ISSOFTDELETED gets
        // archived and SOURCE_ID gets the data source id.
        insertStatement.setLong(1, maxId + 1);
        insertStatement.setString(2, name);
        insertStatement.setString(3, itemId);
        insertStatement.setBoolean(4, archived);
        insertStatement.setTimestamp(5, modified);
        insertStatement.setString(6, dataSourceId);
        insertStatement.setTimestamp(7, startDate);
        insertStatement.setTimestamp(8, endDate);
        insertStatement.setString(9, url);
        insertStatement.setLong(10, projectId);

        
        long insertStart = System.currentTimeMillis();
        insertStatement.execute();
        // Counted only after execute returns, so a failed insert is not counted.
        inserted++;
        timeInserting += System.currentTimeMillis() - insertStart;
    }

    /**
     * Overwrites all non-key columns of the row found by processRecord, including EXTERNAL_KEY2
     * with the item id it was matched on and PROJECT_ID with the project resolved for this row;
     * parameter 10 is the key.
     */
    private void updateRecord(long projectId,
            long timelineId, 
            String itemId, 
            Timestamp modified, 
            Timestamp startDate, 
            String name, 
            boolean archived, 
            Timestamp endDate, 
            String projectAreaItemId, 
            String contextId, 
            String url, 
            String dataSourceId) throws SQLException {
        
        updateStatement.setString(1, name);
        updateStatement.setString(2, itemId);
        updateStatement.setBoolean(3, archived);
        updateStatement.setTimestamp(4, modified);
        updateStatement.setString(5, dataSourceId);
        updateStatement.setTimestamp(6, startDate);
        updateStatement.setTimestamp(7, endDate);
        updateStatement.setString(8, url);
        updateStatement.setLong(9, projectId);
        updateStatement.setLong(10, timelineId);

        long updateStart = System.currentTimeMillis();
        updateStatement.execute();
        // Counted only after execute returns.
        updated++;
        timeUpdating += System.currentTimeMillis() - updateStart;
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
