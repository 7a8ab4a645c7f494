/*
 * Fills the shared warehouse tables for contributors, project areas, team areas, development
 * lines, iterations and time, and records size statistics per snapshot. A refresh runs
 * updateSnapshot. It first loads contributors from a data query, then walks each fetched project
 * area, writing its row followed by its team-area tree, development lines and iteration tree, and
 * finally appends one "Unassigned" row per process table. updateStatistics writes a TIME row, a
 * SNAPSHOT fact and one TABLE fact per plain table of the named snapshot, reading sizes and row
 * counts through raw SQL. Fact ids for both fact tables are drawn and stored under one shared
 * lock.
 */
package com.ibm.team.datawarehouse.service.internal.common;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.ISnapshotService;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.datawarehouse.service.IWritableDataRow;
import com.ibm.team.datawarehouse.service.common.ICommonSnapshotService;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Overrides three hooks of AbstractSnapshotService; the public methods add time records and
 * snapshot statistics.
 */
public class CommonSnapshotService extends AbstractSnapshotService implements ICommonSnapshotService {	
  /**
   * Guards the pairing of getNextFactId with storeTableRecord for the SNAPSHOT and TABLE facts, so
   * two threads using this instance cannot take the same id between reading it and storing the
   * row.
   */
  private final Object lock = new Object();

  public CommonSnapshotService() {
    super();
  }

  /**
   * Writes one TIME row for the given epoch milliseconds, with calendar fields computed in GMT
   * whatever the server's zone. Columns are set by position, so they must match the field order of
   * the TIME descriptor.
   */
  public void createOneTimeRecord(long time) throws TeamRepositoryException {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    cal.setTimeInMillis(time);
    
    ITableDescriptor table = getTableDescriptor("TIME"); //$NON-NLS-1$
    
    IWritableDataRow tableRecord = createTableRecord(table);
    tableRecord.setLong(0, cal.getTimeInMillis());
    tableRecord.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
    tableRecord.setInt(2, cal.get(Calendar.DATE));
    // WEEK_OF_YEAR follows the first-day-of-week rules of the default locale that
    // Calendar.getInstance picked up.
    tableRecord.setInt(3, cal.get(Calendar.WEEK_OF_YEAR));
    // Calendar.MONTH is zero-based, so a time in March stores 2 here, while DATE above is the day
    // of the month.
    tableRecord.setInt(4, cal.get(Calendar.MONTH));
    tableRecord.setInt(5, cal.get(Calendar.YEAR));
    
    storeTableRecord(table, tableRecord);
  }
  
  /**
   * Records one statistics pass for a snapshot: a TIME row, a SNAPSHOT fact keyed by that time and
   * name, then a TABLE fact for each qualifying table, each carrying the new snapshot's fact id.
   */
  public void updateStatistics(String snapshotName, long time) throws TeamRepositoryException {
    createOneTimeRecord(time);
    
    ITableDescriptor snapshotFact = getTableDescriptor("SNAPSHOT"); //$NON-NLS-1$
    IWritableDataRow record = createTableRecord(snapshotFact);
    record.setLong("TIME_ID", time); //$NON-NLS-1$
    record.setString("SNAPSHOT_NAME", snapshotName); //$NON-NLS-1$
    long snapshotId;
    // The id must be known before the loop below, since each TABLE fact stores it as SNAPSHOT_ID.
    synchronized (lock) {
      snapshotId= getNextFactId(snapshotFact);
      record.setLong("FACT_ID", snapshotId); //$NON-NLS-1$
      storeTableRecord(snapshotFact, record);
    }

    ITableDescriptor tableFact= getTableDescriptor("TABLE"); //$NON-NLS-1$
    ISnapshotService snapshotService = getSnapshotService(snapshotName);
    // Only plain tables are measured. Views, item descriptors and data descriptors are skipped, so
    // each remaining descriptor yields exactly one TABLE fact.
    for (ITableDescriptor t : snapshotService.getSnapshotDescriptor().getTableDescriptors()) {
      if (t instanceof IViewDescriptor)
        continue;
      if (t instanceof IItemDescriptor)
        continue;
      if (t instanceof IDataDescriptor)
        continue;
      updateStatistics(tableFact, t, snapshotId);
    }
  }

  /**
   * Refresh order is contributors first, then process tables. Each query is given SINCE_FOREVER as
   * its modified-after argument.
   */
  @Override
  protected void updateSnapshot() throws TeamRepositoryException {
    populateContributorTable();
    populateProcessTables();
  }

  /**
   * The two statistics fact tables answer false and every other table name answers true. The
   * comparison is case-sensitive.
   */
  @Override
  protected boolean moveWithProject(String tableName) {
    if (tableName.equals("SNAPSHOT") || tableName.equals("TABLE")) //$NON-NLS-1$ //$NON-NLS-2$
      return false;
    return true;
  }

  /**
   * Fires the event once per snapshot name known to the warehouse service. With no snapshots,
   * nothing is fired.
   */
  @Override
  protected void notifyListeners(String event) throws TeamRepositoryException {
    IInternalDataWarehouseService dataWarehouseService = getDataWarehouseService();
    String[] snapshotNames = dataWarehouseService.fetchAllSnapshotNames();
    for (String snapshotName : snapshotNames) {
      dataWarehouseService.fireEvent(snapshotName, event);
    }
  }
  
  /**
   * Loads contributor rows from the data query, whose selected columns are item id, user id, name
   * and archived, then adds one synthetic row keyed by NULL_ID.
   */
  private void populateContributorTable() throws TeamRepositoryException {
    ITableDescriptor table = getTableDescriptor("CONTRIBUTOR"); //$NON-NLS-1$
    createTableRecordsFromQuery(table, getContributorTableQuery(), SINCE_FOREVER);
    
    //Add Unassigned owner
    IWritableDataRow nullContribRow = createTableRecord(table);
    nullContribRow.setUUID("CONTRIBUTOR_ITEMID", NULL_ID); //$NON-NLS-1$
    nullContribRow.setString("CONTRIBUTOR_USERID", "Unassigned"); //$NON-NLS-1$
    nullContribRow.setString("CONTRIBUTOR_NAME", "Unassigned"); //$NON-NLS-1$
    nullContribRow.setBoolean("CONTRIBUTOR_ARCHIVED", false); //$NON-NLS-1$
    storeTableRecord(table, nullContribRow);
  }
  
  private void populateProcessTables() throws TeamRepositoryException {
    ITableDescriptor projectAreaTable = getTableDescriptor("PROJECT_AREA"); //$NON-NLS-1$
    ITableDescriptor teamAreaTable = getTableDescriptor("TEAM_AREA"); //$NON-NLS-1$
    ITableDescriptor devLineTable = getTableDescriptor("DEV_LINE"); //$NON-NLS-1$
    ITableDescriptor iterationTable = getTableDescriptor("ITERATION"); //$NON-NLS-1$
    
    // The iterator is closed in finally, so the query's resources are released even when a fetch
    // or store throws. The Unassigned rows below are written only if the loop completes.
    ResultIterator i = new ResultIterator(getQueryService(), getProjectAreaTableQuery(), new Object[] { SINCE_FOREVER });
    try {
      while (i.hasNext()) {
        IItemHandle itemHandle = i.next();
        IProjectArea projectArea = (IProjectArea)fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
        
        // A project area that fetchItem returns as null is skipped entirely, including its teams,
        // lines and iterations.
        if (projectArea == null)
          continue;
        
        populateProjectAreaTable(projectAreaTable, projectArea);

        // With no hierarchy snapshot, the project area keeps its own row but gets no team-area,
        // development-line or iteration rows.
        ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchySnapshot();
        if (teamAreaHierarchy == null) {
          // Skip remaining entity layer
          continue;
        }
        
        Collection teamAreas = teamAreaHierarchy.getRoots();
        
        // Team-area names start from an empty prefix, so root names come out as "/Name".
        populateTeamAreaTable(teamAreaTable, teamAreaHierarchy, teamAreas, "");  //$NON-NLS-1$
        populateDevLineTable(devLineTable, projectArea.getDevelopmentLines());
        populateIterationTable(iterationTable, projectArea);
      }
    } finally {
      i.close();
    }
    
//  Add Unassigned rows
    IWritableDataRow nullProjectAreaRow = createTableRecord(projectAreaTable);
    // These placeholder rows are written once per refresh, after all real rows, each keyed by
    // NULL_ID.
    nullProjectAreaRow.setUUID("PROJECT_AREA_ITEMID", NULL_ID); //$NON-NLS-1$
    nullProjectAreaRow.setString("PROJECT_AREA_NAME", "Unassigned"); //$NON-NLS-1$
    nullProjectAreaRow.setBoolean("PROJECT_AREA_ARCHIVED", false); //$NON-NLS-1$
    storeTableRecord(projectAreaTable, nullProjectAreaRow);
    
    IWritableDataRow nullTeamAreaRow = createTableRecord(teamAreaTable);
    nullTeamAreaRow.setUUID("TEAM_AREA_ITEMID", NULL_ID); //$NON-NLS-1$
    nullTeamAreaRow.setString("TEAM_AREA_NAME", "Unassigned"); //$NON-NLS-1$
    nullTeamAreaRow.setBoolean("TEAM_AREA_ARCHIVED", false); //$NON-NLS-1$
    storeTableRecord(teamAreaTable, nullTeamAreaRow);
    
    IWritableDataRow nullDevLineRow = createTableRecord(devLineTable);
    nullDevLineRow.setUUID("DEV_LINE_ITEMID", NULL_ID); //$NON-NLS-1$
    nullDevLineRow.setString("DEV_LINE_NAME", "Unassigned"); //$NON-NLS-1$
    nullDevLineRow.setBoolean("DEV_LINE_ARCHIVED", false); //$NON-NLS-1$
    storeTableRecord(devLineTable, nullDevLineRow);
    
    IWritableDataRow nullIterationRow = createTableRecord(iterationTable);
    nullIterationRow.setUUID("ITERATION_ITEMID", NULL_ID); //$NON-NLS-1$
    nullIterationRow.setString("ITERATION_ID", "Unassigned"); //$NON-NLS-1$
    nullIterationRow.setString("ITERATION_NAME", "Unassigned"); //$NON-NLS-1$
    nullIterationRow.setBoolean("ITERATION_ARCHIVED", false); //$NON-NLS-1$
    nullIterationRow.setUUID("PROJECT_AREA_ID", NULL_ID); //$NON-NLS-1$
    // Epoch-zero dates match the fallback used for iterations that have no start or end date.
    nullIterationRow.setTimestamp("STARTDATE", new Timestamp(0));     //$NON-NLS-1$
    nullIterationRow.setTimestamp("ENDDATE", new Timestamp(0)); //$NON-NLS-1$
    storeTableRecord(iterationTable, nullIterationRow);
  }

  /**
   * Stores one row per fetched project area with its item id, name and archived flag.
   */
  private void populateProjectAreaTable(ITableDescriptor projectAreaTable, IProjectArea projectArea) throws TeamRepositoryException {
    IWritableDataRow projectAreaRow = createTableRecord(projectAreaTable);
    projectAreaRow.setUUID("PROJECT_AREA_ITEMID", projectArea.getItemId()); //$NON-NLS-1$
    projectAreaRow.setString("PROJECT_AREA_NAME", projectArea.getName()); //$NON-NLS-1$
    projectAreaRow.setBoolean("PROJECT_AREA_ARCHIVED", projectArea.isArchived()); //$NON-NLS-1$
    storeTableRecord(projectAreaTable, projectAreaRow);
  }

  /**
   * Walks the team-area tree depth first, storing each area before recursing into its children
   * with the area's full path as the new prefix. A team area that fetches as null is skipped along
   * with its whole subtree, because its children are visited only from inside the non-null branch.
   */
  private void populateTeamAreaTable(ITableDescriptor teamAreaTable, ITeamAreaHierarchy teamAreaHierarchy, Collection teamAreas, String prefix) throws TeamRepositoryException {
    if (teamAreaHierarchy == null)
      return;
    
    for (Iterator i = teamAreas.iterator(); i.hasNext(); ) {
      ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)i.next();
      ITeamArea teamArea = (ITeamArea)fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
      
      if (teamArea != null) {
        IWritableDataRow teamAreaRow = createTableRecord(teamAreaTable);
        // The name is trimmed and appended after a slash. For example, prefix "/Dev" and name " UI
        // " give "/Dev/UI", and a child "Web" then becomes "/Dev/UI/Web".
        String teamAreaName = new StringBuilder(String.valueOf(prefix)).append('/').append(teamArea.getName().trim()).toString();
        teamAreaRow.setUUID("TEAM_AREA_ITEMID", teamArea.getItemId()); //$NON-NLS-1$
        teamAreaRow.setString("TEAM_AREA_NAME", teamAreaName); //$NON-NLS-1$
        teamAreaRow.setBoolean("TEAM_AREA_ARCHIVED", teamArea.isArchived()); //$NON-NLS-1$
        storeTableRecord(teamAreaTable, teamAreaRow);
        
        Collection children = teamAreaHierarchy.getChildren(teamAreaHandle);
        populateTeamAreaTable(teamAreaTable, teamAreaHierarchy, children, teamAreaName);
      }
    }
  }

  /**
   * A null array writes nothing, and null fetch results are skipped one by one, so the table holds
   * a row for each line that could be fetched.
   */
  private void populateDevLineTable(ITableDescriptor devLineTable, IDevelopmentLineHandle[] developmentLines) throws TeamRepositoryException {
    if (developmentLines == null)
      return;

    for (IDevelopmentLineHandle h: developmentLines) {
      IDevelopmentLine devLine = (IDevelopmentLine)fetchItem(h, IRepositoryItemService.COMPLETE);
      
      if (devLine != null) {
        IWritableDataRow devLineRow = createTableRecord(devLineTable);
        devLineRow.setUUID("DEV_LINE_ITEMID", devLine.getItemId()); //$NON-NLS-1$
        devLineRow.setString("DEV_LINE_NAME", devLine.getName()); //$NON-NLS-1$
        devLineRow.setBoolean("DEV_LINE_ARCHIVED", devLine.isArchived()); //$NON-NLS-1$
        storeTableRecord(devLineTable, devLineRow);
      }
    }
  }

  /**
   * Writes iterations only when the project area has process data; otherwise it returns before any
   * fetch. Lines are fetched in bulk through the item-service iterator, null lines are skipped,
   * and each line's top-level iterations go to the recursive overload.
   */
  private void populateIterationTable(ITableDescriptor iterationTable, IProjectArea projectArea) throws TeamRepositoryException {
    Map processData = projectArea.getProcessData();
    if (processData == null) {
      return;
    }
    IDevelopmentLineHandle[] lineHandles = projectArea.getDevelopmentLines();
    IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getItemService(), lineHandles, null);
    while (i.hasNext()) {
      IDevelopmentLine line = (IDevelopmentLine) i.next();
      if (line == null) {
        continue;
      }
      IIterationHandle[] projectPhasesHandles = line.getIterations();
      
      IItemServiceIterator j = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getItemService(), projectPhasesHandles, null);
      while (j.hasNext()) {
        IIteration iteration = (IIteration) j.next();
        populateIterationTable(iterationTable, projectArea, iteration);
      }
    }
  }

  /**
   * Recursive step that stores a row only for iterations with a deliverable, then descends into
   * child iterations through another fetch iterator. A null iteration ends that branch.
   */
  private void populateIterationTable(ITableDescriptor iterationTable, IProjectArea projectArea, IIteration iteration) throws TeamRepositoryException {
    if (iteration == null)
      return;
    
    if (iteration.hasDeliverable()) {
      String iterationId = iteration.getId();
      // A deliverable iteration with a blank id returns here, so neither it nor any of its
      // children get rows.
      if (iterationId == null || iterationId.trim().length() == 0)
        return;
      String iterationName = iteration.getName();
      // Blank names fall back to the id; for example, id "I1" with name "  " stores ITERATION_NAME
      // "I1".
      if (iterationName == null || iterationName.trim().length() == 0)
        iterationName = iterationId;
      
      Timestamp startDate;
      // Missing dates become epoch-zero timestamps rather than nulls.
      if (iteration.getStartDate() != null)
        startDate = new Timestamp(iteration.getStartDate().getTime());
      else
        startDate = new Timestamp(0);
      
      Timestamp endDate;
      if (iteration.getEndDate() != null)
        endDate = new Timestamp(iteration.getEndDate().getTime());
      else
        endDate = new Timestamp(0);
      
      IWritableDataRow iterationRow = createTableRecord(iterationTable);
      iterationRow.setUUID("ITERATION_ITEMID", iteration.getItemId()); //$NON-NLS-1$
      iterationRow.setString("ITERATION_ID", iterationId); //$NON-NLS-1$
      iterationRow.setString("ITERATION_NAME", iterationName); //$NON-NLS-1$
      iterationRow.setBoolean("ITERATION_ARCHIVED", iteration.isArchived()); //$NON-NLS-1$
      iterationRow.setUUID("PROJECT_AREA_ID", projectArea.getItemId()); //$NON-NLS-1$
      iterationRow.setTimestamp("STARTDATE", startDate);     //$NON-NLS-1$
      iterationRow.setTimestamp("ENDDATE", endDate); //$NON-NLS-1$
      storeTableRecord(iterationTable, iterationRow);
    }
    
    // Iterations without a deliverable still reach this point, so their children are still
    // visited.
    IIterationHandle[] children = iteration.getChildren();
    
    IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getItemService(), children, null);
    while (i.hasNext()) {
      IIteration child = (IIteration) i.next();
      populateIterationTable(iterationTable, projectArea, child);
    }
  }

  /**
   * Selects the four contributor columns and filters on modified after a single date-time
   * argument, which populateContributorTable supplies as SINCE_FOREVER.
   */
  private IDataQuery getContributorTableQuery() {
    BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
    IDataQuery query = IDataQuery.FACTORY.newInstance(c);
    query.select(c.itemId());
    query.select(c.userId());
    query.select(c.name());
    query.select(c.archived());
    query.filter(c.modified()._gt(query.newDateTimeArg()));
    return query;
  }

  /**
   * Returns project-area handles filtered on modified after one date-time argument.
   * populateProcessTables passes SINCE_FOREVER and fetches each handle completely.
   */
  private IItemQuery getProjectAreaTableQuery() {
    BaseProjectAreaQueryModel.ProjectAreaQueryModel p = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
    IItemQuery query = IItemQuery.FACTORY.newInstance(p);
    query.filter(p.modified()._gt(query.newDateTimeArg()));
    return query;
  }  
  
  /**
   * Builds one TABLE fact for a table. Size and row count are measured before taking the lock, so
   * only id allocation and storage are serialized.
   */
  private void updateStatistics(ITableDescriptor tableFact, ITableDescriptor table,long snapshotId) throws TeamRepositoryException {
    IWritableDataRow record = createTableRecord(tableFact);
    record.setLong("SNAPSHOT_ID", snapshotId); //$NON-NLS-1$
    record.setString("TABLE_NAME", table.getName()); //$NON-NLS-1$
    record.setLong("TOTAL_SIZE", getTotalSize(table)); //$NON-NLS-1$
    record.setLong("ROW_COUNT", getRowCount(table)); //$NON-NLS-1$
    synchronized (lock) {
      record.setLong("FACT_ID", getNextFactId(tableFact)); //$NON-NLS-1$
      storeTableRecord(tableFact, record);
    }
  }
  
  /**
   * Sums the stored lengths with one SELECT per counted field inside a single read transaction,
   * then reports the total divided by 1024. A SQLException from any field aborts the whole
   * measurement as a TeamRepositoryException.
   */
  private long getTotalSize(final ITableDescriptor table) throws TeamRepositoryException {
    long size = (Long) read(new ITransactionRunner.IRunnable() {
      public Object run(Connection connection) throws TeamRepositoryException {
        long size = 0;
        for (IFieldDescriptor field: table.getFieldDescriptors()) {
          // Fields carrying this flag are not counted
          if ((field.getFlags() & 0x100000) != 0)
            continue;
          
          try {
            long columnSize = 0;
            Statement selectTableStmt = null;
            ResultSet resultSet = null;
            try {
              selectTableStmt = connection.createStatement();
              resultSet = selectTableStmt.executeQuery(getSizeStatement(table, field));
              // If an empty table or all-NULL column makes SUM return SQL NULL, JDBC getLong reads
              // it as 0; a missing row also leaves 0.
              if (resultSet.next())
                columnSize = resultSet.getLong(1);
            } finally {
              if (resultSet != null)
                resultSet.close();
              if (selectTableStmt != null)
                selectTableStmt.close();
            }
            size += columnSize;
          } catch (SQLException e) {
            throw new TeamRepositoryException(e);
          }
        }
        // Integer division truncates: field totals of 1500 and 1000 give 2500, stored as 2.
        return size / 1024;
      }
    });
    return size;
  }
  
  /**
   * Runs SELECT COUNT(*) in a read transaction, closing the result set before the statement. SQL
   * errors surface as TeamRepositoryException.
   */
  private long getRowCount(final ITableDescriptor table) throws TeamRepositoryException {
    long rowCount = (Long) read(new ITransactionRunner.IRunnable() {
      public Object run(Connection connection) throws TeamRepositoryException {
        try {
          long count = 0;
          Statement selectTableStmt = null;
          ResultSet resultSet = null;
          try {
            selectTableStmt = connection.createStatement();
            resultSet = selectTableStmt.executeQuery(getCountStatement(table));
            if (resultSet.next())
              count = resultSet.getLong(1);
          } finally {
            if (resultSet != null)
              resultSet.close();
            if (selectTableStmt != null)
              selectTableStmt.close();
          }
          return count;
        } catch (SQLException e) {
          throw new TeamRepositoryException(e);
        }
      }
    });
    return rowCount;
  }

  /**
   * Builds a single-column query. For example, on a provider named SQLSERVER whose big-int type is
   * BIGINT, it reads SELECT SUM(CAST(DATALENGTH(col) AS BIGINT)) FROM the table's qualified name.
   */
  private String getSizeStatement(ITableDescriptor table, IFieldDescriptor field) throws TeamRepositoryException {
    final String BIG_INT = getBigIntKeyword();
    StringBuffer selectStatement = new StringBuffer(200);
    // Casting each length to the provider's big-integer type makes SUM accumulate in that type
    // rather than in the length function's own type.
    selectStatement.append("SELECT SUM(CAST(" + getLengthKeyword() + "(" + field.getDbName() + ") AS " + BIG_INT + ")) FROM ");  //$NON-NLS-1$ //$NON-NLS-2$
    selectStatement.append(table.getQualifiedDbName());
    return selectStatement.toString();
  }

  private String getCountStatement(ITableDescriptor table) {
    StringBuffer selectStatement = new StringBuffer(200);
    selectStatement.append("SELECT COUNT(*) FROM ");  //$NON-NLS-1$
    selectStatement.append(table.getQualifiedDbName());
    return selectStatement.toString();
  }
  
  /**
   * Asks the database provider for its column type name for java.sql.Types.BIGINT, so the CAST
   * uses that dialect's spelling.
   */
  private String getBigIntKeyword() throws TeamRepositoryException {
    return getPersistentMappingService().getDbProvider().getColumnType(Types.BIGINT);
  }

  /**
   * Only a provider whose name equals SQLSERVER, ignoring case, uses DATALENGTH; all others use
   * LENGTH.
   */
  private String getLengthKeyword() throws TeamRepositoryException {
    if (getPersistentMappingService().getDbProvider().getName().equalsIgnoreCase("SQLSERVER")) //$NON-NLS-1$
      return "DATALENGTH"; //$NON-NLS-1$
    return "LENGTH"; //$NON-NLS-1$
  }

  /**
   * Looked up through getService on each call and used by both keyword helpers.
   */
  private IPersistentMappingService getPersistentMappingService() {
    return getService(IPersistentMappingService.class);
  }
}
