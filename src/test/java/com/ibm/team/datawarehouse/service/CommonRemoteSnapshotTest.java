/*
 * An end-to-end test of the remote snapshot ETL against a running server and its warehouse
 * database. The class setup starts a server whose public URL points at itself, triggers the remote
 * snapshot update through the console and waits for it to finish. It then captures the ODS tables
 * into static lists that the first test checks. Other tests restart the server on the same folder
 * to change the feed address or item data, run single updates, and compare the CONFIG.ETL_INFO
 * counts before and after. The static server, publicUrl and first-update lists are shared across
 * all tests.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.datawarehouse.common.internal.dto.EtlJobDTO;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.server.TeamServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The common remote ETL: CommonRemoteSnapshotService reads the server's data feeds of the sample
 * items through the RDS driver and loads the ODS tables of the data warehouse.
 */
public class CommonRemoteSnapshotTest extends ServerTestSupport {

    /**
     * Names the snapshot in the service's configuration property, in every update and history
     * call, and in the expected job history.
     */
    private static final String SNAPSHOT = "COMMON_REMOTE_SNAPSHOT";

    /**
     * Keeps the address of the first start so tests can point the feeds back at the live server
     * after another test moved them.
     */
    private static String publicUrl;

    /** The tables as the first update, a full one, left them. */
    private static List<String> firstResources, firstProjects, firstTeams, firstTimelines, firstIterations, firstLookups;

    @BeforeClass
    public static void firstUpdate() throws Exception {
        // A free port keeps the server from colliding with anything else listening, and the same
        // port goes into the public URL so the feeds resolve to this server.
        int port = freePort();
        publicUrl = "http://localhost:" + port + "/jts/";
        startServer("server.port=" + port, "public.url=" + publicUrl,
                "com.ibm.team.datawarehouse.service.internal.common.CommonRemoteSnapshotService." + SNAPSHOT + ".remoteSnapshot.ignoreRolesAndMembershipData=false");
        IInternalDataWarehouseService dw = initializeWarehouse();
        // the post-transaction task runs the remote snapshots after the console's transaction
        assertEquals("ok\n", console("call IInternalDataWarehouseService updateAllRemoteSnapshotData"));
        // The console call returns before the snapshots run, so this polls every 100 ms for up to
        // 600 rounds, about 60 seconds. It waits until at least one successful ETL row exists and
        // no ETL is still executing.
        for (int i = 0; i < 600 && (count("STATUS = 1") == 0 || dw.currentlyExecutingEtls()); i++) {
            Thread.sleep(100);
        }
        // Rows come back as pipe-separated strings, so the tests split them with the regex "\\|"
        // to reach single columns.
        firstResources = warehouseRows("SELECT NAME, FULL_NAME, REFERENCE_ID, ISSOFTDELETED, EXTERNAL_ID, URL, SOURCE_ID FROM RIODS.RESOURCE ORDER BY RESOURCE_ID");
        firstProjects = warehouseRows("SELECT NAME, ISSOFTDELETED, PROJECT_CLASS_ID FROM RIODS.PROJECT ORDER BY PROJECT_ID");
        firstTeams = warehouseRows("SELECT T.NAME, P.NAME FROM RIODS.TEAM T LEFT JOIN RIODS.TEAM P ON T.PARENT_TEAM_ID = P.TEAM_ID ORDER BY T.TEAM_ID");
        firstTimelines = warehouseRows("SELECT T.NAME, P.NAME, T.ISSOFTDELETED FROM RIODS.TIMELINE T JOIN RIODS.PROJECT P ON T.PROJECT_ID = P.PROJECT_ID ORDER BY 1");
        firstIterations = warehouseRows("SELECT I.EXTERNAL_ID, T.NAME, P.EXTERNAL_ID FROM RIODS.ITERATION I JOIN RIODS.TIMELINE T ON I.TIMELINE_ID = T.TIMELINE_ID"
                + " LEFT JOIN RIODS.ITERATION P ON I.PARENT_ITERATION_ID = P.ITERATION_ID ORDER BY 1");
        firstLookups = new ArrayList<String>();
        // Only the row counts of the lookup and role tables are kept, each as the table name
        // followed by its count, for example "TEAM_ROLE 3".
        for (String table : new String[] { "PROJECT_RESOURCE_LOOKUP", "PROJECT_MEMBER_LOOKUP", "TEAM_MEMBER_LOOKUP", "PROJECT_ROLE", "TEAM_ROLE",
                "PROJECT_ROLE_MEMBER_LOOKUP", "TEAM_ROLE_MEMBER_LOOKUP" }) {
            firstLookups.add(table + " " + warehouseRows("SELECT COUNT(*) FROM RIODS." + table).get(0));
        }
    }

    @Test
    public void updateLoadsTheItemsOfTheFeeds() throws Exception {
        // ORDER BY RESOURCE_ID puts the six contributors in this order, so index 4 is carol and
        // index 5 is dave.
        assertEquals(Arrays.asList("ADMIN", "admin", "alice", "bob", "carol", "dave"), column(firstResources, 0));
        // uniqueId is the MD5 of the item's URL; the data source is the group's GUID: root item id and group name
        String[] carol = firstResources.get(4).split("\\|");
        // The columns are NAME, FULL_NAME, REFERENCE_ID and ISSOFTDELETED, so carol is loaded as
        // not deleted ("0").
        assertEquals(Arrays.asList("carol", "Carol Chen", "carol@example.com", "0"), Arrays.asList(carol).subList(0, 4));
        assertTrue(carol[5], carol[5].startsWith(publicUrl + "resource/itemOid/com.ibm.team.repository.Contributor/_"));
        // EXTERNAL_ID (column 4) must equal the MD5 of the URL in column 5.
        assertEquals(DataWarehouseFunctions.convertToMD5(carol[5]), carol[4]);
        assertEquals("_JtsRepositoryRoot00000JFS", carol[6]);
        // The last contributor, dave, is loaded with ISSOFTDELETED set to 1.
        assertEquals("1", firstResources.get(5).split("\\|")[3]);
        // the server's role gives its project areas the classification "JTS Project"
        assertEquals(Arrays.asList("Ledger|0|2", "Market Watch|0|2", "Old Project|1|2"), firstProjects);
        // The LEFT JOIN leaves the parent name null for top-level teams, which the row text shows
        // as "null".
        assertEquals(Arrays.asList("/Development|null", "/Development/UI|/Development", "/Development/Server|/Development", "/Test|null", "/Analysts|null"), firstTeams);
        assertEquals(Arrays.asList("Main Development|Ledger|0", "Maintenance|Ledger|1", "Planning|Market Watch|0"), firstTimelines);
        // A top-level iteration has no parent, so its parent external id reads "null"; s1 and s2
        // sit under r1.
        assertEquals(Arrays.asList("m1|Maintenance|null", "q1|Planning|null", "r1|Main Development|null", "r2|Main Development|null",
                "s1|Main Development|r1", "s2|Main Development|r1", "s3|Main Development|r2"), firstIterations);
        // read access: the members of a project area and of its team areas; roles: those its members hold
        assertEquals(Arrays.asList("PROJECT_RESOURCE_LOOKUP 5", "PROJECT_MEMBER_LOOKUP 3", "TEAM_MEMBER_LOOKUP 3", "PROJECT_ROLE 4", "TEAM_ROLE 3",
                "PROJECT_ROLE_MEMBER_LOOKUP 4", "TEAM_ROLE_MEMBER_LOOKUP 3"), firstLookups);
        // After a successful load the ping of the snapshot succeeds, which the failed-run test
        // contrasts.
        assertTrue(service(IInternalDataWarehouseService.class).pingRemoteSnapshot(SNAPSHOT));
    }

    @Test
    public void secondUpdateLoadsTheChangedItemOnly() throws Exception {
        Path items = server.getFolder().resolve("items.txt");
        FileTime written = Files.getLastModifiedTime(items);
        String text = new String(Files.readAllBytes(items), StandardCharsets.UTF_8);
        // Carol's entry gets a new modified time, while Alice's rename keeps the old one.
        String changed = text.replace("name=\"Carol Chen\" email=carol@example.com modified=2024-04-15T10:30:00Z",
                "name=\"Carol Clark\" email=carol@example.com modified=" + Instant.now())
                // a change without a new modified time is not seen by a delta update
                .replace("name=\"Alice Ames\"", "name=\"Alice Adams\"");
        assertFalse(text.equals(changed));
        Files.write(items, changed.getBytes(StandardCharsets.UTF_8));
        // the items whose time is the file's keep it
        Files.setLastModifiedTime(items, written);
        // Restarting with the original URL makes the server read the edited file and points the
        // feeds back at it if another test moved them.
        restart(publicUrl);
        String resources = "SELECT NAME, FULL_NAME, REC_DATETIME FROM RIODS.RESOURCE ORDER BY RESOURCE_ID";
        List<String> before = warehouseRows(resources);
        List<String> others = otherTables();
        // Taken before the update so the test can check that this run adds exactly one successful
        // row.
        int runs = count("STATUS = 1");

        service(IInternalDataWarehouseService.class).updateSnapshotData(SNAPSHOT, true, false);

        List<String> after = warehouseRows(resources);
        assertEquals(before.size(), after.size());
        // Every row except carol's must be unchanged, REC_DATETIME included. Alice therefore still
        // reads "Alice Ames", because her modified time did not move.
        for (int i = 0; i < before.size(); i++) {
            if (before.get(i).startsWith("carol|")) {
                assertTrue(after.get(i), after.get(i).startsWith("carol|Carol Clark|"));
            } else {
                assertEquals(before.get(i), after.get(i));
            }
        }
        assertEquals(others, otherTables());
        assertEquals(runs + 1, count("STATUS = 1"));
    }

    @Test
    public void failedRunIsRecordedAndMailed() throws Exception {
        final List<String> mails = new ArrayList<String>();
        // Captures the log records of the RestServices logger. The failure notice is checked
        // through these records, so no mail has to be sent.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                mails.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // the data feeds are at an address where nothing listens
        restart("http://localhost:" + freePort() + "/jts/");
        int failures = count("STATUS = 0");
        Logger.getLogger("com.ibm.team.server.RestServices").addHandler(handler);
        try {
            service(IInternalDataWarehouseService.class).updateSnapshotData(SNAPSHOT, true, false);
        } finally {
            Logger.getLogger("com.ibm.team.server.RestServices").removeHandler(handler);
        }
        assertEquals(failures + 1, count("STATUS = 0"));
        // Exactly one record is expected, and it must carry the recipient and the subject of the
        // failed Common job.
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).contains("to dw-admin@example.com\nSubject: Data warehouse job Common failed"));
        assertFalse(service(IInternalDataWarehouseService.class).pingRemoteSnapshot(SNAPSHOT));
    }

    @Test
    public void stopCancelsTheRunningUpdateOnly() throws Exception {
        restart(publicUrl);
        IInternalDataWarehouseService dw = service(IInternalDataWarehouseService.class);
        int runs = count("STATUS = 1");
        // The stop is requested while nothing runs, so it applies to the next run started.
        dw.getSnapshotService(SNAPSHOT).stopExecuting();
        try {
            dw.updateSnapshotData(SNAPSHOT, true, false);
            fail("the stop came before this run began");
        } catch (TeamRepositoryException e) {
            assertTrue(e.getCause() instanceof OperationCanceledException);
        }
        // This second run must complete normally. Only it adds a successful row, so the stop
        // cancels one run and does not persist.
        dw.updateSnapshotData(SNAPSHOT, true, false);
        assertEquals(runs + 1, count("STATUS = 1"));
    }

    @Test
    public void historyListsTheRunsOfTheSnapshotNewestFirst() throws Exception {
        IInternalDataWarehouseService dw = service(IInternalDataWarehouseService.class);
        EtlJobDTO[] jobs = dw.fetchEtlJobHistory(SNAPSHOT, 10, false);
        // With 10 as the limit, every ETL_INFO row is expected back, so this holds only while the
        // table has at most 10 rows.
        assertEquals(count("1 = 1"), jobs.length);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < jobs.length; i++) {
            names.add(jobs[i].getName());
            // Each job must end no later than the one before it, which checks the newest-first
            // order pairwise.
            assertTrue(i == 0 || jobs[i - 1].getEndTime() >= jobs[i].getEndTime());
        }
        // the first run also records the version of its data
        assertTrue(names.toString(), names.contains("Common") && names.contains("Common (data migration)"));
        assertEquals(1, dw.fetchEtlJobHistory(SNAPSHOT, 1, false).length);
        assertEquals(jobs[0].getEndTime(), dw.fetchEtlJobHistory(SNAPSHOT, 1, false)[0].getEndTime());
        // a name without REMOTE names the same snapshot; the local one has no jobs
        assertEquals(jobs.length, dw.fetchEtlJobHistory("COMMON_SNAPSHOT", 0, false).length);
        assertEquals(0, dw.fetchEtlJobHistory("LIVE_SNAPSHOT", 10, false).length);
    }

    /** Starts the server again on its folder, with the data feeds at that public URL. */
    private static void restart(String url) throws Exception {
        // The folder is read before stopServer, and the new server reuses it, so the warehouse and
        // items.txt persist across restarts.
        Path folder = server.getFolder();
        stopServer();
        // A public.url line is appended to server.properties rather than written over it, so the
        // settings of the first start stay in the file.
        Files.write(folder.resolve("server.properties"), Arrays.asList("public.url=" + url), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        // Replaces the shared server field, so later tests and helpers use the restarted instance.
        server = new TeamServer(folder);
        server.start(true);
    }

    /** The rows of the other tables the update writes. */
    private static List<String> otherTables() throws Exception {
        List<String> rows = new ArrayList<String>();
        for (String table : new String[] { "PROJECT", "TEAM", "TIMELINE", "ITERATION", "PROJECT_RESOURCE_LOOKUP", "PROJECT_ROLE", "TEAM_MEMBER_LOOKUP" }) {
            // ORDER BY 1, 2 gives each table a fixed row order, so two snapshots of the lists
            // compare equal unless data changed.
            rows.addAll(warehouseRows("SELECT * FROM RIODS." + table + " ORDER BY 1, 2"));
        }
        return rows;
    }

    private static int count(String condition) throws Exception {
        // The condition is pasted into the SQL as is. The tests pass STATUS = 1 for successful
        // runs, STATUS = 0 for failed ones and 1 = 1 for all rows.
        return Integer.parseInt(warehouseRows("SELECT COUNT(*) FROM CONFIG.ETL_INFO WHERE " + condition).get(0));
    }

    private static List<String> column(List<String> rows, int index) {
        List<String> values = new ArrayList<String>();
        for (String row : rows) {
            // Splits each pipe-separated row and keeps the value at the given column index.
            values.add(row.split("\\|")[index]);
        }
        return values;
    }
}
