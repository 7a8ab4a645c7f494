/*
 * Checks the COMMON_SNAPSHOT schema in repositoryDB against the local snapshot descriptor from
 * IMetaDataService by reading JDBC DatabaseMetaData. It checks that createSnapshotSchema drops and
 * recreates the tables, and that createAllSnapshotSchemas refuses to run while the distributed
 * creating flag is set. Both tests share the one server started in @BeforeClass, which the
 * inherited @AfterClass stops. So the second test must release the flag it takes, and the first
 * must leave the schema complete.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IIndexDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.ProviderType;
import com.ibm.team.datawarehouse.service.internal.InternalDataWarehouseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService.IDistributedValue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local snapshot tables in the repository database: created with a new server folder,
 * recreated on request, one creation at a time.
 */
public class SnapshotSchemaTest extends ServerTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    static Connection repositoryDatabase() throws Exception {
        // Opens Derby by the absolute path of the folder's repositoryDB with no create attribute,
        // so the database must already exist; otherwise the connection fails.
        return DriverManager.getConnection("jdbc:derby:" + server.getFolder().resolve("repositoryDB").toAbsolutePath());
    }

    @Test
    public void snapshotSchemaIsCreatedWithTheServerAndRecreated() throws Exception {
        // The descriptor's table DB names are what the metadata lookups below search for, inside
        // the COMMON_SNAPSHOT schema.
        ISnapshotDescriptor common = service(IMetaDataService.class).getSnapshotDescriptor(ProviderType.local, "COMMON_SNAPSHOT");
        assertSchemaHasTheDescribedTables(common);
        try (Connection connection = repositoryDatabase(); Statement statement = connection.createStatement()) {
            // Inserts a row of three values so that a real recreation can be told apart from a
            // call that does nothing: after the call the table must be empty.
            statement.executeUpdate("INSERT INTO COMMON_SNAPSHOT.PROJECT_AREA VALUES ('_p1', 'Project', 0)");
        }

        service(IInternalDataWarehouseService.class).createSnapshotSchema("COMMON_SNAPSHOT");

        assertSchemaHasTheDescribedTables(common);
        try (Connection connection = repositoryDatabase(); Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM COMMON_SNAPSHOT.PROJECT_AREA")) {
            assertFalse("the table was dropped and created again", rows.next());
        }
    }

    /** Tables and views with their columns; tables with their primary key and indices. */
    private static void assertSchemaHasTheDescribedTables(ISnapshotDescriptor snapshot) throws Exception {
        // Counts the tables and views checked, so the total can be compared with the schema's
        // contents and a near-empty descriptor can be rejected.
        int tables = 0;
        try (Connection connection = repositoryDatabase()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (ITableDescriptor table : snapshot.getTableDescriptors()) {
                // Item and data descriptors are neither checked nor counted, so the count at the
                // end also requires the schema to hold no table for them.
                if (table instanceof IItemDescriptor || table instanceof IDataDescriptor) {
                    continue;
                }
                tables++;
                List<String> columns = new ArrayList<String>();
                for (IFieldDescriptor field : table.getFieldDescriptors()) {
                    columns.add(field.getDbName());
                }
                // Order matters here: getColumns reports columns by ordinal position, so the
                // database columns must follow the field descriptors in order.
                assertEquals(table.getName(), columns, column(metaData.getColumns(null, "COMMON_SNAPSHOT", table.getDbName(), "%"), "COLUMN_NAME"));
                // Views have no primary key or index, so their check ends with the columns.
                if (table instanceof IViewDescriptor) {
                    continue;
                }
                // PK_NAME comes back once for each key column, so a key over two columns would
                // give two entries and fail against this one-element list.
                assertEquals(List.of(table.getKeyDescriptor().getDbName()), column(metaData.getPrimaryKeys(null, "COMMON_SNAPSHOT", table.getDbName()), "PK_NAME"));
                Map<String, List<String>> indices = new TreeMap<String, List<String>>();
                for (IIndexDescriptor index : table.getIndexDescriptors()) {
                    // Descriptors that share a DB name fold into one index, with their columns
                    // appended in turn.
                    List<String> indexColumns = indices.computeIfAbsent(index.getDbName(), name -> new ArrayList<String>());
                    for (IFieldDescriptor field : index.getFieldDescriptors()) {
                        indexColumns.add(field.getDbName());
                    }
                }
                Map<String, List<String>> actual = new TreeMap<String, List<String>>();
                // unique=false asks for every index, not only the unique ones; getIndexInfo lists
                // the columns of each index by ordinal position, so the column order is checked
                // too.
                try (ResultSet rows = metaData.getIndexInfo(null, "COMMON_SNAPSHOT", table.getDbName(), false, false)) {
                    while (rows.next()) {
                        if (!rows.getString("INDEX_NAME").startsWith("SQL")) { // not the primary key's own index
                            actual.computeIfAbsent(rows.getString("INDEX_NAME"), name -> new ArrayList<String>()).add(rows.getString("COLUMN_NAME"));
                        }
                    }
                }
                // Map equality ignores the order of the index names, but each column list must
                // match exactly.
                assertEquals(table.getName(), indices, actual);
            }
            // With a null type list, getTables reports both tables and views, so the schema must
            // hold exactly the checked ones and nothing more.
            assertEquals(tables, column(metaData.getTables(null, "COMMON_SNAPSHOT", "%", null), "TABLE_NAME").size());
        }
        // Requires at least six checked tables or views, so a descriptor that lists almost nothing
        // cannot pass the loop trivially.
        assertTrue(tables > 5);
    }

    /**
     * Reads one named column from every row, then closes the result set, which callers pass
     * straight from DatabaseMetaData.
     */
    private static List<String> column(ResultSet rows, String name) throws Exception {
        List<String> values = new ArrayList<String>();
        try (ResultSet r = rows) {
            while (r.next()) {
                values.add(r.getString(name));
            }
        }
        return values;
    }

    /** The guard is a distributed flag: here another node of the cluster is creating. */
    @Test
    public void creationIsRefusedWhileOneRuns() throws Exception {
        IInternalDataWarehouseService service = service(IInternalDataWarehouseService.class);
        // The key is the fixed prefix followed directly by the service class's full name, with no
        // separator; the test depends on it being the key the service reads.
        IDistributedValue<Boolean> creating = service.getBooleanValueHolder("com.ibm.team.datawarehouse.creating.datamart" + InternalDataWarehouseService.class.getName());
        // The flag may be unset (null) or false before the test, so either compare-and-set may
        // take it; if both fail, the flag is already held and the test stops here.
        assertTrue(creating.compareAndSet(false, true) || creating.compareAndSet(null, true));
        try {
            // fail() throws an AssertionError, which the catch below does not handle, so a call
            // that returns normally fails the test.
            service.createAllSnapshotSchemas();
            fail();
        } catch (TeamRepositoryException e) {
            assertEquals("Snapshot schemas are already being created. Try again later.", e.getMessage());
        } finally {
            // Releases the flag only if it is still true, so later creations on the shared server
            // are not blocked.
            creating.compareAndSet(true, false);
        }
    }
}
