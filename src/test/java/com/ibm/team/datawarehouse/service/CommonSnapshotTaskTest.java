/*
 * Starts a server with the CommonSnapshotTask fixedDelay property set to 1, then polls
 * COMMON_SNAPSHOT.SNAPSHOT until the scheduled task has written a COMMON_SNAPSHOT row or a minute
 * has passed.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CommonSnapshotTask, run by the server's scheduler at its configured delay.
 */
public class CommonSnapshotTaskTest extends ServerTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startServer("com.ibm.team.datawarehouse.service.internal.common.CommonSnapshotTask.CommonSnapshotTask.fixedDelay=1");
    }

    @Test
    public void taskUpdatesTheCommonSnapshot() throws Exception {
        // The deadline is a minute away, so a task that never runs fails the assertion instead of
        // hanging the build.
        long end = System.currentTimeMillis() + 60000;
        int runs = 0;
        while (runs < 1 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            runs = Integer.parseInt(rows("SELECT COUNT(*) FROM COMMON_SNAPSHOT.SNAPSHOT WHERE SNAPSHOT_NAME = 'COMMON_SNAPSHOT'").get(0));
        }
        assertTrue("runs: " + runs, runs >= 1);
    }
}
