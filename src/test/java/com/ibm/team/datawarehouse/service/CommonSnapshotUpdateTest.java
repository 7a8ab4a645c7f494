/*
 * Checks the COMMON_SNAPSHOT update against one item fixture loaded for the whole class. The first
 * update fills each dimension table plus an Unassigned row. A repeated update keeps the dimension
 * counts and adds one SNAPSHOT row. An unknown snapshot name is refused, and disabled jobs or a
 * running update leave no extra row. All tests share the server and its tables, so the later ones
 * compare counts before and after their own updates rather than fixed numbers.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The common local snapshot update: CommonSnapshotService fills the COMMON_SNAPSHOT tables from
 * the repository's items, through the host's query and item services.
 */
public class CommonSnapshotUpdateTest extends ServerTestSupport {

    /**
     * Service whose datawarehouse.jobs.enabled property switches update jobs off and on.
     */
    private static final String META_DATA_SERVICE = "com.ibm.team.datawarehouse.service.internal.MetaDataService";

    @BeforeClass
    public static void start() throws Exception {
        // Indentation nests the items: A and " B " are team areas of P with B under A, and
        // iterations hang off development lines. The archived flag on Ben and Q shows up as 1 in
        // their ARCHIVED columns.
        startServerWithItems(Arrays.asList(
                "contributor userId=ann name=Ann modified=2024-01-01T00:00:00Z",
                "contributor userId=ben name=Ben archived modified=2024-02-01T00:00:00Z",
                "projectArea name=P process=scrum",
                "  teamArea name=A",
                "    teamArea name=\" B \"",
                "  developmentLine id=main name=Main",
                "    iteration id=r1 name=\"Release 1\" start=2024-01-01 end=2024-06-30 deliverable",
                "      iteration id=s1 deliverable",
                "    iteration id=plan",
                "      iteration id=s2 deliverable",
                "projectArea name=Q archived",
                "  developmentLine id=other",
                "    iteration id=q1 deliverable"));
    }

    @Test
    public void updateFillsTheCommonTablesFromTheItems() throws Exception {
        // The schema must exist before the console call below fills it.
        service(IInternalDataWarehouseService.class).createSnapshotSchema("COMMON_SNAPSHOT");

        assertEquals("ok\n", console("call IInternalDataWarehouseService updateSnapshotData COMMON_SNAPSHOT false true"));

        // Besides ann and ben, the table holds ADMIN and an Unassigned row; ben's archived flag
        // reads 1.
        assertEquals(Arrays.asList("ADMIN 0", "Unassigned 0", "ann 0", "ben 1"), rows("SELECT CONTRIBUTOR_USERID, CONTRIBUTOR_ARCHIVED FROM COMMON_SNAPSHOT.CONTRIBUTOR ORDER BY 1"));
        assertEquals(Arrays.asList("P 0", "Q 1", "Unassigned 0"), rows("SELECT PROJECT_AREA_NAME, PROJECT_AREA_ARCHIVED FROM COMMON_SNAPSHOT.PROJECT_AREA ORDER BY 1"));
        // Team areas are stored as paths below their project area, with the quoted " B " trimmed
        // to /A/B.
        assertEquals(Arrays.asList("/A", "/A/B", "Unassigned"), rows("SELECT TEAM_AREA_NAME FROM COMMON_SNAPSHOT.TEAM_AREA ORDER BY 1"));
        // A development line takes its name when one is given (Main) and its id otherwise (other).
        assertEquals(Arrays.asList("Main", "Unassigned", "other"), rows("SELECT DEV_LINE_NAME FROM COMMON_SNAPSHOT.DEV_LINE ORDER BY 1"));
        // deliverable iterations only (also under a non-deliverable one); none of Q, which has no process data
        String epoch = new Timestamp(0).toString();
        // Both dates of r1 are midnight UTC rendered as Timestamp text. Undated iterations expect
        // Timestamp(0), and unnamed ones repeat their id as the name, as "s1 s1" shows.
        String r1Dates = Timestamp.from(Instant.parse("2024-01-01T00:00:00Z")) + " " + Timestamp.from(Instant.parse("2024-06-30T00:00:00Z"));
        assertEquals(Arrays.asList("Unassigned Unassigned " + epoch + " " + epoch, "r1 Release 1 " + r1Dates, "s1 s1 " + epoch + " " + epoch, "s2 s2 " + epoch + " " + epoch),
                rows("SELECT ITERATION_ID, ITERATION_NAME, STARTDATE, ENDDATE FROM COMMON_SNAPSHOT.ITERATION ORDER BY 1"));
        // One update gives exactly one SNAPSHOT row, and its FACT_ID is 1.
        assertEquals(Arrays.asList("1 1"), rows("SELECT COUNT(*), MAX(FACT_ID) FROM COMMON_SNAPSHOT.SNAPSHOT"));
        assertEquals(Arrays.asList("1"), rows("SELECT COUNT(*) FROM COMMON_SNAPSHOT.TIME"));
        // TABLE_1 records a row count per table; the CONTRIBUTOR, PROJECT_AREA, TEAM_AREA,
        // DEV_LINE and ITERATION counts match the row lists asserted above.
        assertEquals(Arrays.asList("CONTRIBUTOR 4", "DEV_LINE 3", "ITERATION 4", "PROJECT_AREA 3", "SNAPSHOT 1", "TABLE 6", "TEAM_AREA 3", "TIME 1"),
                rows("SELECT TABLE_NAME, ROW_COUNT FROM COMMON_SNAPSHOT.TABLE_1 ORDER BY 1"));
    }

    @Test
    public void secondUpdateReplacesRowsByKeyAndAddsASnapshotRow() throws Exception {
        // The first update goes through the internal service and the second through the admin
        // service, so both entry points are exercised.
        service(IInternalDataWarehouseService.class).updateSnapshotData("COMMON_SNAPSHOT", false, true);
        List<String> before = counts();

        service(IDataWarehouseAdminService.class).updateSnapshotData("COMMON_SNAPSHOT");

        List<String> after = counts();
        // Indices 0 to 4 are the dimension tables, whose rows are replaced by key so their counts
        // stay the same; index 5 is SNAPSHOT, which grows by exactly one.
        assertEquals(before.subList(0, 5), after.subList(0, 5));
        assertEquals(Long.parseLong(before.get(5)) + 1, Long.parseLong(after.get(5)));
    }

    @Test
    public void updateIsRefusedForAnUnknownNameAndSkippedWhenJobsAreDisabledOrOneRuns() throws Exception {
        IInternalDataWarehouseService dataWarehouse = service(IInternalDataWarehouseService.class);
        try {
            dataWarehouse.updateSnapshotData("NO_SUCH_SNAPSHOT", false, true);
            fail("unknown snapshot");
        } catch (TeamRepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown snapshot"));
        }
        ISnapshotService common = dataWarehouse.getSnapshotService("COMMON_SNAPSHOT");
        // Baseline SNAPSHOT count, index 5 of counts().
        String snapshots = counts().get(5);

        // The finally block switches jobs back on even if updateData throws, since the rest of
        // this test and the other tests need them enabled.
        server.getConfiguration().setServiceProperty(META_DATA_SERVICE, "datawarehouse.jobs.enabled", "false");
        try {
            common.updateData();
        } finally {
            server.getConfiguration().setServiceProperty(META_DATA_SERVICE, "datawarehouse.jobs.enabled", "true");
        }
        // An unchanged SNAPSHOT count shows the update was skipped while jobs were off.
        assertEquals(snapshots, counts().get(5));

        // the first update waits inside the item service while the second one is asked for
        final IRepositoryItemService items = service(IRepositoryItemService.class);
        // fetching opens once the first update reaches fetchItem, and release lets it go on; each
        // wait is bounded at 30 seconds.
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Swaps in an item service that blocks every fetchItem and then delegates to the original;
        // the original is registered again in the finally block below.
        TeamServiceRegistry.INSTANCE.registerService(IRepositoryItemService.class, new IRepositoryItemService() {
            public IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
                fetching.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new TeamRepositoryException(e);
                }
                return items.fetchItem(handle, properties);
            }

            public IItemHandle getRepositoryRoot() throws TeamRepositoryException {
                return items.getRepositoryRoot();
            }
        });
        Thread first = new Thread(() -> {
            try {
                common.updateData();
            } catch (TeamRepositoryException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            first.start();
            // The second call starts only after the first update is inside fetchItem, so the two
            // overlap.
            assertTrue(fetching.await(30, TimeUnit.SECONDS));
            common.updateData();
            // The first update is still held in fetchItem, so the service still reports an update
            // in progress.
            assertTrue(common.isDataUpdateInProgress());
        } finally {
            // Releasing before join keeps the first thread from sitting out the full 30-second
            // wait, and restoring the item service keeps the wrapper out of the other tests.
            release.countDown();
            first.join();
            TeamServiceRegistry.INSTANCE.registerService(IRepositoryItemService.class, items);
        }
        // Only the first update added a SNAPSHOT row; the overlapping call added none.
        assertEquals(Long.parseLong(snapshots) + 1, Long.parseLong(counts().get(5)));
    }

    @Test
    public void recordsCreatedSinceAreAllRowsOfATableWithoutTime() throws Exception {
        ISnapshotService common = service(IInternalDataWarehouseService.class).getSnapshotService("COMMON_SNAPSHOT");
        // The update makes sure CONTRIBUTOR has rows to visit.
        common.updateData();
        final List<String> visited = new ArrayList<String>();
        // With a start of Timestamp(0), the visitor is expected to see every CONTRIBUTOR row and
        // collects each user id.
        common.visitTableRecordsCreatedSince(common.getSnapshotDescriptor().getTableDescriptor("CONTRIBUTOR"),
                (row, last) -> visited.add(row.getString("CONTRIBUTOR_USERID")), new Timestamp(0));
        // Sorted so the list can be compared with the ORDER BY query.
        Collections.sort(visited);
        assertEquals(rows("SELECT CONTRIBUTOR_USERID FROM COMMON_SNAPSHOT.CONTRIBUTOR ORDER BY 1"), visited);
    }

    /** Row counts of CONTRIBUTOR, PROJECT_AREA, TEAM_AREA, DEV_LINE, ITERATION and SNAPSHOT. */
    private static List<String> counts() throws Exception {
        // Order matters: callers read indices 0 to 4 as dimension counts and index 5 as the
        // SNAPSHOT count.
        List<String> counts = new ArrayList<String>();
        for (String table : new String[] { "CONTRIBUTOR", "PROJECT_AREA", "TEAM_AREA", "DEV_LINE", "ITERATION", "SNAPSHOT" }) {
            counts.addAll(rows("SELECT COUNT(*) FROM COMMON_SNAPSHOT." + table));
        }
        return counts;
    }
}
