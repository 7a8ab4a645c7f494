/*
 * Fills a warehouse with the common remote ETL from a server whose public URL has the explicit
 * port 80, aliased to the port the server really listens on. It then adds a RIODS.PROJECT row of
 * another source under the same URL prefix. The test methods run in name order: the rename tests
 * go first and restore the old URL, then the fix-up test, which restarts the server. urls()
 * snapshots the four tables, and expected() builds the rows a rewrite should leave.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.server.TeamServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server rename and the URL fix-up on a warehouse that the common remote ETL filled from a
 * server whose public URL carries the default port 80. The rename runs first and renames back;
 * the fix-up then stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerRenameAndFixupTest extends ServerTestSupport {

    /**
     * No trailing slash here; row URLs are compared against OLD plus '/'.
     */
    private static final String OLD = "http://localhost:80/jts";

    /**
     * Source id of the extra row; expected() leaves rows of this source as they are.
     */
    private static final String OTHER_SOURCE = "other";

    @BeforeClass
    public static void fillWarehouse() throws Exception {
        int port = freePort();
        // the ETL reads the feeds at the alias of the public URL, where the server listens
        startServer("server.port=" + port, "public.url=" + OLD + "/", "url.aliases=" + OLD + "/=http://localhost:" + port + "/jts/");
        // The warehouse must be initialized before the remote snapshot can be filled.
        initializeWarehouse().updateSnapshotData("COMMON_REMOTE_SNAPSHOT", false, false);
        // Writes straight into the Derby warehouse under the server folder while the server runs.
        try (Connection connection = DriverManager.getConnection("jdbc:derby:" + server.getFolder().resolve("warehouseDB"));
                Statement statement = connection.createStatement()) {
            // Its URL starts with OLD, so only SOURCE_ID separates it from the server's own rows.
            statement.executeUpdate("INSERT INTO RIODS.PROJECT (PROJECT_ID, NAME, URL, SOURCE_ID, EXTERNAL_ID) VALUES (999, 'Other', '"
                    + OLD + "/other', '" + OTHER_SOURCE + "', 'x')");
        }
    }

    @Test
    public void renameRewritesTheServersRowsAndBack() throws Exception {
        List<String> before = urls();
        // 6 contributors, 3 project areas and the other source's, 3 development lines, 7 iterations
        assertEquals(20, before.size());
        String renamed = "https://renamed.example.com/jts";
        // The argument pairs the old and new URL as old=new.
        assertEquals("ok\n", console("call DataWarehouseServerRenameHandler handleRenameEvent " + OLD + '=' + renamed));
        List<String> after = urls();
        // Rows under OLD/ now start with the new prefix and carry the MD5 of the new URL as
        // EXTERNAL_ID.
        assertEquals(expected(before, OLD + '/', renamed + '/'), after);

        // Renaming back leaves the rows at OLD for the tests that follow.
        console("call DataWarehouseServerRenameHandler handleRenameEvent " + renamed + '=' + OLD);
        assertEquals(expected(after, renamed + '/', OLD + '/'), urls());
    }

    @Test
    public void renameServicesXdcNamesTheServersUrl() throws Exception {
        IRemoteServerRenameService rename = (IRemoteServerRenameService) service(IMetaDataService.class).getServerRenameService("COMMON_REMOTE_SNAPSHOT");
        // Overrides the repository root id with this repository's own.
        rename.setRepoRootIdOverride(service(IRepositoryItemService.class).getRepositoryRoot().getItemId());
        ByteArrayOutputStream xdc = new ByteArrayOutputStream();
        assertTrue(rename.exportXdc("com.ibm.team.jfs.xdc", xdc));
        // The XDC names the server by OLD, without the trailing slash.
        assertTrue(xdc.toString("UTF-8"), xdc.toString("UTF-8").contains("url=\"" + OLD + "\""));
    }

    @Test
    public void repotoolsFixupRemovesDefaultPorts() throws Exception {
        List<String> before = urls();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // While the server runs, the command exits with 1, prints a stop request and changes no
        // row.
        assertEquals(1, server.runCommand("fixupDataWarehouse", new HashMap<String, String>(), new PrintStream(out, true, "UTF-8")));
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("Stop the server"));
        assertEquals(before, urls());

        Path folder = server.getFolder();
        // A new TeamServer on the same folder, and so the same warehouse; after start(false) the
        // command succeeds.
        stopServer();
        server = new TeamServer(folder);
        server.start(false);
        assertEquals(0, server.runCommand("fixupDataWarehouse", new HashMap<String, String>(), new PrintStream(out, true, "UTF-8")));
        assertEquals(expected(before, OLD + '/', "http://localhost/jts/"), urls());
    }

    /** The rows of the four tables, as table|URL|EXTERNAL_ID|SOURCE_ID. */
    private static List<String> urls() throws Exception {
        List<String> rows = new ArrayList<String>();
        for (String table : new String[] { "RESOURCE", "PROJECT", "TIMELINE", "ITERATION" }) {
            // Each row is joined by '|' and ordered by the table's own id column.
            rows.addAll(warehouseRows("SELECT '" + table + "', URL, EXTERNAL_ID, SOURCE_ID FROM RIODS." + table + " ORDER BY " + table + "_ID"));
        }
        return rows;
    }

    /** The rows with the prefix of the server's URLs replaced and their digests computed, other sources' rows as they are. */
    private static List<String> expected(List<String> rows, String from, String to) {
        List<String> expected = new ArrayList<String>();
        for (String row : rows) {
            String[] values = row.split("\\|");
            // values holds table, URL, EXTERNAL_ID and SOURCE_ID in that order.
            if (!values[3].equals(OTHER_SOURCE) && values[1].startsWith(from)) {
                values[1] = to + values[1].substring(from.length());
                values[2] = DataWarehouseFunctions.convertToMD5(values[1]);
            }
            expected.add(String.join("|", values));
        }
        return expected;
    }
}
