package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.service.common.ICommonSnapshotService;
import com.ibm.team.datawarehouse.service.internal.nls.Messages;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataField;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.rdb.DbDataValidityUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * This is the base class for {@link ISnapshotService}.
 */
public abstract class AbstractSnapshotService extends AbstractService implements ISnapshotService, ITransactionRunner {
    
    /**
     * Timestamp at epoch millisecond zero, so it is earlier than any later timestamp and can be
     * passed as a since value when no earlier update time exists.
     */
    public static final Timestamp SINCE_FOREVER = new Timestamp(0);
    
    /**
     * setField writes this text in place of a null or empty string and then cuts it to the column
     * size, so STRING columns written through this class never get null or empty text; a field of
     * size 4 would receive "Unas".
     */
    protected static final String UNASSIGNED = "Unassigned"; //$NON-NLS-1$

    /**
     * Batch size for importData: rows are flushed to the database each time this many have been
     * collected, so 25,000 imported rows go out as 10,000, 10,000 and 5,000, each batch in its own
     * write call.
     */
    private static final int MAX_ROWS = 10000;
    
    /** True if the update should stop as soon as possible */
    private volatile boolean stopRequested = false;
    
    /** The snapshot name */
    private String snapshotName = null;
    
    /** The display name */
    private String displayName = null;
    
    /** The snapshot type */
    private SnapshotType snapshotType = SnapshotType.local;
    
    /** The hide flag */
    private boolean hidden = false;
    
    /** Service has been initialized */
    private boolean inited = false;
    
    /** The lock for shared data */
    private final Object lock = new Object();

    /** Update running */
    private boolean updating = false;
    
    /** Stats collected on first update. */
    private boolean statsPending = true;

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.AbstractService#activate()
     */
    @Override
    protected void activate() {
        super.activate();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.AbstractService#deactivate()
     */
    @Override
    protected void deactivate() {
        super.deactivate();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getSnapshotDescriptor()
     */
    public final ISnapshotDescriptor getSnapshotDescriptor() throws TeamRepositoryException {
        // Each call fetches the descriptor anew by the current snapshot name, so
        // getTableDescriptors and getTableDescriptor, which come through here, also call init
        // every time; once inited is set that is a single locked check.
        init();
        return getDataWarehouseService().fetchSnapshotDescriptor(
                IInternalDataWarehouseService.ProviderType.local, getSnapshotName());
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#updateData()
     */
    public final void updateData() throws TeamRepositoryException {
        // Runs one update: the locked block decides whether to run and claims the busy flag, the
        // try block does the work, and the finally block fires the update event and releases the
        // flags, so a caller that returns early leaves no state changed.
        init();
        IInternalDataWarehouseService dataWarehouseService = getDataWarehouseService();
        // Copied from statsPending while holding the lock so the decision to collect database
        // statistics is fixed for this run even if another thread later changes the flag.
        boolean collectStats;
        synchronized(lock){
            IInternalDataWarehouseService.ProviderType provider = dataWarehouseService.getProviderType();
            IInternalDataWarehouseService.DataSource source = dataWarehouseService.getReportingDataSource();
            boolean run;
            // Decision by snapshot type: both always runs; local runs when the provider or the
            // reporting data source is local; remote runs when either is remote; any other value
            // never runs. For example, a local snapshot on a remote provider whose reporting
            // source is local still runs.
            if (snapshotType.equals(SnapshotType.both)) {
                run = true;
            } else if (snapshotType.equals(SnapshotType.local)) {
                run = provider.equals(IInternalDataWarehouseService.ProviderType.local) || 
                source.equals(IInternalDataWarehouseService.DataSource.local);
            } else if (snapshotType.equals(SnapshotType.remote)) {
                run = provider.equals(IInternalDataWarehouseService.ProviderType.remote) || 
                source.equals(IInternalDataWarehouseService.DataSource.remote);
            } else {
                run = false;
            }
            // All four early returns happen inside the lock and before updating is set, so a
            // skipped call fires no event and does not clear statsPending or a pending stop
            // request.
            if (!run) {
                return;
            } else if (!dataWarehouseService.isDataWarehouseJobsEnabled()) {
                return;
            } else if (dataWarehouseService.isReadOnlyMode()) {
                return;
            } else if (updating) {
                return;
            }
            // Setting the flag in the same locked block as the check means two concurrent callers
            // cannot both pass; the second sees updating and returns, and fixupData, exportData
            // and importData see it too.
            updating = true;
            collectStats = statsPending;
        }
        try {
            // A stopExecuting call made while no update was running leaves stopRequested set, so a
            // later update throws OperationCanceledException here; the finally block then clears
            // the flag for the run after that.
            stopIfRequested();
            // Taken before updateSnapshot so the time handed to updateStatistics marks the start
            // of this run, not its end.
            long time = System.currentTimeMillis();
            updateSnapshot();
            if (allowStatisticsUpdate()) {
                // Skipped when a subclass overrides allowStatisticsUpdate to return false; the
                // default always updates.
                getCommonSnapshotService().updateStatistics(getSnapshotName(), time);
            }
            // Only the run that copied statsPending as true reaches this; since the finally block
            // clears statsPending after any run, including failed or cancelled ones,
            // collectStatistics is attempted at most once per instance.
            if (collectStats) {
                dataWarehouseService.collectStatistics(getSnapshotName());
            }
        } finally {
            // Listeners hear about the run even when updateSnapshot threw or was cancelled,
            // because this sits in the finally block ahead of the flag reset.
            notifyListeners(getSnapshotUpdateEvent());
            synchronized(lock){
                updating = false;
                // Cleared whether or not the run succeeded, so statistics are never collected
                // again by this instance.
                statsPending = false;
                stopRequested = false;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#fixupData()
     */
    public final void fixupData() throws TeamRepositoryException {
        // Shares the updating flag with updateData so the two never overlap, but unlike updateData
        // it ignores snapshot type, job enablement and read-only mode, fires no event and leaves
        // statsPending untouched.
        init();
        synchronized(lock){
            if (updating) {
                return;
            }
            // Claimed under the lock in the same block as the check, so a concurrent updateData or
            // fixupData returns at once.
            updating = true;
        }
        try {
            // The default fixupSnapshot does nothing, so without an override this only toggles the
            // busy flag.
            fixupSnapshot();
        } finally {
            // Resets the busy flag and any pending stop even when fixupSnapshot throws, so the
            // next update or fixup can run.
            synchronized(lock){
                updating = false;
                stopRequested = false;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#isDataUpdateInProgress()
     */
    public boolean isDataUpdateInProgress() throws TeamRepositoryException {
        // Reads the shared flag under the lock so callers see the value written by whichever
        // thread last ran updateData or fixupData.
        init();
        synchronized(lock){
            return updating;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#exportData(java.io.OutputStream,long)
     */
    public final long exportData(OutputStream stream, long recordCount) throws TeamRepositoryException {
        // The stream must be given; the record count may be zero, which means no limit.
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        init();
        synchronized(lock){
            // Export is refused while an update or fixup holds the busy flag; the check happens
            // once, at the start.
            if (updating) {
                throw new TeamRepositoryException(Messages
                        .getString("AbstractSnapshotService.0")); //$NON-NLS-1$
            }
        }
        // An existing DataOutputStream is used as is; anything else is wrapped so writeUTF and
        // writeLong are available.
        final DataOutputStream dataStream = (stream instanceof DataOutputStream) ? (DataOutputStream) stream : new DataOutputStream(stream);
        // Zero becomes -1, the marker the visitor below reads as "no limit".
        final long count = (recordCount == 0) ? -1 : recordCount;
        try {
            // One-element arrays give the anonymous visitor counters it can change, since captured
            // locals must be effectively final; exportCount spans all tables while index restarts
            // per table.
            final long[] exportCount = { 0 };
            // Stream layout per table: its name as UTF, then for each row a long row index
            // followed by the fields written by exportFields, then -1; after the last table a lone
            // "#" ends the stream. importData reads exactly this layout.
            for (final ITableDescriptor table : getTableDescriptors()) {
                stopIfRequested();
                // Views, item tables and data tables are not copied; only plain snapshot tables
                // reach the stream.
                if ( (table instanceof IViewDescriptor) ||
                     (table instanceof IItemDescriptor) ||
                     (table instanceof IDataDescriptor) ) {
                    continue;
                }
                dataStream.writeUTF(table.getName());
                final List<IFieldDescriptor> fields = table.getFieldDescriptors();
                final long[] index = { 0 };
                // Each table is read in its own read transaction, unordered and unfiltered.
                visitAllTableRecords(table, new IVisitor() {
                    public boolean visit(IDataRow dataRow, boolean lastRow) throws TeamRepositoryException {
                        try {
                            // The row index precedes the fields so importData can drop rows beyond
                            // its own limit without interpreting them.
                            dataStream.writeLong(index[0]);
                        } catch (IOException e) {
                            throw new TeamRepositoryException(e);
                        }
                        exportCount[0]++;
                        exportFields(dataStream, fields, dataRow);
                        // Returning false stops the table after the current row. With recordCount
                        // 2 the limit is 2: rows 0, 1 and 2 are written, and after row 2 index
                        // becomes 3, which exceeds 2, so the visit ends. With no limit every row
                        // is written.
                        if (++index[0] > count && count != -1) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
                // Terminates this table's rows; importData and importProjectData stop reading rows
                // when they see -1.
                dataStream.writeLong(-1);
            }
            // Marks the end of all tables; a table actually named "#" would be read back as the
            // end marker.
            dataStream.writeUTF("#"); //$NON-NLS-1$
            // Counts rows written across all tables, not tables.
            return exportCount[0];
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#importData(java.io.InputStream,java.lang.String,long)
     */
    public final long importData(InputStream stream, String version, long recordCount) throws TeamRepositoryException {
        // Reads the layout written by exportData and stores rows as plain inserts in batches,
        // returning how many rows were queued for storage.
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        init();
        final long count;
        synchronized(lock){
            if (updating) {
                throw new TeamRepositoryException(Messages
                        .getString("AbstractSnapshotService.0")); //$NON-NLS-1$
            }
            // Zero again means no limit, marked as -1, matching exportData.
            count = (recordCount == 0) ? -1 : recordCount;
        }
        // An existing DataInputStream is used directly; any other stream is wrapped.
        final DataInputStream dataStream = (stream instanceof DataInputStream) ? (DataInputStream) stream : new DataInputStream(stream);
        try {
            long importCount = 0;
            for (;;) {
                stopIfRequested();
                // A stream that ends before the closing "#" raises an EOFException, which the
                // outer catch turns into a TeamRepositoryException.
                String tableName = dataStream.readUTF();
                if (tableName.equals("#")) { //$NON-NLS-1$
                    break;
                }
                // With an unknown table name table stays null; its rows are still read field by
                // field below so the stream position stays aligned with the next table.
                ITableDescriptor table = null;
                try {
                    table = getTableDescriptor(tableName);
                } catch (ItemNotFoundException e) {
                    // rows of an unknown table are read and skipped
                }
                List<IDataRow> dataRows = new ArrayList<IDataRow>(MAX_ROWS);
                for (;;) {
                    stopIfRequested();
                    // A row index of -1 ends this table's rows.
                    long index = dataStream.readLong();
                    if (index == -1) {
                        break;
                    }
                    // Rows whose index exceeds the limit are read but not kept: with a limit of
                    // 100, index 101 comes back as null. The index compared is the one stored in
                    // the stream, not a count of rows read here.
                    IDataRow dataRow = importFields(dataStream, table, tableName, null, version, count == -1 || index <= count);
                    // Null also comes back for rows of an unknown table and for rows migrateData
                    // rejects; none of these are counted.
                    if (dataRow == null) {
                        continue;
                    }
                    dataRows.add(dataRow);
                    importCount++;
                    // Each full batch is written with replace false and autoCommit true, so every
                    // row is an INSERT; a row whose key already exists fails on its own and is
                    // logged by storeTableRecords rather than thrown.
                    if (dataRows.size() == MAX_ROWS) {
                        storeTableRecords(table, dataRows, false, true);
                        dataRows.clear();
                    }
                }
                // Flushes the last partial batch; a table with no kept rows issues no write at
                // all, which also keeps a null table from reaching storeTableRecords.
                if (!dataRows.isEmpty()) {
                    storeTableRecords(table, dataRows, false, true);
                    dataRows.clear();
                }
            }
            return importCount;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Writes the rows of the given project areas of every plain table that moves with a project,
     * in the layout of exportData.
     */
    public final ExportData exportProjectData(final IItemHandle[] projectAreaHandles, OutputStream stream, String dataVersion) throws TeamRepositoryException {
        // Both the handles and the stream are required; an empty handle array passes this check.
        if (projectAreaHandles == null || stream == null) {
            throw new IllegalArgumentException();
        }
        init();
        final DataOutputStream dataStream = (stream instanceof DataOutputStream) ? (DataOutputStream) stream : new DataOutputStream(stream);
        try {
            long exportCount = 0;
            for (ITableDescriptor table : getTableDescriptors()) {
                // Beyond the plain-table test, a table is exported only when moveWithProject
                // accepts its name; with the default answer of false no table qualifies and the
                // stream holds only the closing "#".
                if ((table instanceof IViewDescriptor) || (table instanceof IItemDescriptor) || (table instanceof IDataDescriptor) || !moveWithProject(table.getName())) {
                    continue;
                }
                dataStream.writeUTF(table.getName());
                final List<IFieldDescriptor> fields = table.getFieldDescriptors();
                // Holds the per-table row counter the visitor advances; after the visit it also
                // equals the number of rows written for that table.
                final VisitorData data = new VisitorData();
                // Rows are filtered to the given project areas through the table's flagged-field
                // path; a table with no such path is visited in full, and an empty handle array
                // also applies no filter.
                visitTableRecords(table, new IVisitor() {
                    public boolean visit(IDataRow dataRow, boolean lastRow) throws TeamRepositoryException {
                        try {
                            // Post-increment numbers rows 0, 1, 2 and leaves data.index at the row
                            // count, 3 in that case; there is no row limit here.
                            dataStream.writeLong(data.index++);
                        } catch (IOException e) {
                            throw new TeamRepositoryException(e);
                        }
                        exportFields(dataStream, fields, dataRow);
                        return true;
                    }
                }, false, null, projectAreaHandles);
                dataStream.writeLong(-1);
                // Adds the table's row count to the total reported in ExportData.
                exportCount += data.index;
            }
            dataStream.writeUTF("#"); //$NON-NLS-1$
            // The result pairs the repository root id, as a UUID string, with the number of rows
            // written.
            return new ExportData(getDataWarehouseService().getRepoRootId().getUuidValue(), exportCount);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Reads what exportProjectData wrote and stores its rows, replacing rows of the same key;
     * FACT_ID keys, and the fields referencing them, are shifted above the ids the tables hold
     * outside the given project areas.
     */
    public final long importProjectData(IItemHandle[] projectAreaHandles, InputStream stream, String dataVersion) throws TeamRepositoryException {
        // Unlike exportProjectData, null handles are not rejected; getOffsets then asks
        // getMaxFactId with no project filter, so offsets come from the maximum over the whole
        // table.
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        init();
        DataInputStream dataStream = (stream instanceof DataInputStream) ? (DataInputStream) stream : new DataInputStream(stream);
        try {
            long importCount = 0;
            // Same table loop as importData: a table name, its rows, -1, and a final "#" that ends
            // the loop.
            for (String tableName = dataStream.readUTF(); !tableName.equals("#"); tableName = dataStream.readUTF()) { //$NON-NLS-1$
                ITableDescriptor table = null;
                try {
                    table = getTableDescriptor(tableName);
                } catch (ItemNotFoundException e) {
                    // rows of an unknown table are read and skipped
                }
                // Offsets are computed once per table before its rows are stored. If the table's
                // FACT_ID values outside the given project areas reach 50, an imported FACT_ID of
                // 3 is stored as 53, and fields in other tables that reference this table are
                // shifted the same way.
                Map<String, Long> offsets = (table == null) ? null : getOffsets(table, projectAreaHandles);
                // All rows of one table are held in memory and stored in a single write; there is
                // no MAX_ROWS batching here.
                List<IDataRow> dataRows = new ArrayList<IDataRow>();
                // The row index is read only to test for -1; every row is passed on with write
                // true, so there is no row limit.
                while (dataStream.readLong() != -1) {
                    IDataRow dataRow = importFields(dataStream, table, tableName, offsets, dataVersion, true);
                    if (dataRow != null) {
                        dataRows.add(dataRow);
                    }
                }
                if (!dataRows.isEmpty()) {
                    // Replace true turns rows whose key already exists into UPDATEs and the rest
                    // into INSERTs, all in one write call with autoCommit false.
                    storeTableRecords(table, dataRows, true, false);
                    importCount += dataRows.size();
                }
            }
            return importCount;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Deletes the rows of the given project areas from every table that moves with a project and
     * has a project area field; other tables keep their rows.
     */
    public final void deleteProjectData(final IItemHandle[] projectAreaHandles) throws TeamRepositoryException {
        // Handles are required, but an empty array still reaches each table's DELETE with a
        // project area count of zero, which produces a DELETE without a WHERE clause.
        if (projectAreaHandles == null) {
            throw new IllegalArgumentException();
        }
        init();
        for (final ITableDescriptor table : getTableDescriptors()) {
            // Besides plain tables that move with a project, a table must have a flagged-field
            // path; tables without one keep all their rows.
            if ((table instanceof IViewDescriptor) || (table instanceof IItemDescriptor) || (table instanceof IDataDescriptor) || !moveWithProject(table.getName()) || findProjectAreaField(table) == null) {
                continue;
            }
            // Each table is deleted in its own write call with autoCommit false; a SQLException
            // becomes a TeamRepositoryException, so tables after a failing one are not reached.
            write(new IRunnable() {
                public Object run(Connection connection) throws TeamRepositoryException {
                    deleteProjectData(connection, table, projectAreaHandles);
                    return null;
                }
            }, false);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#fetchData(java.lang.String,com.ibm.team.datawarehouse.common.IFieldDescriptor[],com.ibm.team.datawarehouse.common.IFieldDescriptor[],java.lang.Object[][],int,int,com.ibm.team.datawarehouse.common.IFieldDescriptor,java.sql.Timestamp,java.sql.Timestamp)
     */
    public final Object[][] fetchData(String tableName, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields, Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField, Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException {
        // Only data tables can be fetched; any other table raises IllegalArgumentException, and an
        // unknown name may raise ItemNotFoundException from getTableDescriptor. Without an
        // override the protected fetchData returns null.
        init();
        ITableDescriptor table = getTableDescriptor(tableName);
        if (table != null && (table instanceof IDataDescriptor)) {
            return fetchData((IDataDescriptor)table, selectedFields, parameterFields, parameterValues, resultSetSize, resultSetPosition, timeField, fromTime, toTime);
        }
        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#visitAllTableRecords(com.ibm.team.datawarehouse.common.ITableDescriptor,com.ibm.team.datawarehouse.common.ISnapshotService.IVisitor)
     */
    public final void visitAllTableRecords(final ITableDescriptor table, final IVisitor visitor) throws TeamRepositoryException {
        // Visits every row, unordered and unfiltered, inside a read transaction on the local
        // provider.
        if (table == null) {
            throw new IllegalArgumentException();
        }
        init();
        read(new IRunnable(){
            public Object run(Connection connection) throws TeamRepositoryException {
                visitTableRecords(connection, table, visitor, false, null, null, null);
                return null;
            }
        });
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#visitTableRecordsCreatedSince(com.ibm.team.datawarehouse.common.ITableDescriptor,com.ibm.team.datawarehouse.common.ISnapshotService.IVisitor,java.sql.Timestamp)
     */
    public final void visitTableRecordsCreatedSince(final ITableDescriptor table, final IVisitor visitor, final Timestamp createdSince) throws TeamRepositoryException {
        // When the table has a TIME_ID field only rows with TIME_ID greater than createdSince in
        // milliseconds are visited; a table without TIME_ID is visited in full.
        if (table == null) {
            throw new IllegalArgumentException();
        }
        init();
        read(new IRunnable(){
            public Object run(Connection connection) throws TeamRepositoryException {
                visitTableRecords(connection, table, visitor, false, null, null, createdSince);
                return null;
            }
        });
     }
    
    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#visitTableRecords(com.ibm.team.datawarehouse.common.ITableDescriptor,com.ibm.team.datawarehouse.common.ISnapshotService.IVisitor,boolean,java.lang.String,com.ibm.team.repository.common.IItemHandle[])
     */
    public final void visitTableRecords(final ITableDescriptor table, final IVisitor visitor, final boolean ordered, final String lastKey, final IItemHandle[] projectAreas) throws TeamRepositoryException {
        // With ordered true and lastKey set to the key of the last row already seen, rows come
        // back in ascending key order starting after that key, which lets a caller read a table in
        // pieces. A non-null projectAreas filters rows through the table's flagged-field path when
        // it has one.
        if (table == null) {
            throw new IllegalArgumentException();
        }
        init();
        read(new IRunnable(){
            public Object run(Connection connection) throws TeamRepositoryException {
                visitTableRecords(connection, table, visitor, ordered, lastKey, projectAreas, null);
                return null;
            }
        });
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#read(com.ibm.team.datawarehouse.service.ITransactionRunner.IRunnable)
     */
    public Object read(IRunnable runnable) throws TeamRepositoryException{
        // Always uses the local provider's runner, whatever getProviderType reports; updateData's
        // run decision is the only place the provider type matters.
        return getDataWarehouseService().getTransactionRunner(IInternalDataWarehouseService.ProviderType.local).read(runnable);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#write(com.ibm.team.datawarehouse.service.ITransactionRunner.IRunnable, boolean)
     */
    public Object write(IRunnable runnable, boolean autoCommit) throws TeamRepositoryException{
        // autoCommit is passed through unchanged; importData uses true per batch, while the store
        // helpers and project import use false.
        return getDataWarehouseService().getTransactionRunner(IInternalDataWarehouseService.ProviderType.local).write(runnable, autoCommit);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getDataWarehouseService()
     */
    public IInternalDataWarehouseService getDataWarehouseService() {
        // Looked up on each call through the service framework rather than cached in a field.
        return getService(IInternalDataWarehouseService.class);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getSnapshotName()
     */
    public String getSnapshotName() {
        // Name, display name, type and hidden flag are all read and written under the same lock
        // that updateData holds while it decides whether to run.
        synchronized(lock){
            return snapshotName;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#setSnapshotName(java.lang.String)
     */
    public void setSnapshotName(String snapshotName) {
        synchronized(lock){
            this.snapshotName = snapshotName;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getDisplayName()
     */
    public String getDisplayName() {
        synchronized(lock){
            return displayName;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#setDisplayName(java.lang.String)
     */
    public void setDisplayName(String displayName) {
        synchronized(lock){
            this.displayName = displayName;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getSnapshotType()
     */
    public SnapshotType getSnapshotType() {
        synchronized(lock){
            return snapshotType;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#setSnapshotType(com.ibm.team.datawarehouse.service.ISnapshotService.SnapshotType)
     */
    public void setSnapshotType(SnapshotType snapshotType) {
        // A change takes effect on the next updateData call; a run already past its locked check
        // keeps going.
        synchronized(lock){
            this.snapshotType = snapshotType;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#getHidden()
     */
    public boolean getHidden() {
        synchronized(lock){
            return hidden;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#setHidden(boolean)
     */
    public void setHidden(boolean hidden) {
        synchronized(lock){
            this.hidden = hidden;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.datawarehouse.service.ISnapshotService#stopExecuting()
     */
    public void stopExecuting() {
        synchronized(lock){
            // The end of the next update or fixup clears stopRequested; until then every
            // stopIfRequested call in this instance throws.
            stopRequested = true;
        }
        // Logged on every call, whether or not an update is running.
        getLog().warn(Messages.getString("AbstractSnapshotService.2")); //$NON-NLS-1$
    }

    /**
     * Resize a string so that it fits in the specified table field.
     * @param string string to resize
     * @param size size to use
     * @return truncated string, or original if <= size
     */
    public static String resizeString(final String string, final long size) {
        // Cuts a string to at most size bytes of UTF-8, never splitting a surrogate pair.
        int length = string.length();
        // The fast path compares character count with size, not byte count, so a string no longer
        // than size characters comes back unchanged.
        if (length <= size) {
            return string;
        }
        int count = 0;
        long bytes = 0;
        // Counts UTF-8 bytes per char: 1 up to 0x7f, 2 up to 0x7ff, 3 up to 0xd7ff and above
        // 0xdfff, and 4 for a surrogate, which also consumes the following char as its pair. For
        // "aé€bc" with size 4: a makes 1, é makes 3, € would make 6, so the result is "aé".
        for (int i = 0; i < length; i++) {
            char ch = string.charAt(i);
            if (ch <= 0x007f) {
                bytes += 1L;
            } else if (ch <= 0x7ff) {
                bytes += 2L;
            } else if (ch <= 0xd7ff) {
                bytes += 3L;
            } else if (ch <= 0xdfff) {
                bytes += 4L;
                // Skips the second half of the pair so its 4 bytes are counted once.
                i++;
            } else {
                bytes += 3L;
            }
            if (bytes <= size) {
                // After a surrogate, i points at the pair's second half, so i + 1 keeps both
                // halves; Math.min keeps a lone surrogate at the very end from pointing past the
                // string.
                count = Math.min(i + 1, length);
            } else {
                break;
            }
        }
        // If even the first character does not fit, count stays 0 and the result is empty: "ab"
        // with size 0 gives "".
        return string.substring(0, count);
    }
    
    /**
     * Pad a string with the specified character to the number of bytes
     * in the encoded UTF-8 string.
     * @param string string to pad
     * @param length length in bytes
     * @param paddingChar padding char
     * @return padded string
     */
    public static String padString(final String string, final long length, final char paddingChar) {
        // Pads with paddingChar until adding another would exceed length bytes of UTF-8; a string
        // longer than length characters is cut by resizeString instead.
        int charCount = string.length();
        // Longer in characters than the byte limit, so only truncation can apply.
        if (charCount > length) {
            return resizeString(string, length);
        }
        // Exactly length characters is returned as is, without counting bytes.
        if (charCount == length) {
            return string;
        }
        // Uses the same byte rules as resizeString, including 4 bytes and a skipped char for a
        // surrogate pair.
        int bytes = 0;
        for (int i = 0; i < charCount; i++) {
            char ch = string.charAt(i);
            if (ch <= 0x007f) {
                bytes += 1L;
            } else if (ch <= 0x7ff) {
                bytes += 2L;
            } else if (ch <= 0xd7ff) {
                bytes += 3L;
            } else if (ch <= 0xdfff) {
                bytes += 4L;
                i++;
            } else {
                bytes += 3L;
            }
        }
        int padBytes;
        // Byte cost of one padding char under the same rules; a surrogate padding char counts 4.
        if (paddingChar <= 0x007f) {
            padBytes = 1;
        } else if (paddingChar <= 0x7ff) {
            padBytes = 2;
        } else if (paddingChar <= 0xd7ff) {
            padBytes = 3;
        } else if (paddingChar <= 0xdfff) {
            padBytes = 4;
        } else {
            padBytes = 3;
        }
        StringBuffer buffer = new StringBuffer(string);
        // Appends while the whole padding char still fits: "ab" to 5 bytes with a space gives "ab
        // ", and "é" to 4 bytes with 'x' gives "éxx".
        while (bytes + padBytes <= length) {
            buffer.append(paddingChar);
            bytes += padBytes;
        }
        return buffer.toString();
    }

    /**
     * Update the snapshot.
     * @throws TeamRepositoryException
     */
    protected void updateSnapshot() throws TeamRepositoryException {
    }

    /**
     * Fixup the snapshot.
     * @throws TeamRepositoryException
     */
    protected void fixupSnapshot() throws TeamRepositoryException {
    }

    /**
     * Updates things using this URI to use the new URI.
     * @param oldURI
     * @param newURI
     * @throws TeamRepositoryException
     */
    protected void updatePublicURI(String oldURI, String newURI) throws TeamRepositoryException {
    }

    /**
     * Migrates (upgrade/downgrade) data to the current stored version.
     * @param tableName snapshot table name
     * @param dataRow data to migrate
     * @param dataMap values of data that could not be migrated
     * @param version previous stored version
     * @return <code>true</code> if the data is valid, <code>false</code> otherwise
     * @throws TeamRepositoryException 
     */
    protected boolean migrateData(String tableName, IWritableDataRow dataRow, Map<String, Object> dataMap, String version) throws TeamRepositoryException {
        // Default decision for imported rows: keep them exactly when the data-warehouse service
        // reports it needs to import the data mart; any exception from that check means the row is
        // dropped.
        try {
            return getDataWarehouseService().needsToImportDataMart();
        } catch (Exception e) {
            // fail
        }
        return false;
    }

    /**
     * Answer if the table moves with the project.
     * @param tableName snapshot table name
     * @return <code>true</code> to move with project
     */
    protected boolean moveWithProject(String tableName) {
        // Default answer excludes every table from project export, import and delete.
        return false;
    }

    /**
     * Answer the result of a fetch data request.
     * @param table data table
     * @param selectedFields selected fields
     * @param parameterFields parameter fields
     * @param parameterValues parameter values
     * @param resultSetSize result set size
     * @param resultSetPosition result set position
     * @param timeField time field
     * @param fromTime from time
     * @param toTime to time
     * @return result or <code>null</code>
     * @throws TeamRepositoryException
     */
    protected Object[][] fetchData(IDataDescriptor table, IFieldDescriptor[] selectedFields, IFieldDescriptor[] parameterFields, Object[][] parameterValues, int resultSetSize, int resultSetPosition, IFieldDescriptor timeField, Timestamp fromTime, Timestamp toTime) throws TeamRepositoryException {
        // Default gives no result; the public fetchData returns whatever this returns.
        return null;
    }

    /**
     * Answer if the snapshot statistics can be updated.
     * @return <code>true</code> to update
     */
    protected boolean allowStatisticsUpdate() {
        // Default lets updateData record statistics after every run.
        return true;
    }

    /**
     * Notify listeners for update.
     */
    protected void notifyListeners(String event)
    throws TeamRepositoryException {
        // Fires the event under this snapshot's name through the data-warehouse service;
        // updateData calls it from its finally block.
        getDataWarehouseService().fireEvent(getSnapshotName(), event);
    }
    

    /**
     * Answer the snapshot update event.
     * @return event or <code>null</code>
     */
    protected String getSnapshotUpdateEvent() {
        // The event updateData fires after every run, including failed ones.
        return "Normal Update"; //$NON-NLS-1$
    }

    /**
     * Answer the table descriptors.
     * @return table descriptors
     * @throws TeamRepositoryException
     */
    protected final ITableDescriptor[] getTableDescriptors() throws TeamRepositoryException {
        // Copies the descriptor's list into an array; each call fetches the snapshot descriptor
        // again.
        List<ITableDescriptor> tableDescriptors = getSnapshotDescriptor().getTableDescriptors();
        return tableDescriptors.toArray(new ITableDescriptor[tableDescriptors.size()]);
    }

    /**
     * Answer the tablet descriptor for the specified table name.
     * @param tableName table name
     * @return table descriptor or <code>null</code>
     * @throws TeamRepositoryException
     */
    protected final ITableDescriptor getTableDescriptor(String tableName) throws TeamRepositoryException {
        // importData and importProjectData catch ItemNotFoundException from this call as the sign
        // of an unknown table, while the public fetchData checks the result for null.
        return getSnapshotDescriptor().getTableDescriptor(tableName);
    }

    /**
     * Answer a new table record with all of the required fields defined.
     * @param table table descriptor
     * @return data row
     */
    protected final static IWritableDataRow createTableRecord(ITableDescriptor table) {
        // Builds a one-row page whose columns follow the descriptor's field order minus fields
        // with flag bit 0x100000, so row position i matches the i-th placeholder of the insert and
        // select statements built below.
        DataQueryPage page = RepositoryFactory.eINSTANCE.createDataQueryPage();
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            // Fields with this bit get no column here, and every statement builder skips them too,
            // which keeps positions aligned.
            if ((field.getFlags() & 0x100000) != 0) {
                continue;
            }
            DataField newField = RepositoryFactory.eINSTANCE.createDataField();
            newField.setName(field.getName());
            // The query-service type code for each field comes from getFieldType; an unmapped kind
            // throws IllegalStateException.
            newField.setFieldType(getFieldType(field.getFieldKind()));
            page.getDataFields().add(newField);
            // One null raw value per field makes exactly one empty row.
            page.getRawData().add(null);
        }
        // Row 0 of the page is the only row.
        return getRow(page, 0);
    }
    
    /**
     * Stores a table record.
     * @param table table descriptor
     * @param dataRow table record
     * @throws TeamRepositoryException
     */
    protected final void storeTableRecord(final ITableDescriptor table, final IDataRow dataRow) throws TeamRepositoryException {
        // Stores one row with replace true, so an existing key is updated, in its own write call
        // with autoCommit false.
        if (table == null) {
            throw new IllegalArgumentException();
        } else if (dataRow == null) {
            throw new IllegalArgumentException();
        }
        // Storage errors are logged, not thrown, so the caller cannot tell a failed row from a
        // stored one.
        storeTableRecord(table, dataRow, true, false);
    }
    
    /**
     * Stores table records.
     * @param table table descriptor
     * @param dataRows table records
     * @throws TeamRepositoryException
     */
    protected final void storeTableRecords(final ITableDescriptor table, final List<IDataRow> dataRows) throws TeamRepositoryException {
        // A null table or list is rejected, but an empty list returns without opening a
        // transaction.
        if (table == null) {
            throw new IllegalArgumentException();
        } else if (dataRows == null) {
            throw new IllegalArgumentException();
        } else if (dataRows.size() == 0) {
            return;
        }
        // Replace true and autoCommit false, like the single-row version.
        storeTableRecords(table, dataRows, true, false);
    }

    /**
     * Create table records that have changed since the specified time.
     * The query to select the required items must take one argument,
     * the timestamp of the last update.
     * The query should return field values compatible with the fields
     * from the snapshot table descriptor (same types and same order).
     * The table descriptor must have a unique key field that can be matched,
     * the table record with the matching key will be replaced.
     * @param table table descriptor
     * @param query selects table records
     * @param since timestamp of last update
     */
    protected final void createTableRecordsFromQuery(final ITableDescriptor table, final IDataQuery query, final Timestamp since) throws TeamRepositoryException {
        // The query receives since as its only parameter, and each result row is stored with
        // replace true inside one write transaction.
        if (table == null) {
            throw new IllegalArgumentException();
        }
        write(new IRunnable(){
            public Object run(Connection connection) throws TeamRepositoryException {
                createTableRecordsFromQuery(connection, table, query, since);
                return null;
            }
        }, false);
    }
    
    /**
     * Answer the next available fact id.
     * @param table fact table
     * @return fact id
     * @throws TeamRepositoryException
     */
    protected final long getNextFactId(ITableDescriptor table) throws TeamRepositoryException {
        // Maximum FACT_ID over the whole table plus one, so an empty table gives 1. The id is not
        // reserved: two calls before a row is stored return the same value.
        return getNextFactId(table, null, true);
    }
    
    /**
     * Answer the next available fact id.
     * @param table fact table
     * @param projectAreas project areas or <code>null</code>
     * @param include <code>true</code> to include project area, <code>false</code> to exclude project area
     * @return fact id
     * @throws TeamRepositoryException
     */
    protected final long getNextFactId(ITableDescriptor table, IItemHandle[] projectAreas, boolean include) throws TeamRepositoryException {
        // Example: with FACT_ID values 1 to 40 inside the given project areas, include true
        // returns 41.
        return getMaxFactId(table, projectAreas, include) + 1;
    }

    /**
     * Answer the last used fact id.
     * @param table fact table
     * @return fact id
     * @throws TeamRepositoryException
     */
    protected final long getMaxFactId(ITableDescriptor table) throws TeamRepositoryException {
        // Maximum FACT_ID of the whole table; 0 when the table is empty.
        return getMaxFactId(table, null, true);
    }

    /**
     * Answer the last used fact id.
     * @param table fact table
     * @param projectAreas project areas or <code>null</code>
     * @param include <code>true</code> to include project area, <code>false</code> to exclude project area
     * @return fact id
     * @throws TeamRepositoryException
     */
    protected final long getMaxFactId(final ITableDescriptor table, final IItemHandle[] projectAreas, final boolean include) throws TeamRepositoryException {
        // Builds SELECT MAX(FACT_ID) FROM the table, adding joins and a project area filter when
        // areas are given and the table has a flagged-field path, and runs it in a read
        // transaction.
        if (table == null) {
            throw new IllegalArgumentException();
        }
        // Holder the anonymous runnable can write to, since captured locals must be effectively
        // final.
        final long[] id = { 0 };
        read(new IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                try {
                    PreparedStatement getMaxFactIdStmt = null;
                    ResultSet resultSet = null;
                    try {
                        StringBuffer selectStatement = new StringBuffer();
                        selectStatement.append("SELECT MAX("); //$NON-NLS-1$
                        // The table must have a FACT_ID field; its qualified column name goes
                        // inside MAX.
                        selectStatement.append(table.getFieldDescriptor("FACT_ID").getQualifiedDbName()); //$NON-NLS-1$
                        selectStatement.append(") FROM "); //$NON-NLS-1$
                        selectStatement.append(table.getQualifiedDbName());
                        LinkedList<IFieldDescriptor> projectAreaPath = null;
                        if (projectAreas != null && projectAreas.length > 0) {
                            // An empty or null area array skips the path lookup, leaving no
                            // filter, and a table without a flagged-field path is also left
                            // unfiltered.
                            projectAreaPath = findProjectAreaField(table);
                            if (projectAreaPath != null) {
                                // Every table along the path other than the target joins the FROM
                                // list by comma.
                                for (IFieldDescriptor field : projectAreaPath) {
                                    ITableDescriptor t = field.getTableDescriptor();
                                    if (t != table) {
                                        selectStatement.append(", "); //$NON-NLS-1$
                                        selectStatement.append(t.getQualifiedDbName());
                                    }
                                }
                                // The filter applies to the last field of the path, the one
                                // holding project area ids.
                                selectStatement.append(" WHERE "); //$NON-NLS-1$
                                selectStatement.append(projectAreaPath.getLast().getQualifiedDbName());
                                // One area uses = ? or <> ?; several use IN or NOT IN with one
                                // placeholder each, so exclusion (include false) gives the maximum
                                // outside those areas.
                                if (projectAreas.length != 1) {
                                    if (include) {
                                        selectStatement.append(" IN ("); //$NON-NLS-1$
                                    } else {
                                        selectStatement.append(" NOT IN ("); //$NON-NLS-1$
                                    }
                                    for (int i = 0; i < projectAreas.length; i++) {
                                        if (i > 0) {
                                            selectStatement.append(", "); //$NON-NLS-1$
                                        }
                                        selectStatement.append("?"); //$NON-NLS-1$
                                    }
                                    selectStatement.append(")"); //$NON-NLS-1$
                                } else {
                                    if (include) {
                                        selectStatement.append(" = ?"); //$NON-NLS-1$
                                    } else {
                                        selectStatement.append(" <> ?"); //$NON-NLS-1$
                                    }
                                }
                                // Each path field is joined to the key of the table holding the
                                // next field. For a path [F1 in T, F2 in U] with two areas the
                                // query reads MAX over T, U WHERE F2 IN (?, ?) AND F1 = U's key.
                                if (projectAreaPath.size() > 1) {
                                    IFieldDescriptor prevField = null;
                                    for (IFieldDescriptor field : projectAreaPath) {
                                        if (prevField != null) {
                                            selectStatement.append(" AND "); //$NON-NLS-1$
                                            selectStatement.append(prevField.getQualifiedDbName());
                                            selectStatement.append(" = "); //$NON-NLS-1$
                                            selectStatement.append(field.getTableDescriptor().getKeyFieldDescriptor().getQualifiedDbName());
                                        }
                                        prevField = field;
                                    }
                                }
                            }
                        }
                        getMaxFactIdStmt = connection.prepareStatement(selectStatement.toString());
                        // Area ids are bound as UUID strings in array order, only when a path was
                        // found; without a path the statement has no placeholders.
                        if (projectAreaPath != null) {
                            int index = 1;
                            for (IItemHandle projectArea : projectAreas) {
                                getMaxFactIdStmt.setString(index, projectArea.getItemId().getUuidValue());
                                index++;
                            }
                        }
                        resultSet = getMaxFactIdStmt.executeQuery();
                        // MAX always returns one row; for an empty table or an empty filtered set
                        // its value is SQL NULL, which getLong reads as 0.
                        if (!resultSet.next()) {
                            id[0] = 0;
                        } else {
                            id[0] = resultSet.getLong(1);
                        }
                    } finally {
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        if (getMaxFactIdStmt != null) {
                            getMaxFactIdStmt.close();
                        }
                    }
                } catch (SQLException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        // Returned after the read transaction has finished.
        return id[0];
    }
    
    /**
     * Answer the last used TIME_ID.
     * @param table fact table
     * @return time id
     * @throws TeamRepositoryException
     */
    protected final long getLastSnapshotTime(ITableDescriptor table) throws TeamRepositoryException {
        // Largest TIME_ID of the whole table; 0 when it is empty.
        return getLastSnapshotTime(table, null, true);
    }
    
    /**
     * Answer the last used TIME_ID.
     * @param table fact table
     * @param projectAreas project areas or <code>null</code>
     * @param include <code>true</code> to include project area, <code>false</code> to exclude project area
     * @return time id
     * @throws TeamRepositoryException
     */
    protected final long getLastSnapshotTime(final ITableDescriptor table, final IItemHandle[] projectAreas, final boolean include) throws TeamRepositoryException {
        // Same query shape as getMaxFactId but over TIME_ID: optional joins along the
        // flagged-field path, = or <> for one area, IN or NOT IN for several.
        if (table == null) {
            throw new IllegalArgumentException();
        }
        final long[] time = { 0 };
        read(new IRunnable() {
            public Object run(Connection connection) throws TeamRepositoryException {
                try {
                    PreparedStatement getMaxTimeIdStmt = null;
                    ResultSet resultSet = null;
                    try {
                        StringBuffer selectStatement = new StringBuffer();
                        selectStatement.append("SELECT MAX("); //$NON-NLS-1$
                        // The table must have a TIME_ID field; the value comes back as a long,
                        // whatever the column stores.
                        selectStatement.append(table.getFieldDescriptor("TIME_ID").getQualifiedDbName()); //$NON-NLS-1$
                        selectStatement.append(") FROM "); //$NON-NLS-1$
                        selectStatement.append(table.getQualifiedDbName());
                        LinkedList<IFieldDescriptor> projectAreaPath = null;
                        // As in getMaxFactId, no areas or no flagged-field path means the maximum
                        // over the whole table.
                        if (projectAreas != null && projectAreas.length > 0) {
                            projectAreaPath = findProjectAreaField(table);
                            if (projectAreaPath != null) {
                                for (IFieldDescriptor field : projectAreaPath) {
                                    ITableDescriptor t = field.getTableDescriptor();
                                    if (t != table) {
                                        selectStatement.append(", "); //$NON-NLS-1$
                                        selectStatement.append(t.getQualifiedDbName());
                                    }
                                }
                                selectStatement.append(" WHERE "); //$NON-NLS-1$
                                selectStatement.append(projectAreaPath.getLast().getQualifiedDbName());
                                if (projectAreas.length != 1) {
                                    if (include) {
                                        selectStatement.append(" IN ("); //$NON-NLS-1$
                                    } else {
                                        selectStatement.append(" NOT IN ("); //$NON-NLS-1$
                                    }
                                    for (int i = 0; i < projectAreas.length; i++) {
                                        if (i > 0) {
                                            selectStatement.append(", "); //$NON-NLS-1$
                                        }
                                        selectStatement.append("?"); //$NON-NLS-1$
                                    }
                                    selectStatement.append(")"); //$NON-NLS-1$
                                } else {
                                    if (include) {
                                        selectStatement.append(" = ?"); //$NON-NLS-1$
                                    } else {
                                        selectStatement.append(" <> ?"); //$NON-NLS-1$
                                    }
                                }
                                if (projectAreaPath.size() > 1) {
                                    IFieldDescriptor prevField = null;
                                    for (IFieldDescriptor field : projectAreaPath) {
                                        if (prevField != null) {
                                            selectStatement.append(" AND "); //$NON-NLS-1$
                                            selectStatement.append(prevField.getQualifiedDbName());
                                            selectStatement.append(" = "); //$NON-NLS-1$
                                            selectStatement.append(field.getTableDescriptor().getKeyFieldDescriptor().getQualifiedDbName());
                                        }
                                        prevField = field;
                                    }
                                }
                            }
                        }
                        getMaxTimeIdStmt = connection.prepareStatement(selectStatement.toString());
                        if (projectAreaPath != null) {
                            int index = 1;
                            for (IItemHandle projectArea : projectAreas) {
                                getMaxTimeIdStmt.setString(index, projectArea.getItemId().getUuidValue());
                                index++;
                            }
                        }
                        resultSet = getMaxTimeIdStmt.executeQuery();
                        if (!resultSet.next()) {
                            time[0] = 0;
                        } else {
                            // A SQL NULL maximum, from an empty table or empty filter, is read as
                            // 0.
                            time[0] = resultSet.getLong(1);
                        }
                    } finally {
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        if (getMaxTimeIdStmt != null) {
                            getMaxTimeIdStmt.close();
                        }
                    }
                } catch (SQLException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }
        });
        return time[0];
    }
    
    /**
     * Fetch the specified from the repository.
     * Check if the item exists before calling this method.
     * @param itemHandle item handle
     * @param properties properties to return
     * @return item or <code>null</code>
     * @throws TeamRepositoryException 
     */
    protected final IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
        // Returns null only for ItemNotFoundException; any other repository error propagates.
        try {
            return getItemService().fetchItem(itemHandle, properties);
        } catch (ItemNotFoundException e) {
            return null;
        }
    }

    /**
     * Fetch the specified items from the repository.
     * Check if items exist before calling this method.
     * @param itemHandles item handles
     * @param properties item properties to fetch
     * @return array of found items
     * @throws TeamRepositoryException 
     */
    protected final IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        // Items are fetched through an iterator, and a stop request can end the loop between any
        // two items by throwing OperationCanceledException.
        IItemServiceIterator i = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getItemService(), itemHandles, properties);
        List<IItem> items = new LinkedList<IItem>();
        while (i.hasNext()) {
            stopIfRequested();
            items.add(i.next());
        }
        return items.toArray(new IItem[items.size()]);
    }

    /**
     * Answer the item service.
     * @return <code>IRepositoryItemService</code> or <code>null</code>
     */
    protected final IRepositoryItemService getItemService() {
        // Item and query services come from the global service registry, while the content and
        // common snapshot services come from getService.
        return TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
    }

    /**
     * Answer the query service.
     * @return <code>IServerQueryService</code> or <code>null</code>
     */
    protected final IServerQueryService getQueryService() {
        return TeamServiceRegistry.INSTANCE.getService(IServerQueryService.class);
    }

    /**
     * Answer the content service.
     * @return <code>IContentService</code> or <code>null</code>
     */
    protected final IContentService getContentService() {
        return getService(IContentService.class);
    }

    /**
     * Answer the common snapshot service.
     * @return common snapshot service or <code>null</code>
     */
    protected final ICommonSnapshotService getCommonSnapshotService() {
        return getService(ICommonSnapshotService.class);
    }

    /**
     * Check if we should stop, throw an exception.
     */
    protected void stopIfRequested() {
        // Reads the volatile flag without the lock. The unchecked OperationCanceledException
        // passes through every TeamRepositoryException signature, out of the loops that call this,
        // to updateData's finally block.
        if (stopRequested) {
            throw new OperationCanceledException();
        }
    }
    
    /**
     * Answer the snapshot service for the specified name.
     * @param snapshotName snapshot name
     * @return snapshot service or <code>null</code> if not found
     */
    protected final ISnapshotService getSnapshotService(String snapshotName) throws TeamRepositoryException {
        // Looked up through the data-warehouse service by name on each call.
        return getDataWarehouseService().getSnapshotService(snapshotName);
    }
    
    /**
     * An item query result iterator.
     */
    protected static class ResultIterator {
        
        /** Item query result */
        private final IItemQueryResult result;

        /**
         * Creates an item query result iterator.
         * @param queryService query service
         * @param itemQuery item query
         * @param parameters parameter values
         * @throws TeamRepositoryException
         */
        public ResultIterator(IServerQueryService queryService, IItemQuery itemQuery, Object[] parameters) throws TeamRepositoryException {
            // Marks the caller's query distinct before running it, so each item handle comes back
            // once; the query object itself is changed.
            itemQuery.distinct();
            // The query runs in the constructor; the caller must call close when done.
            result = queryService.queryItems(itemQuery, parameters);
        }

        /**
         * Answer if more items exist.
         * @return <code>true</code> if more items exist
         * @throws TeamRepositoryException
         */
        public boolean hasNext() throws TeamRepositoryException {
            return result.hasNext();
        }
        
        /**
         * Answer the next item handle.
         * @return item handle
         * @throws TeamRepositoryException
         */
        public IItemHandle next() throws TeamRepositoryException {
            // Returns handles only; callers fetch full items separately, for example with
            // fetchItems.
            return result.nextHandle();
        }
        
        /**
         * Close the iterator.
         * @throws TeamRepositoryException
         */
        public void close() throws TeamRepositoryException {
            // Releases the query result; it should be called even when iteration stops early.
            result.close();
        }
    }

    /**
     * Create snapshot services.
     * @throws TeamRepositoryException
     */
    private void init() throws TeamRepositoryException {
        // Runs once per instance: it asks for every known snapshot service by name the first time
        // any public entry point is used.
        synchronized(lock){
            if (inited) {
                return;
            }
        }
        // The returned services are discarded; the loop exists only to look each one up.
        for (String snapshotName : getDataWarehouseService().fetchAllSnapshotNames()) {
            getSnapshotService(snapshotName);
        }
        // Set only after every lookup succeeded, so a failing lookup leaves inited false and the
        // next call tries again.
        synchronized(lock){
            inited = true;
        }
    }

    /**
     * Create table records from the specified query.
     * @param connection data source connection
     * @param table target table
     * @param query source query data fields
     * @param since timestamp of last update
     * @throws TeamRepositoryException
     */
    private void createTableRecordsFromQuery(Connection connection, ITableDescriptor table, IDataQuery query, Timestamp since) throws TeamRepositoryException {
        // The query gets since as its only parameter, and result columns must follow the
        // descriptor's field order because setField reads values by position.
        IDataQueryResult result = getQueryService().queryData(query, new Object[] { since });
        try {
            // A stop request between rows ends the loop; rows already stored stay in the open
            // transaction that write manages.
            while (result.hasNext()) {
                stopIfRequested();
                storeTableRecord(connection,  table, result.nextDataRow(), true);
            }
        } finally {
            // Closed even when a row store or a stop request throws.
            result.close();
        }
    }
    
    /**
     * Stores a table record.
     * @param table table descriptor
     * @param dataRow table record
     * @param replace <code>true</code> to replace existing row with same key
     * @throws TeamRepositoryException
     */
    private void storeTableRecord(final ITableDescriptor table, final IDataRow dataRow, boolean replace, boolean autoCommit) throws TeamRepositoryException {
        // Runs the single-row store in a write transaction with the given autoCommit setting.
        write(new IRunnable(){
        public Object run(Connection connection) throws TeamRepositoryException {
                storeTableRecord(connection, table, dataRow, replace);
                return null;
            }
        }, autoCommit);
    }
    
    /**
     * Stores table records.
     * @param table table descriptor
     * @param dataRows table records
     * @param replace <code>true</code> to replace existing row with same key
     * @throws TeamRepositoryException
     */
    private void storeTableRecords(final ITableDescriptor table, final List<IDataRow> dataRows, boolean replace, boolean autoCommit) throws TeamRepositoryException {
        // Runs the batch store in one write transaction with the given autoCommit setting.
        write(new IRunnable(){
        public Object run(Connection connection) throws TeamRepositoryException {
                storeTableRecords(connection, table, dataRows, replace);
                return null;
            }
        }, autoCommit);
    }

    /**
     * Stores a table record.
     * @param connection data source connection
     * @param table table descriptor
     * @param dataRow table record
     * @param replace <code>true</code> to replace existing row with same key
     */
    private void storeTableRecord(Connection connection, ITableDescriptor table, IDataRow dataRow, boolean replace) {
        // Stores one row: with replace true it first checks whether the key exists, then runs an
        // UPDATE or an INSERT. SQL errors are logged through errorInsertingInTable and never
        // thrown.
        stopIfRequested();
        List<IFieldDescriptor> fields = table.getFieldDescriptors();
        IFieldDescriptor keyField = table.getKeyFieldDescriptor();
        boolean exists = false;
        if (replace) {
            PreparedStatement selectTableStmt = null;
            ResultSet resultSet = null;
            try {
                // The key value is read from row position 0.
                selectTableStmt = connection.prepareStatement(getExistsStatement(table));
                // A key that cannot be bound ends the call with nothing stored.
                if (!setField(1, 0, keyField, selectTableStmt, dataRow)) {
                    return;
                }
                resultSet = selectTableStmt.executeQuery();
                if (resultSet.next()) {
                    exists = true;
                }
            } catch (SQLException e) {
                // A failed existence check is logged and exists stays false, so an INSERT is tried
                // next.
                errorInsertingInTable(table, e);
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (selectTableStmt != null) {
                        selectTableStmt.close();
                    }
                } catch (SQLException e) {
                    errorInsertingInTable(table, e);
                }
            }
        }
        // With replace false exists is never set, so every row goes to the INSERT branch.
        if (exists) {
            PreparedStatement updateTableStmt = null;
            try {
                updateTableStmt = connection.prepareStatement(getUpdateStatement(table));
                int index = 0;
                boolean ok = true;
                // The UPDATE lists non-key fields in SET and the key in WHERE. Position 0 is
                // skipped, and each later field at row position i is bound to placeholder i; the
                // key then takes the last placeholder. These line up with getUpdateStatement when
                // the key is the first non-skipped field.
                for(IFieldDescriptor field : fields) {
                    if ((field.getFlags() & 0x100000) != 0) {
                        continue;
                    }
                    if (index > 0 && !setField(index, index, field, updateTableStmt, dataRow)) {
                        ok = false;
                        break;
                    }
                    index++;
                }
                // With three bound fields the loop ends with index 3, so the key goes to
                // placeholder 3, the WHERE clause.
                ok = ok && setField(index, 0, keyField, updateTableStmt, dataRow);
                if (ok) {
                    try {
                        // A failure to execute is logged; the statement is still closed in the
                        // finally block.
                        updateTableStmt.execute();
                    } catch (SQLException e) {
                        errorInsertingInTable(table, e);
                    }
                }
            } catch (SQLException e) {
                errorInsertingInTable(table, e);
                return;
            } finally {
                try {
                    if (updateTableStmt != null) {
                        updateTableStmt.close();
                    }
                } catch (SQLException e) {
                    errorInsertingInTable(table, e);
                }
            }
        } else {
            PreparedStatement insertTableStmt = null;
            try {
                // The INSERT names every non-skipped field in descriptor order with one
                // placeholder each.
                insertTableStmt = connection.prepareStatement(getInsertStatement(table));
                int index = 0;
                boolean ok = true;
                for(IFieldDescriptor field : fields) {
                    if ((field.getFlags() & 0x100000) != 0) {
                        continue;
                    }
                    // Row position i goes to placeholder i + 1, the JDBC numbering that starts at
                    // 1.
                    if (!setField(index + 1, index, field, insertTableStmt, dataRow)) {
                        ok = false;
                        break;
                    }
                    index++;
                }
                // If any value failed to bind, the row is skipped without a log entry.
                if (ok) {
                    insertTableStmt.execute();
                }
            } catch (SQLException e) {
                errorInsertingInTable(table, e);
                return;
            } finally {
                try {
                    if (insertTableStmt != null) {
                        insertTableStmt.close();
                    }
                } catch (SQLException e) {
                    errorInsertingInTable(table, e);
                }
            }
        }
    }

    /**
     * Stores table records.
     * @param connection data source connection
     * @param table table descriptor
     * @param dataRows table records
     * @param replace <code>true</code> to replace existing row with same key
     */
    private void storeTableRecords(Connection connection, ITableDescriptor table, List<IDataRow> dataRows, boolean replace) {
        // Batch version: one pass finds which rows already exist, a second pass updates those, and
        // a third inserts the rest, each pass reusing one prepared statement.
        List<IFieldDescriptor> fields = table.getFieldDescriptors();
        IFieldDescriptor keyField = table.getKeyFieldDescriptor();
        // Rows are matched by the set's equals and hashCode on the row objects themselves.
        Set<IDataRow> existingRows = new HashSet<IDataRow>();
        // With replace false the set stays empty, the update pass is skipped, and every row is
        // inserted.
        if (replace) {
            PreparedStatement selectTableStmt = null;
            try {
                // The same exists statement is run once per row with a new key value.
                selectTableStmt = connection.prepareStatement(getExistsStatement(table));
                for (IDataRow dataRow : dataRows) {
                    // A row whose key cannot be bound is never marked as existing, so it goes to
                    // the insert pass.
                    if (setField(1, 0, keyField, selectTableStmt, dataRow)) {
                        ResultSet resultSet = null;
                        try {
                            resultSet = selectTableStmt.executeQuery();
                            if (resultSet.next()) {
                                existingRows.add(dataRow);
                            }
                        } catch (SQLException e) {
                            // A failed lookup for one row is logged and the loop moves on; that
                            // row is then inserted.
                            errorInsertingInTable(table, e);
                        } finally {
                            if (resultSet != null) {
                                resultSet.close();
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                errorInsertingInTable(table, e);
            } finally {
                try {
                    if (selectTableStmt != null) {
                        selectTableStmt.close();
                    }
                } catch (SQLException e) {
                    errorInsertingInTable(table, e);
                }
            }
        }
        // The update statement is prepared only when at least one row already exists.
        if (!existingRows.isEmpty()) {
            PreparedStatement updateTableStmt = null;
            try {
                updateTableStmt = connection.prepareStatement(getUpdateStatement(table));
                for (IDataRow dataRow : dataRows) {
                    // A stop request throws between rows, leaving the rows already written in the
                    // open transaction.
                    stopIfRequested();
                    if (!existingRows.contains(dataRow)) {
                        continue;
                    }
                    int index = 0;
                    boolean ok = true;
                    for(IFieldDescriptor field : fields) {
                        if ((field.getFlags() & 0x100000) != 0) {
                            continue;
                        }
                        // Same placeholder scheme as the single-row update: row position 0 is
                        // skipped and the key takes the last placeholder.
                        if (index > 0 && !setField(index, index, field, updateTableStmt, dataRow)) {
                            ok = false;
                            break;
                        }
                        index++;
                    }
                    ok = ok && setField(index, 0, keyField, updateTableStmt, dataRow);
                    if (ok) {
                        try {
                            updateTableStmt.execute();
                        } catch (SQLException e) {
                            errorInsertingInTable(table, e);
                        }
                    }
                }
            } catch (SQLException e) {
                errorInsertingInTable(table, e);
            } finally {
                try {
                    if (updateTableStmt != null) {
                        updateTableStmt.close();
                    }
                } catch (SQLException e) {
                    errorInsertingInTable(table, e);
                }
            }
        }
        // The insert pass runs even when the update pass hit errors.
        PreparedStatement insertTableStmt = null;
        try {
            insertTableStmt = connection.prepareStatement(getInsertStatement(table));
            for (IDataRow dataRow : dataRows) {
                stopIfRequested();
                // Rows already updated are skipped, so each row is written at most once per call.
                if (existingRows.contains(dataRow)) {
                    continue;
                }
                int index = 0;
                boolean ok = true;
                for(IFieldDescriptor field : fields) {
                    if ((field.getFlags() & 0x100000) != 0) {
                        continue;
                    }
                    // Placeholders 1 to n take row positions 0 to n-1 in descriptor order.
                    if (setField(index + 1, index, field, insertTableStmt, dataRow)) {
                        index++;
                    } else {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    try {
                        // An insert failure, such as a duplicate key, is logged and the next row
                        // is still tried.
                        insertTableStmt.execute();
                    } catch (SQLException e) {
                        errorInsertingInTable(table, e);
                    }
                }
            }
        } catch (SQLException e) {
            // If the insert statement cannot be prepared, the batch ends after logging; rows
            // already updated stay in the transaction.
            errorInsertingInTable(table, e);
            return;
        } finally {
            try {
                if (insertTableStmt != null) {
                    insertTableStmt.close();
                }
            } catch (SQLException e) {
                errorInsertingInTable(table, e);
            }
        }
    }
    
    /**
     * Log an error storing into a table.
     * @param table table we are inserting into
     * @param e SQL error received
     */
    private void errorInsertingInTable(ITableDescriptor table, SQLException e) {
        // Every SQL error in the store methods ends here: it is logged with the table name and not
        // rethrown, so callers see success.
        getLog().error(new StringBuilder().append(Messages.getString("AbstractSnapshotService.1")).append(' ').append(table.getName()).toString(), e); //$NON-NLS-1$
    }
    
    /**
     * Visit table records.
     * @param connection data source connection
     * @param table table descriptor
     * @param visitor visitor
     * @param ordered true to return data ordered by key field
     * @param lastKey last key that was received before
     * @param projectAreas process areas to include
     * @param createdSince return data created since this time
     * @throws TeamRepositoryException
     */
    private void visitTableRecords(Connection connection, ITableDescriptor table, final IVisitor visitor, boolean ordered, String lastKey, IItemHandle[] projectAreas, Timestamp createdSince) throws TeamRepositoryException {
        // Placeholders are bound in the order getSelectStatement creates them: the last key, then
        // one per project area, then createdSince.
        try {
            PreparedStatement selectTableStmt = null;
            ResultSet resultSet = null;
            try {
                LinkedList<IFieldDescriptor> projectAreaPath = null;
                // A null projectAreas array means no path lookup; a table without a flagged field
                // gets a null path and no project filter.
                if (projectAreas != null) {
                    projectAreaPath = findProjectAreaField(table);
                }
                int projectAreaCount = (projectAreas == null) ? 0 : projectAreas.length;
                // An empty area array yields a count of zero, which also produces no project
                // filter.
                selectTableStmt = connection.prepareStatement(getSelectStatement(table, ordered, lastKey, projectAreaPath, projectAreaCount, createdSince != null));
                int index = 1;
                // The last key comes in as text and is parsed according to the key field's kind
                // before binding.
                if (lastKey != null) {
                    IFieldDescriptor keyField = table.getKeyFieldDescriptor();
                    FieldKind kind = keyField.getFieldKind();
                    if (kind == FieldKind.BOOLEAN) {
                        // Booleans and enums are stored as ints, so their keys are parsed as ints.
                        selectTableStmt.setInt(index, Integer.parseInt(lastKey));
                    } else if (kind == FieldKind.STRING) {
                        selectTableStmt.setString(index, lastKey);
                    } else if (kind == FieldKind.INTEGER) {
                        selectTableStmt.setInt(index, Integer.parseInt(lastKey));
                    } else if (kind == FieldKind.LONG) {
                        selectTableStmt.setLong(index, Long.parseLong(lastKey));
                    } else if (kind == FieldKind.FLOAT) {
                        selectTableStmt.setFloat(index, Float.parseFloat(lastKey));
                    } else if (kind == FieldKind.DOUBLE) {
                        selectTableStmt.setDouble(index, Double.parseDouble(lastKey));
                    } else if (kind == FieldKind.TIMESTAMP) {
                        // Timestamp keys use Timestamp.valueOf, the yyyy-mm-dd
                        // hh:mm:ss[.fffffffff] form, and are bound as milliseconds when the local
                        // store keeps timestamps as longs.
                        if (getDataWarehouseService().storesLongsForTimestamps(IInternalDataWarehouseService.ProviderType.local)) {
                            selectTableStmt.setLong(index, Timestamp.valueOf(lastKey).getTime());
                        } else {
                            selectTableStmt.setTimestamp(index, Timestamp.valueOf(lastKey));
                        }
                    } else if (kind == FieldKind.UUID) {
                        selectTableStmt.setString(index, lastKey);
                    } else if (kind == FieldKind.BIGDECIMAL) {
                        selectTableStmt.setBigDecimal(index, new BigDecimal(lastKey));
                    } else if (kind == FieldKind.ENUM) {
                        selectTableStmt.setInt(index, Integer.parseInt(lastKey));
                    } else {
                        // Thrown unwrapped as an unchecked exception, not as a
                        // TeamRepositoryException.
                        throw new IllegalStateException();
                    }
                    index++;
                }
                // Area ids are bound only when a path exists and areas were given, matching the IN
                // list built for the statement.
                if (projectAreaPath != null && projectAreaCount != 0) {
                    for (int i = 0; i < projectAreaCount; i++) {
                        selectTableStmt.setString(index, projectAreas[i].getItemId().getUuidValue());
                        index++;
                    }
                }
                // createdSince is bound as milliseconds; the statement only carries a placeholder
                // for it when the table has a TIME_ID field.
                if (createdSince != null && table.getFieldDescriptor("TIME_ID") != null) { //$NON-NLS-1$
                    selectTableStmt.setLong(index, createdSince.getTime());
                    index++;
                }
                resultSet = selectTableStmt.executeQuery();
                IWritableDataRow prevDataRow = null;
                IWritableDataRow dataRow = null;
                // Each result row gets a fresh data row, so rows handed to the visitor are not
                // reused.
                while (resultSet.next()) {
                    stopIfRequested();
                    dataRow = createTableRecord(table);
                    List<IFieldDescriptor> fields = table.getFieldDescriptors();
                    for (IFieldDescriptor field : fields) {
                        if ((field.getFlags() & 0x100000) != 0) {
                            continue;
                        }
                        FieldKind kind = field.getFieldKind();
                        if (kind == FieldKind.BOOLEAN) {
                            // Any nonzero stored int reads as true.
                            dataRow.setBoolean(field.getName(), resultSet.getInt(field.getDbName()) != 0);
                        } else if (kind == FieldKind.STRING) {
                            dataRow.setString(field.getName(), resultSet.getString(field.getDbName()));
                        } else if (kind == FieldKind.INTEGER) {
                            dataRow.setInt(field.getName(), resultSet.getInt(field.getDbName()));
                        } else if (kind == FieldKind.LONG) {
                            dataRow.setLong(field.getName(), resultSet.getLong(field.getDbName()));
                        } else if (kind == FieldKind.FLOAT) {
                            dataRow.setFloat(field.getName(), resultSet.getFloat(field.getDbName()));
                        } else if (kind == FieldKind.DOUBLE) {
                            dataRow.setDouble(field.getName(), resultSet.getDouble(field.getDbName()));
                        } else if (kind == FieldKind.TIMESTAMP) {
                            if (getDataWarehouseService().storesLongsForTimestamps(IInternalDataWarehouseService.ProviderType.local)) {
                                // With timestamps stored as longs, the long is taken as
                                // milliseconds since the epoch.
                                dataRow.setTimestamp(field.getName(), new Timestamp(resultSet.getLong(field.getDbName())));
                            } else {
                                dataRow.setTimestamp(field.getName(), resultSet.getTimestamp(field.getDbName()));
                            }
                        } else if (kind == FieldKind.UUID) {
                            // UUID columns hold the string form written by setField.
                            dataRow.setUUID(field.getName(), UUID.valueOf(resultSet.getString(field.getDbName())));
                        } else if (kind == FieldKind.BIGDECIMAL) {
                            dataRow.setDecimal(field.getName(), resultSet.getBigDecimal(field.getDbName()));
                        } else if (kind == FieldKind.ENUM) {
                            dataRow.setInt(field.getName(), resultSet.getInt(field.getDbName()));
                        } else {
                            throw new IllegalStateException();
                        }
                    }
                    // Rows are visited one behind: row n is passed with lastRow false only after
                    // row n+1 has been read. If the visitor returns false, the row just read is
                    // dropped and never visited.
                    if (prevDataRow != null && !visitor.visit(prevDataRow, false)) {
                        dataRow = null;
                        break;
                    }
                    prevDataRow = dataRow;
                }
                // After the loop the last row read is visited with lastRow true. For rows r1, r2,
                // r3 the calls are visit(r1,false), visit(r2,false), visit(r3,true); an empty
                // result makes no call.
                if (dataRow != null) {
                    visitor.visit(dataRow, true);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (selectTableStmt != null) {
                    selectTableStmt.close();
                }
            }
        } catch (SQLException e) {
            // SQL errors while reading are thrown as TeamRepositoryException, unlike the store
            // methods, which only log.
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Delete project data.
     * @param connection data source connection
     * @param table table descriptor
     * @param projectAreas process areas to include
     * @throws TeamRepositoryException
     */
    private void deleteProjectData(Connection connection, ITableDescriptor table, IItemHandle[] projectAreas) throws TeamRepositoryException {
        // Deletes the rows of one table that match the project areas through its flagged-field
        // path, in the caller's transaction.
        try {
            PreparedStatement deleteTableStmt = null;
            try {
                LinkedList<IFieldDescriptor> projectAreaPath = null;
                // Null areas or no flagged-field path means no filter, and the statement deletes
                // every row of the table.
                if (projectAreas != null) {
                    projectAreaPath = findProjectAreaField(table);
                }
                int projectAreaCount = (projectAreas == null) ? 0 : projectAreas.length;
                deleteTableStmt = connection.prepareStatement(getDeleteStatement(table, projectAreaPath, projectAreaCount));
                int index = 1;
                // Binds area ids as UUID strings only when a filtered statement was built.
                if (projectAreaPath != null && projectAreaCount != 0) {
                    for (int i = 0; i < projectAreaCount; i++) {
                        deleteTableStmt.setString(index, projectAreas[i].getItemId().getUuidValue());
                        index++;
                    }
                }
                // SQL errors here propagate as TeamRepositoryException, so deleteProjectData stops
                // at the failing table.
                deleteTableStmt.execute();
            } finally {
                if (deleteTableStmt != null) {
                    deleteTableStmt.close();
                }
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Exports fields from a table row.
     * @param dataStream data output stream
     * @param fields field descriptors
     * @param dataRow data row
     * @throws TeamRepositoryException
     */
    private void exportFields(DataOutputStream dataStream, List<IFieldDescriptor> fields, IDataRow dataRow) throws TeamRepositoryException {
        // Writes each non-skipped field as its name, its FieldKind ordinal, and then its value,
        // with "#" closing the row. Because kinds travel as ordinals, the order of FieldKind's
        // constants must stay the same for streams to read back.
        try {
            for (IFieldDescriptor field : fields) {
                if ((field.getFlags() & 0x100000) != 0) {
                    continue;
                }
                // Field names travel with the values, so importFields can match them against the
                // current descriptor by name.
                dataStream.writeUTF(field.getName());
                FieldKind kind = field.getFieldKind();
                dataStream.writeInt(kind.ordinal());
                if (kind == FieldKind.BOOLEAN) {
                    dataStream.writeBoolean(dataRow.getBoolean(field.getName()));
                } else if (kind == FieldKind.STRING) {
                    dataStream.writeUTF(dataRow.getString(field.getName()));
                } else if (kind == FieldKind.INTEGER) {
                    dataStream.writeInt(dataRow.getInt(field.getName()));
                } else if (kind == FieldKind.LONG) {
                    dataStream.writeLong(dataRow.getLong(field.getName()));
                } else if (kind == FieldKind.FLOAT) {
                    dataStream.writeFloat(dataRow.getFloat(field.getName()));
                } else if (kind == FieldKind.DOUBLE) {
                    dataStream.writeDouble(dataRow.getDouble(field.getName()));
                } else if (kind == FieldKind.TIMESTAMP) {
                    // Timestamps travel as milliseconds since the epoch.
                    dataStream.writeLong(dataRow.getTimestamp(field.getName()).getTime());
                } else if (kind == FieldKind.UUID) {
                    dataStream.writeUTF(dataRow.getUUID(field.getName()).getUuidValue());
                } else if (kind == FieldKind.BIGDECIMAL) {
                    // toPlainString writes decimals without an exponent, so 1E+3 travels as
                    // "1000".
                    dataStream.writeUTF(dataRow.getDecimal(field.getName()).toPlainString());
                } else if (kind == FieldKind.ENUM) {
                    dataStream.writeInt(dataRow.getInt(field.getName()));
                } else {
                    throw new IllegalStateException();
                }
            }
            // The row terminator; a field actually named "#" would end the row early on import.
            dataStream.writeUTF("#"); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Import table row fields.
     * @param dataStream data input stream
     * @param table table descriptor or <code>null</code> if table was deleted
     * @param tableName table name
     * @param offsets id offsets to add to fields if numbers
     * @param version version being imported (for handling model changes)
     * @param write <code>true</code> to write the data
     * @return imported row or <code>null</code>
     * @throws IOException
     * @throws TeamRepositoryException
     */
    private IDataRow importFields(DataInputStream dataStream, ITableDescriptor table, String tableName, Map<String, Long> offsets, String version, boolean write) throws IOException, TeamRepositoryException {
        // Reads one row written by exportFields. For an unknown table no row is built, but every
        // value is still read so the stream stays aligned.
        IWritableDataRow dataRow = (table == null) ? null : createTableRecord(table);
        // Collects values that do not fit the current descriptor, by field name, for migrateData
        // to handle.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        for (;;) {
            // Each field entry begins with its name; "#" ends the row.
            String fieldName = dataStream.readUTF();
            if (fieldName.equals("#")) { //$NON-NLS-1$
                break;
            }
            IFieldDescriptor field = null;
            if (table != null) {
                // Fields missing from the current descriptor, or carrying flag bit 0x100000, are
                // treated as unknown and their values go to the map.
                field = table.getFieldDescriptor(fieldName);
                if (field != null && (field.getFlags() & 0x100000) != 0) {
                    field = null;
                }
            }
            // An offset exists only for the key and reference fields getOffsets found for FACT_ID
            // tables; every other field gets 0.
            long offset = 0;
            if (offsets != null) {
                Long fieldOffset = offsets.get(fieldName);
                if (fieldOffset != null) {
                    offset = fieldOffset.longValue();
                }
            }
            // The kind stored in the stream decides how many bytes to read, whatever the current
            // field's kind is.
            FieldKind kind = FieldKind.values()[dataStream.readInt()];
            if (kind == FieldKind.BOOLEAN) {
                boolean val = dataStream.readBoolean();
                // A value enters the row only when the field is known and has the same kind as in
                // the stream; a kind change sends it to dataMap.
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setBoolean(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.STRING) {
                String val = dataStream.readUTF();
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setString(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.INTEGER) {
                // Offsets apply only to INTEGER and LONG values, and the long offset is cast to
                // int here; an INTEGER 3 with offset 50 is read as 53.
                int val = dataStream.readInt() + (int) offset;
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setInt(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.LONG) {
                // A LONG FACT_ID of 7 with offset 100 becomes 107.
                long val = dataStream.readLong() + offset;
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setLong(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.FLOAT) {
                float val = dataStream.readFloat();
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setFloat(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.DOUBLE) {
                double val = dataStream.readDouble();
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setDouble(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.TIMESTAMP) {
                // Rebuilt from the milliseconds written by exportFields.
                Timestamp val = new Timestamp(dataStream.readLong());
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setTimestamp(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.UUID) {
                // Parsed back from the string form written by exportFields.
                UUID val = UUID.valueOf(dataStream.readUTF());
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setUUID(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.BIGDECIMAL) {
                // Decimals that do not fit the descriptor stay as their plain string in dataMap.
                String val = dataStream.readUTF();
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setDecimal(fieldName, new BigDecimal(val));
                } else {
                    dataMap.put(fieldName, val);
                }
            } else if (kind == FieldKind.ENUM) {
                int val = dataStream.readInt();
                if (field != null && kind == field.getFieldKind()) {
                    dataRow.setInt(fieldName, val);
                } else {
                    dataMap.put(fieldName, val);
                }
            } else {
                throw new IllegalStateException();
            }
        }
        // With write false the row is dropped without calling migrateData; importData uses that
        // for rows beyond its limit.
        if (write) {
            // migrateData can receive a null row when the table is unknown; even if it returns
            // true, nothing is returned for such a row.
            if (migrateData(tableName, dataRow, dataMap, version)) {
                if (dataRow != null) {
                    return dataRow;
                }
            }
        }
        return null;
    }

    /**
     * Answer the key offsets for references to be imported.
     * @param table table descriptor
     * @param projectAreas project area handles
     * @return field offsets
     * @throws TeamRepositoryException
     */
    private Map<String, Long> getOffsets(ITableDescriptor table, IItemHandle[] projectAreas) throws TeamRepositoryException {
        // Gathers offsets by field name for the table's own key and for each reference field, each
        // only when the relevant table has an INTEGER or LONG FACT_ID key with a positive maximum
        // outside the given areas.
        Map<String, Long> offsets = null;
        // For the table's own FACT_ID key: the largest id held outside the given project areas.
        long keyOffset = getKeyOffset(table, projectAreas);
        if (keyOffset > 0) {
            offsets = new HashMap<String, Long>();
            offsets.put(table.getKeyFieldDescriptor().getName(), Long.valueOf(keyOffset));
        }
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            // A reference field is shifted by the offset of the table it references, so imported
            // links follow the shifted keys.
            ITableDescriptor reference = field.getReference();
            if (reference == null) {
                continue;
            }
            long referenceOffset = getKeyOffset(reference, projectAreas);
            if (referenceOffset > 0) {
                if (offsets == null) {
                    offsets = new HashMap<String, Long>();
                }
                offsets.put(field.getName(), referenceOffset);
            }
        }
        // Null when no offset applies, which importFields treats as all zero.
        return offsets;
    }
    
    /**
     * Answer the key offset for references to be imported.
     * @param table table descriptor
     * @param projectAreas project area handles
     * @return key offset
     * @throws TeamRepositoryException
     */
    private long getKeyOffset(ITableDescriptor table, IItemHandle[] projectAreas) throws TeamRepositoryException {
        // Only a key named FACT_ID of kind INTEGER or LONG gets an offset; any other key returns
        // 0.
        IFieldDescriptor keyField = table.getKeyFieldDescriptor();
        if (keyField.getName().equals("FACT_ID") && (keyField.getFieldKind().equals(FieldKind.INTEGER) || keyField.getFieldKind().equals(FieldKind.LONG))) { //$NON-NLS-1$
            // include false asks for the maximum outside the given areas, so imported ids land
            // above every id kept there; an empty outside set gives 0, meaning no shift.
            return getMaxFactId(table, projectAreas, false);
        }
        return 0;
    }
    
    /**
     * Answer a table select SQL statement.
     * @param table table descriptor
     * @return select statement
     */
    private String getSelectStatement(ITableDescriptor table, boolean ordered, String lastKey, LinkedList<IFieldDescriptor> projectAreaPath, int projectAreaCount, boolean includeCreatedSince) {
        // Builds SELECT of every non-skipped column, qualified, FROM the table plus any tables on
        // the project path, with optional key-after, project area and TIME_ID filters and optional
        // ascending key order.
        StringBuffer selectStatement = new StringBuffer(200);
        selectStatement.append("SELECT "); //$NON-NLS-1$
        int index = 0;
        // Columns follow descriptor order minus skipped fields; the reading loop fetches them back
        // by plain column name.
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            if ((field.getFlags() & 0x100000) != 0) {
                continue;
            }
            if (index > 0) {
                selectStatement.append(", "); //$NON-NLS-1$
            }
            selectStatement.append(field.getQualifiedDbName());
            index++;
        }
        selectStatement.append(" FROM "); //$NON-NLS-1$
        selectStatement.append(table.getQualifiedDbName());
        // Path tables join the FROM list by comma, and the WHERE conditions below link them.
        if (projectAreaPath != null && projectAreaCount != 0) {
            for (IFieldDescriptor field : projectAreaPath) {
                ITableDescriptor t = field.getTableDescriptor();
                if (t != table) {
                    selectStatement.append(", "); //$NON-NLS-1$
                    selectStatement.append(t.getQualifiedDbName());
                }
            }
        }
        IFieldDescriptor keyField = table.getKeyFieldDescriptor();
        boolean addedWhere = false;
        // Key greater than the last key is what lets ordered reads resume after a known row.
        if (lastKey != null) {
            selectStatement.append(" WHERE "); //$NON-NLS-1$
            selectStatement.append(keyField.getQualifiedDbName());
            selectStatement.append(" > ?"); //$NON-NLS-1$
            addedWhere = true;
        }
        // The last path field must match one of the bound area ids, with one placeholder per area.
        if (projectAreaPath != null && projectAreaCount != 0) {
            if (addedWhere) {
                selectStatement.append(" AND "); //$NON-NLS-1$
            } else {
                selectStatement.append(" WHERE "); //$NON-NLS-1$
            }
            selectStatement.append(projectAreaPath.getLast().getQualifiedDbName());
            selectStatement.append(" IN ("); //$NON-NLS-1$
            for (int i = 0; i < projectAreaCount; i++) {
                if (i > 0) {
                    selectStatement.append(", "); //$NON-NLS-1$
                }
                selectStatement.append("?"); //$NON-NLS-1$
            }
            selectStatement.append(")"); //$NON-NLS-1$
            // Each path field equals the key of the next field's table, which chains the joined
            // tables back to the target table.
            if (projectAreaPath.size() > 1) {
                IFieldDescriptor prevField = null;
                for (IFieldDescriptor field : projectAreaPath) {
                    if (prevField != null) {
                        selectStatement.append(" AND "); //$NON-NLS-1$
                        selectStatement.append(prevField.getQualifiedDbName());
                        selectStatement.append(" = "); //$NON-NLS-1$
                        selectStatement.append(field.getTableDescriptor().getKeyFieldDescriptor().getQualifiedDbName());
                    }
                    prevField = field;
                }
            }
        }
        // Added only when the table has a TIME_ID field, the same test visitTableRecords uses
        // before binding the value.
        if (includeCreatedSince) {
            if (table.getFieldDescriptor("TIME_ID") != null) { //$NON-NLS-1$
                if (addedWhere) {
                    selectStatement.append(" AND "); //$NON-NLS-1$
                } else {
                    selectStatement.append(" WHERE "); //$NON-NLS-1$
                }
                // Compared against createdSince in milliseconds as bound by visitTableRecords.
                selectStatement.append("TIME_ID > ?"); //$NON-NLS-1$
            }
        }
        // Without ordered the row order is whatever the database returns.
        if (ordered) {
            selectStatement.append(" ORDER BY "); //$NON-NLS-1$
            selectStatement.append(keyField.getQualifiedDbName());
            selectStatement.append(" ASC"); //$NON-NLS-1$
        }
        return selectStatement.toString();
    }

    /**
     * Answer a table insert SQL statement.
     * @param table table descriptor
     * @return insert statement
     */
    private String getInsertStatement(ITableDescriptor table) {
        // Builds INSERT INTO the table with unqualified names of every non-skipped column in
        // descriptor order and one placeholder per column, matching the position index + 1 binding
        // in the store methods.
        StringBuffer insertStatement = new StringBuffer(200);
        insertStatement.append("INSERT INTO "); //$NON-NLS-1$
        insertStatement.append(table.getQualifiedDbName());
        insertStatement.append(" ("); //$NON-NLS-1$
        int index = 0;
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            if ((field.getFlags() & 0x100000) != 0) {
                continue;
            }
            if (index > 0) {
                insertStatement.append(", "); //$NON-NLS-1$
            }
            insertStatement.append(field.getDbName());
            index++;
        }
        insertStatement.append(") VALUES ("); //$NON-NLS-1$
        int size = index;
        index = 0;
        // Adds as many placeholders as columns listed; with four columns the tail reads VALUES (?,
        // ?, ?, ?).
        for (int i = 0; i < size; i++) {
            if (index > 0) {
                insertStatement.append(", "); //$NON-NLS-1$
            }
            insertStatement.append("?"); //$NON-NLS-1$
            index++;
        }
        insertStatement.append(")"); //$NON-NLS-1$
        return insertStatement.toString();
    }

    /**
     * Answer a table update SQL statement.
     * @param table table descriptor
     * @return update statement
     */
    private String getUpdateStatement(ITableDescriptor table) {
        // Builds UPDATE the table SET each non-skipped non-key column = ?, then WHERE key = ?, so
        // a table with n bound fields yields n placeholders.
        StringBuffer updateStatement = new StringBuffer(200);
        updateStatement.append("UPDATE "); //$NON-NLS-1$
        updateStatement.append(table.getQualifiedDbName());
        updateStatement.append(" SET "); //$NON-NLS-1$
        IFieldDescriptor keyField = table.getKeyFieldDescriptor();
        int index = 0;
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            if ((field.getFlags() & 0x100000) != 0) {
                continue;
            }
            // The key is matched in WHERE, not rewritten in SET.
            if (field.equals(keyField)) {
                continue;
            }
            if (index > 0) {
                updateStatement.append(", "); //$NON-NLS-1$
            }
            updateStatement.append(field.getDbName());
            updateStatement.append(" = ?"); //$NON-NLS-1$
            index++;
        }
        updateStatement.append(" WHERE "); //$NON-NLS-1$
        updateStatement.append(keyField.getDbName());
        updateStatement.append(" = ?"); //$NON-NLS-1$
        return updateStatement.toString();
    }

    /**
     * Answer a table exists SQL statement.
     * @param table table descriptor
     * @return exists statement
     */
    private String getExistsStatement(ITableDescriptor table) {
        // Selects the key column WHERE the key equals the one placeholder, so a returned row means
        // the key exists.
        StringBuffer selectStatement = new StringBuffer(200);
        selectStatement.append("SELECT "); //$NON-NLS-1$
        IFieldDescriptor keyField = table.getKeyFieldDescriptor();
        selectStatement.append(keyField.getDbName());
        selectStatement.append(" FROM "); //$NON-NLS-1$
        selectStatement.append(table.getQualifiedDbName());
        selectStatement.append(" WHERE "); //$NON-NLS-1$
        selectStatement.append(keyField.getDbName());
        selectStatement.append(" = ?"); //$NON-NLS-1$
        return selectStatement.toString();
    }

    /**
     * Answer a table delete SQL statement for the specified project areas.
     * @param table table descriptor
     * @param projectAreaPath project area path
     * @param projectAreaCount project area count
     * @return delete statement
     */
    private String getDeleteStatement(ITableDescriptor table, LinkedList<IFieldDescriptor> projectAreaPath, int projectAreaCount) {
        // Builds DELETE FROM the table; with a path and at least one area, only rows whose keys
        // come from a subquery joining the path and filtering the last path field by IN are
        // removed.
        StringBuffer deleteStatement = new StringBuffer(200);
        deleteStatement.append("DELETE FROM "); //$NON-NLS-1$
        deleteStatement.append(table.getQualifiedDbName());
        // With no path or zero areas no WHERE is added and every row of the table is deleted.
        if (projectAreaPath != null && projectAreaCount != 0) {
            deleteStatement.append(" WHERE "); //$NON-NLS-1$
            deleteStatement.append(table.getKeyFieldDescriptor().getQualifiedDbName());
            // The subquery selects the table's own keys over the joined tables, which keeps the
            // outer DELETE to a single table.
            deleteStatement.append(" IN (SELECT "); //$NON-NLS-1$
            deleteStatement.append(table.getKeyFieldDescriptor().getQualifiedDbName());
            deleteStatement.append(" FROM "); //$NON-NLS-1$
            deleteStatement.append(table.getQualifiedDbName());
            if (projectAreaPath != null && projectAreaCount != 0) {
                for (IFieldDescriptor field : projectAreaPath) {
                    ITableDescriptor t = field.getTableDescriptor();
                    if (t != table) {
                        deleteStatement.append(", "); //$NON-NLS-1$
                        deleteStatement.append(t.getQualifiedDbName());
                    }
                }
            }
            deleteStatement.append(" WHERE "); //$NON-NLS-1$
            deleteStatement.append(projectAreaPath.getLast().getQualifiedDbName());
            deleteStatement.append(" IN ("); //$NON-NLS-1$
            for (int i = 0; i < projectAreaCount; i++) {
                if (i > 0) {
                    deleteStatement.append(", "); //$NON-NLS-1$
                }
                deleteStatement.append("?"); //$NON-NLS-1$
            }
            deleteStatement.append(")"); //$NON-NLS-1$
            if (projectAreaPath.size() > 1) {
                IFieldDescriptor prevField = null;
                for (IFieldDescriptor field : projectAreaPath) {
                    if (prevField != null) {
                        deleteStatement.append(" AND "); //$NON-NLS-1$
                        deleteStatement.append(prevField.getQualifiedDbName());
                        deleteStatement.append(" = "); //$NON-NLS-1$
                        deleteStatement.append(field.getTableDescriptor().getKeyFieldDescriptor().getQualifiedDbName());
                    }
                    prevField = field;
                }
            }
            // Closes the key subquery opened after IN.
            deleteStatement.append(")"); //$NON-NLS-1$
        }
        return deleteStatement.toString();
    }

    /**
     * Set a table field value.
     * @param position prepared statement position
     * @param index data row index
     * @param field field descriptor
     * @param statement prepared statement
     * @param dataRow data row
     * @return <code>true</code> if set successfully
     */
    private boolean setField(int position, int index, IFieldDescriptor field, PreparedStatement statement, IDataRow dataRow) {
        // Binds row position index to placeholder position using the field's kind, and returns
        // false instead of throwing so callers can skip the row.
        FieldKind kind = field.getFieldKind();
        try {
            if (kind == FieldKind.BOOLEAN) {
                // Booleans are stored as 1 or 0.
                int val = dataRow.getBoolean(index) ? 1 : 0;
                statement.setInt(position, val);
            } else if (kind == FieldKind.STRING) {
                String val = dataRow.getString(index);
                // Null and empty strings become UNASSIGNED before the size cut.
                if (val == null || val.length() == 0) {
                    val = UNASSIGNED;
                }
                // Cut to the field's size in UTF-8 bytes, as counted by resizeString.
                val = resizeString(val, field.getSize());
                statement.setString(position, val);
            } else if (kind == FieldKind.INTEGER) {
                int val = dataRow.getInt(index);
                statement.setInt(position, val);
            } else if (kind == FieldKind.LONG) {
                long val = dataRow.getLong(index);
                statement.setLong(position, val);
            } else if (kind == FieldKind.FLOAT) {
                float val = dataRow.getFloat(index);
                // Values the validity check rejects throw, and the catch below turns that into
                // false.
                DbDataValidityUtil.checkFloat(val);
                statement.setFloat(position, val);
            } else if (kind == FieldKind.DOUBLE) {
                double val = dataRow.getDouble(index);
                DbDataValidityUtil.checkDouble(val);
                statement.setDouble(position, val);
            } else if (kind == FieldKind.TIMESTAMP) {
                Timestamp val = dataRow.getTimestamp(index);
                // A missing timestamp is replaced by the current time, so timestamp columns never
                // receive null through this method.
                if (val == null) {
                    val = new Timestamp(System.currentTimeMillis());
                }
                // The local store decides whether timestamps are written as milliseconds or as SQL
                // timestamps; the read path in visitTableRecords makes the same choice.
                if (getDataWarehouseService().storesLongsForTimestamps(IInternalDataWarehouseService.ProviderType.local)) {
                    statement.setLong(position, val.getTime());
                } else {
                    statement.setTimestamp(position, val);
                }
            } else if (kind == FieldKind.UUID) {
                UUID val = dataRow.getUUID(index);
                if (val == null) {
                    // A missing UUID is written as NULL_ID's string form, never as SQL NULL.
                    val = NULL_ID;
                }
                statement.setString(position, val.getUuidValue());
            } else if (kind == FieldKind.BIGDECIMAL) {
                BigDecimal val = dataRow.getDecimal(index);
                DbDataValidityUtil.checkBigDecimal(val);
                statement.setBigDecimal(position, val);
            } else if (kind == FieldKind.ENUM) {
                int val = dataRow.getInt(index);
                statement.setInt(position, val);
            } else {
                // An unknown kind is not bound and the row is skipped.
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure, from reading the row or binding the value, is reported as false.
            return false;
        }
    }
    
    /**
     * Answer an IWritableDataRow for the given data query page and offset
     * @param page contains the data
     * @param position the index of the item in the page (zero based, e.g the 4th row in the result would be index 3)
     * @return {@link IDataRow} for the given index
     */
    private static IWritableDataRow getRow(DataQueryPage page, int position) {
        // Wraps one row of a page as a writable row whose values start at position times the field
        // count.
        int dataFieldsSize = page.getDataFields().size();
        // With 5 fields, row 3 starts at raw value 15.
        int startIndex = dataFieldsSize * position;  
        // The name lookup map is rebuilt on each call.
        Map<String, Integer> namesToPositions = getNamesToPositions(page);
        return IWritableDataRow.FACTORY.newInstance(page.getDataFields(), namesToPositions, page.getRawData(), startIndex);
    }

    private static Map<String, Integer> getNamesToPositions(IDataQueryPage page) {
        // Capacity 4n/3 + 1 keeps n names under HashMap's default 0.75 load factor, so filling it
        // never resizes.
        Map<String, Integer> namesToPositions = new HashMap<String, Integer>(4*page.getDataFields().size()/3 + 1);
        for (int i = 0; i < page.getDataFields().size(); i++) {
            namesToPositions.put(((IDataField)page.getDataFields().get(i)).getName(), new Integer(i));
        }
        return namesToPositions;
    }

    /**
     * Answer the query service data type for the given field kind
     * @param kind
     * @return data type used by the query service
     */
    private static int getFieldType(FieldKind kind) {
        // Maps each FieldKind to the query-service type code stored in createTableRecord's data
        // fields.
        if (kind == FieldKind.BOOLEAN) {
            return 1;
        } else if (kind == FieldKind.STRING) {
            return 2;
        } else if (kind == FieldKind.INTEGER) {
            return 0;
        } else if (kind == FieldKind.LONG) {
            return 6;
        } else if (kind == FieldKind.FLOAT) {
            return 8;
        } else if (kind == FieldKind.DOUBLE) {
            return 9;
        } else if (kind == FieldKind.TIMESTAMP) {
            return 3;
        } else if (kind == FieldKind.UUID) {
            return 4;
        } else if (kind == FieldKind.BIGDECIMAL) {
            return 5;
        } else if (kind == FieldKind.ENUM) {
            return 11;
        }
        // Reached only for a kind none of the branches above cover.
        throw new IllegalStateException();
    }
    
    /**
     * Internal class to keep visiting info.
     */
    private static class VisitorData {
        /**
         * Row counter for the anonymous visitor in exportProjectData; it numbers rows from 0 and
         * ends equal to the number written.
         */
        public long index = 0;
        public String newMarker = null;
    }

    /**
     * Answer the path to the project area field.
     * @param table table descriptor
     * @return path or <code>null</code>
     */
    private LinkedList<IFieldDescriptor> findProjectAreaField(final ITableDescriptor table) {
        // Looks for a field with flag 16384, directly or through references, giving the chain of
        // fields from the table to it; null when no chain exists.
        LinkedList<IFieldDescriptor> path = findFlaggedField(table, 16384, new LinkedList<IFieldDescriptor>());
        // A chain of one field is kept as is; longer chains may be shortened.
        if (path != null && path.size() != 1) {
            IFieldDescriptor lastField = path.getLast();
            ITableDescriptor lastTable = lastField.getTableDescriptor();
            // When the chain ends inside the common snapshot's project area table, its last step
            // is dropped, so the reference field pointing at that table becomes the filtered field
            // and no join to it is needed.
            if (lastTable.getSnapshotName().equals("COMMON_SNAPSHOT") && lastTable.getName().equals("PROJECT_AREA")) { //$NON-NLS-1$ //$NON-NLS-2$
                path.removeLast();
            }
        }
        return path;
    }
    
    /**
     * Answer the path to the first tagged field found.
     * @param table table descriptor
     * @param flags field flags
     * @param prefix prefix for the path
     * @return path or <code>null<code>
     */
    private LinkedList<IFieldDescriptor> findFlaggedField(ITableDescriptor table, int flags, LinkedList<IFieldDescriptor> prefix) {
        // Depth-first search in field order that builds the path in prefix, which it changes in
        // place and returns as the result.
        for (IFieldDescriptor field : table.getFieldDescriptors()) {
            // A field carrying the flag ends the search before its own reference is followed.
            if ((field.getFlags() & flags) != 0) {
                prefix.add(field);
                return prefix;
            }
            ITableDescriptor reference = field.getReference();
            if (reference != null) {
                // Adds the reference field, then searches the referenced table for the rest of the
                // path.
                prefix.addLast(field);
                LinkedList<IFieldDescriptor> path = findFlaggedField(reference, flags, prefix);
                if (path != null) {
                    return path;
                }
                // Removes the field again when its reference led nowhere, so prefix only ever
                // holds the current candidate chain.
                prefix.removeLast();
            }
        }
        // No field here carries the flag or leads to one.
        return null;
    }

}
