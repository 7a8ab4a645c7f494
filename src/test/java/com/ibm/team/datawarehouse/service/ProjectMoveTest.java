/*
 * Each test starts its own server from ITEMS, fills COMMON_SNAPSHOT, then moves the data. The
 * first test exports P to a file, deletes P's rows and imports them back. The second exports the
 * whole warehouse through the migration handler and imports it into a fresh server with other
 * items.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Snapshot data moves with a repository (export/import) and with a project (project move), through
 * the handlers the host calls.
 */
public class ProjectMoveTest extends ServerTestSupport {

    /**
     * Two project areas, each with one deliverable iteration, so deleting P's data removes p1 and
     * leaves q1.
     */
    private static final List<String> ITEMS = Arrays.asList(
            "contributor userId=ann",
            "projectArea name=P process=scrum",
            "  developmentLine id=main",
            "    iteration id=p1 deliverable",
            "projectArea name=Q process=scrum",
            "  developmentLine id=other",
            "    iteration id=q1 deliverable");

    /**
     * Service property given to each server that imports data.
     */
    private static final String IMPORT = "com.ibm.team.datawarehouse.service.internal.MetaDataService.import.data.mart=true";

    @Test
    public void projectDataIsExportedDeletedAndImportedAlone() throws Exception {
        startServerWithItems(ITEMS, IMPORT);
        service(IInternalDataWarehouseService.class).updateSnapshotData("COMMON_SNAPSHOT", false, true);
        Path file = Files.createTempFile("project", ".data");
        console("call DataWarehouseProjectMoveHandler exportData P " + file + " property");

        // Deleting P removes its project area and its iteration p1, leaving Q, q1 and the
        // Unassigned rows.
        assertEquals("ok\n", console("call DataWarehouseProjectMoveHandler deleteData P"));
        assertEquals(Arrays.asList("Q", "Unassigned"), rows("SELECT PROJECT_AREA_NAME FROM COMMON_SNAPSHOT.PROJECT_AREA ORDER BY 1"));
        assertEquals(Arrays.asList("Unassigned", "q1"), rows("SELECT ITERATION_ID FROM COMMON_SNAPSHOT.ITERATION ORDER BY 1"));

        // Importing the exported file brings P and p1 back beside Q's rows.
        assertEquals("ok\n", console("call DataWarehouseProjectMoveHandler importData " + file));
        assertEquals(Arrays.asList("P", "Q", "Unassigned"), rows("SELECT PROJECT_AREA_NAME FROM COMMON_SNAPSHOT.PROJECT_AREA ORDER BY 1"));
        assertEquals(Arrays.asList("Unassigned", "p1", "q1"), rows("SELECT ITERATION_ID FROM COMMON_SNAPSHOT.ITERATION ORDER BY 1"));

        // items.txt from the server folder is not an export file, so the import answers with an
        // error.
        String refused = console("call DataWarehouseProjectMoveHandler importData " + server.getFolder().resolve("items.txt"));
        assertTrue(refused, refused.startsWith("Error"));
    }

    @Test
    public void repositoryMigrationCarriesAllSnapshotRows() throws Exception {
        startServerWithItems(ITEMS);
        service(IInternalDataWarehouseService.class).updateSnapshotData("COMMON_SNAPSHOT", false, true);
        // One query covers three tables: each project area name, with the ITERATION and TABLE_1
        // row counts repeated on every row.
        String query = "SELECT PROJECT_AREA_NAME, (SELECT COUNT(*) FROM COMMON_SNAPSHOT.ITERATION), (SELECT COUNT(*) FROM COMMON_SNAPSHOT.TABLE_1) FROM COMMON_SNAPSHOT.PROJECT_AREA ORDER BY 1";
        List<String> exported = rows(query);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new com.ibm.team.datawarehouse.service.internal.DataWarehouseMigrationHandler().exportData(out);

        // The second server's items hold no project areas and its snapshot is never updated, so
        // matching rows can only come from the import.
        startServerWithItems(Arrays.asList("contributor userId=other"), IMPORT);
        new com.ibm.team.datawarehouse.service.internal.DataWarehouseMigrationHandler().importData(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(exported, rows(query));
    }
}
