/*
 * Sets up two servers that list each other as friends. It picks three free ports, copies the CCM
 * sample folder to a temporary folder and appends its port, URLs and friend entry. It launches the
 * CCM as a second JVM with its output in console.log, starts the JTS here with the CCM and a DOWN
 * friend on a port the test starts nothing on, and initializes the CCM's warehouse. The CCM is
 * driven by writing console lines to its standard input and reading console.log past a remembered
 * byte offset. The class ends by sending quit and, after 30 seconds, destroying the process.
 */
package com.ibm.team.datawarehouse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.datawarehouse.common.IEtlApplicationData;
import com.ibm.team.datawarehouse.common.internal.dto.DiagnosticsDTO;
import com.ibm.team.datawarehouse.service.util.FriendsUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two servers, each the other's friend: the JTS in this JVM and an application server (the CCM
 * sample) in a second JVM, driven through its console. The JTS also lists a friend that is down.
 */
public class FriendsTest extends ServerTestSupport {

    /**
     * Stays null if setup fails before launch, which stopCcm checks.
     */
    private static Process ccm;

    private static Path ccmLog;

    /**
     * Each URL ends in a slash; diagnostics report locations without it.
     */
    private static String jtsUrl, ccmUrl, downUrl;

    @BeforeClass
    public static void startBoth() throws Exception {
        jtsUrl = "http://localhost:" + freePort() + "/jts/";
        ccmUrl = "http://localhost:" + freePort() + "/ccm/";
        // No server is started on this port, so the DOWN friend cannot be reached.
        downUrl = "http://localhost:" + freePort() + "/qm/";
        Path folder = Files.createTempDirectory("ccm");
        try (Stream<Path> files = Files.list(Paths.get("stubs/sample/ccm"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folder.resolve(file.getFileName()));
            }
        }
        Files.write(folder.resolve("server.properties"), Arrays.asList("server.port=" + ccmUrl.split("[:/]+")[2], "public.url=" + ccmUrl,
                "jts.url=" + jtsUrl, "friends=JTS," + jtsUrl + "rootservices,jts-key,jts-secret"), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        ccmLog = folder.resolve("console.log");
        // Uses the same java binary and class path as this JVM; stderr is merged so every line
        // lands in the one log file.
        ccm = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "com.ibm.team.server.TeamServer", "server", folder.toString()).redirectErrorStream(true).redirectOutput(ccmLog.toFile()).start();
        // The JTS starts after the CCM is launched, so both come up at the same time.
        startServer("server.port=" + jtsUrl.split("[:/]+")[2], "public.url=" + jtsUrl,
                "friends=CCM," + ccmUrl + "rootservices,ccm-key,ccm-secret;DOWN," + downUrl + "rootservices,qm-key,qm-secret");
        // Scans from offset 0 for the startup line; after 30 seconds without it, the assertion
        // fails.
        assertTrue(ccmSaysAfter(0, "Server started on " + ccmUrl).contains("Server started"));
        ccm("call IInternalDataWarehouseService initializeDataWarehouse");
        String status = "";
        // Polls every 500 ms, at most 60 times or 30 seconds, until the status text says the
        // warehouse has been created.
        for (int i = 0; i < 60 && !status.contains("has been created"); i++) {
            Thread.sleep(500);
            status = ccm("call IInternalDataWarehouseService getDataWarehouseInitializationStatus");
        }
        assertTrue(status, status.contains("has been created"));
    }

    @AfterClass
    public static void stopCcm() throws Exception {
        if (ccm != null) {
            // Closing the stream after quit also ends the process's standard input.
            try (OutputStream in = ccm.getOutputStream()) {
                in.write("quit\n".getBytes(StandardCharsets.UTF_8));
            }
            // Forces the process down if it has not exited within 30 seconds.
            if (!ccm.waitFor(30, TimeUnit.SECONDS)) {
                ccm.destroyForcibly();
            }
        }
    }

    @Test
    public void etlDataOfTheApplications() throws Exception {
        IInternalDataWarehouseService dw = service(IInternalDataWarehouseService.class);
        // the JTS asks each application server of its friends (by their rootservices) for its data
        List<IEtlApplicationData> data = dw.getApplicationEtlData("CCM");
        // One entry, located at the CCM's URL; asking for QM yields nothing.
        assertEquals(1, data.size());
        assertEquals(ccmUrl, data.get(0).getLocation());
        assertTrue(dw.getApplicationEtlData("QM").isEmpty());
        List<String> all = new ArrayList<String>();
        // getApplicationData returns untyped objects, hence the casts; the JTS is listed after the
        // CCM.
        for (Object application : dw.getEtlApplications().getApplicationData()) {
            all.add(((IEtlApplicationData) application).getType() + " " + ((IEtlApplicationData) application).getLocation());
        }
        assertEquals(Arrays.asList("CCM " + ccmUrl, "JTS " + jtsUrl), all);
        // an application server asks its JTS for the data of all
        assertTrue(ccm("call IInternalDataWarehouseService getApplicationEtlData JTS").contains("location: " + jtsUrl));
        // the application type of its own rootservices
        assertTrue(ccm("call IInternalDataWarehouseService getDefaultProjectClassification").contains("RTC Project Area"));
    }

    @Test
    public void diagnosticsListEachFriendWithItsValidity() throws Exception {
        List<String> diagnostics = new ArrayList<String>();
        for (DiagnosticsDTO diagnostic : service(IInternalDataWarehouseService.class).getDataWarehouseDiagnostics()) {
            diagnostics.add(diagnostic.getName() + " " + diagnostic.getLocation() + " " + diagnostic.isValid());
        }
        // The trailing slash is stripped because diagnostics print locations without it; the
        // unreachable friend shows as not valid.
        assertEquals(Arrays.asList("CCM " + ccmUrl.replaceAll("/$", "") + " true", "DOWN " + downUrl.replaceAll("/$", "") + " false"), diagnostics);
    }

    @Test
    public void precedenceRunReachesTheApplication() throws Exception {
        // Takes the first registered app, which is expected to be the CCM.
        IFriend friend = FriendsUtil.getRegisteredApps(false).get(0);
        // Log size before the run, so only output caused by it is searched.
        int length = Files.readAllBytes(ccmLog).length;
        // one step of the JTS's updateAllRemoteSnapshotData: run a precedence on the friend, poll until its ETLs end
        FriendsUtil.runSnapshotsForPrecedence(friend, IRemoteSnapshotService.Precedence.highest);
        // Waits for the CCM to log the end of the Common job, then checks that the job succeeded.
        assertTrue(ccmSaysAfter(length, "Finished Job Common").contains("The job was successful"));
        boolean running = true;
        // Polls every 100 ms, for up to 30 seconds, until the friend reports no ETL running.
        for (int i = 0; i < 300 && running; i++) {
            running = FriendsUtil.areEtlsCurrentlyExecuting(friend);
            Thread.sleep(100);
        }
        assertFalse(running);
        assertTrue(ccm("call IInternalDataWarehouseService fetchEtlJobHistory COMMON_REMOTE_SNAPSHOT 10 false").contains("successful: true"));
    }

    /** Sends a console line to the CCM; @return its output since, once the next prompt shows (waiting at most 30 seconds) */
    private static String ccm(String line) throws Exception {
        // The offset is taken before writing so the returned text starts with this command's
        // output; flush pushes the line through the piped stream at once.
        int length = Files.readAllBytes(ccmLog).length;
        ccm.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        ccm.getOutputStream().flush();
        // The console prints "> " on a new line when it is ready for input, which marks the end of
        // the command's output.
        return ccmSaysAfter(length, "\n> ");
    }

    /** @return the CCM's output after that many bytes, once it shows the text (waiting at most 30 seconds) */
    private static String ccmSaysAfter(int length, String text) throws Exception {
        String output = "";
        // Rereads the whole log every 100 ms and decodes it from the offset. If the text never
        // shows within 300 rounds, the output so far is returned and the caller's check fails.
        for (int i = 0; i < 300 && !output.contains(text); i++) {
            Thread.sleep(100);
            byte[] bytes = Files.readAllBytes(ccmLog);
            output = new String(bytes, length, bytes.length - length, StandardCharsets.UTF_8);
        }
        return output;
    }
}
