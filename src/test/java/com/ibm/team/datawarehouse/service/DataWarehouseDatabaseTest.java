/*
 * Starts a server, records its initialization status, asks the internal service to initialize the
 * warehouse and waits for that to finish. The tests then check the version and schema rows the
 * update run reads. They check that the generated DDL scripts rebuild the same columns in an empty
 * in-memory Derby database. They check that an upgrade takes an older script back to the current
 * columns, and that repotools commands are refused while the server runs. The upgrade test
 * rewrites the shared warehouse and expects it to end with the same columns it started with.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.datawarehouse.service.common.IterationDimension;
import com.ibm.team.datawarehouse.service.common.ProjectAreaDimension;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.derby.tools.ij;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data warehouse database: created through the plug-in's service, written as DDL, upgraded,
 * and the repotools commands that refuse to run beside a running server.
 */
public class DataWarehouseDatabaseTest extends ServerTestSupport {

    /**
     * Status id read before initialization starts; one test expects it to be 5.
     */
    private static long statusBeforeCreation;

    @BeforeClass
    public static void createWarehouse() throws Exception {
        startServer();
        IInternalDataWarehouseService dw = service(IInternalDataWarehouseService.class);
        statusBeforeCreation = dw.getDataWarehouseInitializationStatus().getId();
        dw.initializeDataWarehouse();
        // Polls every 100 ms while the status id stays 4, at most 600 times or about a minute.
        // After that it simply proceeds, and a test checks the final id.
        for (int i = 0; i < 600 && dw.getDataWarehouseInitializationStatus().getId() == 4; i++) {
            Thread.sleep(100);
        }
    }

    private static IRemoteDatabaseService database() {
        return service(IRemoteDatabaseService.class);
    }

    @Test
    public void creationLeavesTheRowsTheUpdateRunChecks() throws Exception {
        assertEquals(5, statusBeforeCreation);
        assertEquals(6, service(IInternalDataWarehouseService.class).getDataWarehouseInitializationStatus().getId());
        // The callback gets a JDBC connection. SQLException is turned into an AssertionError so a
        // failing lookup fails the test, and the null return is the unused result.
        database().read(connection -> {
            try {
                // These versions are lower bounds, while the upgrade test expects exact numbers.
                assertTrue(DataWarehouseFunctions.getCurrentCoreNumericVersion(connection, "CONFIG") >= 16);
                assertTrue(DataWarehouseFunctions.getCurrentCALMNumericVersion(connection, "CONFIG") >= 32);
                assertFalse(DataWarehouseFunctions.isDataCollectionComponentActive(connection, "CONFIG"));
                assertTrue(DataWarehouseFunctions.calmSchemaExists(connection, "RICALM"));
                assertTrue(DataWarehouseFunctions.odsSchemaExists(connection, "RIODS"));
                assertTrue(ProjectAreaDimension.getProjectClassificationId(connection, "RIODS", "RQM Project") > 0);
                // the lookups through M_PROJECT and M_ITERATION find nothing yet, without failing
                assertEquals(-1, ProjectAreaDimension.getProjectId(connection, "_item", "RIODS"));
                assertEquals(-1, IterationDimension.getIterationId(connection, "_item", "RIODS"));
            } catch (SQLException e) {
                throw new AssertionError(e);
            }
            return null;
        });
    }

    @Test
    public void generatedDdlCreatesTheSameTables() throws Exception {
        Path folder = Files.createTempDirectory("ddl");
        // Writes the scripts into a fresh temporary folder, with an empty option map.
        database().generateDdlScripts(folder.toString(), Collections.<String, String>emptyMap());
        // A named in-memory Derby database created on connect; it starts with no tables, so every
        // column compared comes from the scripts.
        try (Connection empty = DriverManager.getConnection("jdbc:derby:memory:ddl;create=true")) {
            // createCore.sql runs before createCalm.sql.
            runScript(empty, folder.resolve("createCore.sql"));
            runScript(empty, folder.resolve("createCalm.sql"));
            List<String> created = columns();
            // Spot-checks one column in the schema.table.column type form that columns() builds.
            assertTrue(created.contains("RIODS.M_PROJECT.EXTERNAL_KEY2 VARCHAR(128) NOT NULL"));
            // Comparing the full ordered lists catches missing columns, extra columns and type
            // differences.
            assertEquals(created, columns(empty));
        }
    }

    @Test
    public void upgradeBringsAnOlderWarehouseToTheCheckedVersion() throws Exception {
        // Columns of the current warehouse, to compare with after the upgrade.
        List<String> current = columns();
        try (Connection connection = database().getConnection()) {
            // The path is relative to the working directory; the script leaves the core version at
            // 15, as asserted next.
            runScript(connection, Paths.get("stubs/sample/olderWarehouse.sql"));
            assertEquals(15, DataWarehouseFunctions.getCurrentCoreNumericVersion(connection, "CONFIG"));
        }
        // The upgrade must restore the same columns and raise the versions to exactly 16 and 35.
        database().upgradeRemoteSchemas();
        assertEquals(current, columns());
        try (Connection connection = database().getConnection()) {
            assertEquals(16, DataWarehouseFunctions.getCurrentCoreNumericVersion(connection, "CONFIG"));
            assertEquals(35, DataWarehouseFunctions.getCurrentCALMNumericVersion(connection, "CONFIG"));
        }
    }

    @Test
    public void repotoolsCommandsRefuseARunningServer() throws Exception {
        // Each command gets an outputFolder option and must exit with 1 and a message starting
        // "Stop the server".
        for (String command : new String[] { "upgradeDataWarehouse", "generateDataWarehouseDDLScripts", "generateDataWarehouseUpgradeScripts" }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The autoflushing UTF-8 PrintStream lets out be read as text right after the call.
            int rc = server.runCommand(command, Collections.singletonMap("outputFolder", "unused"), new PrintStream(out, true, "UTF-8"));
            assertEquals(1, rc);
            assertTrue(out.toString("UTF-8"), out.toString("UTF-8").startsWith("Stop the server"));
        }
    }

    private static void runScript(Connection connection, Path script) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = Files.newInputStream(script)) {
            // ij.runScript returns the count of failed statements; the captured ij output becomes
            // the message when that count is not 0.
            assertEquals(out.toString("UTF-8"), 0, ij.runScript(connection, in, "UTF-8", out, "UTF-8"));
        }
    }

    private static List<String> columns() throws Exception {
        try (Connection connection = database().getConnection()) {
            return columns(connection);
        }
    }

    /** @return schema.table.column and type of every column of the user tables, in order */
    private static List<String> columns(Connection connection) throws SQLException {
        List<String> columns = new ArrayList<String>();
        // TABLETYPE 'T' keeps user tables only, leaving out system tables and views. Rows are
        // ordered by schema, table and column position, so two databases with the same definitions
        // give equal lists.
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT s.SCHEMANAME, t.TABLENAME, c.COLUMNNAME, c.COLUMNDATATYPE"
                        + " FROM SYS.SYSCOLUMNS c JOIN SYS.SYSTABLES t ON c.REFERENCEID = t.TABLEID JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID"
                        + " WHERE t.TABLETYPE = 'T' ORDER BY s.SCHEMANAME, t.TABLENAME, c.COLUMNNUMBER")) {
            while (result.next()) {
                // COLUMNDATATYPE prints type and nullability together, as in VARCHAR(128) NOT
                // NULL.
                columns.add(result.getString(1) + '.' + result.getString(2) + '.' + result.getString(3) + ' ' + result.getString(4));
            }
        }
        return columns;
    }
}
