/*
 * Runs DownloadMain through TestSupport.run against a temporary FTP or SFTP server rooted at
 * dir/server, then checks the server folders, the local staging folder and the tenant's database
 * rows. setUp fixes the server folder DEMO and the staging path etl/<tenant>/staging/DEMO/<date>;
 * run writes a fresh config for each call, with tenant, host and port first and any extra settings
 * after, and asserts exit code 0. The FTP server, when started, is stopped in tearDown, while the
 * SFTP test stops its own server in a finally.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DownloadMain against a real FTP or SFTP server and MariaDB. */
class DownloadMainTest
{
    private static final String MAIN = "com.jalnovia.downloadfile.DownloadMain";

    private static final String DATE = "20261210";

    /**
     * The CHK shares the ABC_CODE1_<date>_001 stem with its data files; the tests write one line
     * per data file into it.
     */
    private static final String CHK = "ABC_CODE1_" + DATE + "_001.CHK";

    @TempDir
    Path dir;

    private Path server;

    private Path etlRoot;

    private Path staging;

    /**
     * Called once per test, since JUnit builds a new instance for each test; the tenant names the
     * staging folder and selects the rows the assertions read.
     */
    private String tenant = TestSupport.newTenant();

    @BeforeEach
    void setUp() throws Exception
    {
        server = Files.createDirectories(dir.resolve("server/DEMO"));
        etlRoot = dir.resolve("etl");
        staging = etlRoot.resolve(tenant + "/staging/DEMO/" + DATE);
    }

    private FtpServer ftp;

    private int ftpPort;

    @AfterEach
    void tearDown()
    {
        if (ftp != null)
        {
            ftp.stop();
        }
    }

    private Path startFtp() throws Exception
    {
        ftpPort = TestSupport.freePort();
        ftp = TestSupport.startFtp(dir.resolve("server"), ftpPort);
        return dir;
    }

    private TestSupport.Result run(String... settings) throws Exception
    {
        String[] all = new String[settings.length + 6];
        System.arraycopy(new String[] { "TENANT", tenant, "ftpServer", "127.0.0.1", "ftpPort", String.valueOf(ftpPort) }, 0, all, 0, 6);
        System.arraycopy(settings, 0, all, 6, settings.length);
        // A new conf folder named by nanoTime for every run, so a later run in the same test gets
        // only its own settings.
        Path conf = TestSupport.writeConfig(Files.createDirectories(dir.resolve("conf" + System.nanoTime())), all);
        TestSupport.Result result = TestSupport.run(conf, etlRoot, MAIN, DATE, "DEMO", TestSupport.deadline(3));
        assertEquals(0, result.exitCode, result.output);
        return result;
    }

    /** A CHK listing the two data files A and B, both on the server. */
    private void chkWithTwoDataFiles() throws Exception
    {
        String a = TestSupport.dataFile(server, "ABC_CODE1_" + DATE + "_001_A", "a1|x", "a2|y");
        String b = TestSupport.dataFile(server, "ABC_CODE1_" + DATE + "_001_B", "b1", "b2", "b3");
        // The CHK holds, one per line, the values TestSupport.dataFile returned for A and B.
        Files.writeString(server.resolve(CHK), a + "\n" + b + "\n");
    }

    private void assertDownloaded() throws Exception
    {
        // Each of the three files must end up in <date>/bak, be gone from the server root, and
        // have a staging copy with the same bytes; no .tmp copy of the CHK may remain.
        Path bak = server.resolve(DATE + "/bak");
        for (String name : new String[] { CHK, "ABC_CODE1_" + DATE + "_001_A.DAT.gz", "ABC_CODE1_" + DATE + "_001_B.DAT.gz" })
        {
            assertTrue(Files.exists(bak.resolve(name)), name + " not moved to bak");
            assertFalse(Files.exists(server.resolve(name)), name + " left in place");
            assertArrayEquals(Files.readAllBytes(bak.resolve(name)), Files.readAllBytes(staging.resolve(name)), name);
        }
        assertFalse(Files.exists(staging.resolve(CHK + ".tmp")));
        Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
        // The CHK row expects FILE_STATUS 1, ERR_CODE 0000 and ACTUAL_LINE 2, the CHK having been
        // written with two lines.
        assertEquals("1", rows.get(CHK).get("FILE_STATUS"));
        assertEquals("0000", rows.get(CHK).get("ERR_CODE"));
        assertEquals("2", rows.get(CHK).get("ACTUAL_LINE"));
        assertEquals("1", rows.get("ABC_CODE1_" + DATE + "_001_A.DAT.gz").get("FILE_STATUS"));
        assertEquals("1", rows.get("ABC_CODE1_" + DATE + "_001_B.DAT.gz").get("FILE_STATUS"));
    }

    @Test
    void downloadsChkAndDataFilesOverFtp() throws Exception
    {
        chkWithTwoDataFiles();
        startFtp();
        run();
        assertDownloaded();
    }

    @Test
    void downloadsChkAndDataFilesOverSftp() throws Exception
    {
        chkWithTwoDataFiles();
        SshServer sftp = TestSupport.startSftp(dir.resolve("server"), Files.createDirectories(dir.resolve("keys")));
        try
        {
            // The SFTP server's own port goes in as ftpPort, and FTP_TYPE SFTP is the only setting
            // added to the run.
            ftpPort = sftp.getPort();
            run("FTP_TYPE", "SFTP");
            assertDownloaded();
        }
        finally
        {
            sftp.stop();
        }
    }

    @Test
    void missingDataFileDuplicateChkUsagePrefixAndBakDir() throws Exception
    {
        String a = TestSupport.dataFile(server, "ABC_CODE1_" + DATE + "_001_A", "a1");
        // The CHK lists A, which exists, and a hand-built line joined by TestSupport.SEP for M,
        // which is never written to the server.
        Files.writeString(server.resolve(CHK), a + "\nABC_CODE1_" + DATE + "_001_M" + TestSupport.SEP + "3" + TestSupport.SEP + "1\n");
        String usageChk = "USG_CODE9_" + DATE + "_001.CHK";
        // A second CHK whose prefix USG_CODE9 is named in USAGE_LIST; this run must leave it on
        // the server and out of staging.
        Files.writeString(server.resolve(usageChk), TestSupport.dataFile(server, "USG_CODE9_" + DATE + "_001_A", "u1") + "\n");
        startFtp();
        run("USAGE_LIST", "USG_CODE9");

        Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
        // With M absent, the CHK row expects ERR_CODE 2001 and M's row FILE_STATUS 99 with
        // ERR_CODE 1000, while A is still taken with FILE_STATUS 1.
        assertEquals("2001", rows.get(CHK).get("ERR_CODE"));
        assertEquals("99", rows.get("ABC_CODE1_" + DATE + "_001_M.DAT.gz").get("FILE_STATUS"));
        assertEquals("1000", rows.get("ABC_CODE1_" + DATE + "_001_M.DAT.gz").get("ERR_CODE"));
        assertEquals("1", rows.get("ABC_CODE1_" + DATE + "_001_A.DAT.gz").get("FILE_STATUS"));
        assertTrue(Files.exists(server.resolve(usageChk)), "a USAGE_LIST CHK is left on the server");
        assertFalse(Files.exists(staging.resolve(usageChk)));

        // the same CHK again: moved to dup, not downloaded again
        Files.copy(server.resolve(DATE + "/bak/" + CHK), server.resolve(CHK));
        // With the staging copy deleted, the later check proves the second run did not download
        // the CHK again.
        Files.delete(staging.resolve(CHK));
        run("USAGE_LIST", "USG_CODE9");
        assertFalse(Files.exists(server.resolve(CHK)));
        try (var dup = Files.list(server.resolve(DATE + "/dup")))
        {
            // The dup copy carries some suffix after CHK + "_", so only the start of its name is
            // checked.
            assertTrue(dup.anyMatch(p -> p.getFileName().toString().startsWith(CHK + "_")));
        }
        assertFalse(Files.exists(staging.resolve(CHK)));
        // Still 3 rows, as many as the first run's CHK, A and M, so the repeated CHK added none.
        assertEquals(3, TestSupport.count(tenant));

        // DownloadFromBakDir=Y: CHKs are taken from <busiDate>/bak and moved to bak2
        String bakChk = "ABC_CODE2_" + DATE + "_001.CHK";
        Path bak = server.resolve(DATE + "/bak");
        // The CHK and its data file are written straight into <date>/bak; with DownloadFromBakDir
        // Y both must be staged and moved on to <date>/bak2.
        Files.writeString(bak.resolve(bakChk), TestSupport.dataFile(bak, "ABC_CODE2_" + DATE + "_001_A", "c1") + "\n");
        run("USAGE_LIST", "USG_CODE9", "DownloadFromBakDir", "Y");
        assertTrue(Files.exists(server.resolve(DATE + "/bak2/" + bakChk)));
        assertTrue(Files.exists(server.resolve(DATE + "/bak2/ABC_CODE2_" + DATE + "_001_A.DAT.gz")));
        assertTrue(Files.exists(staging.resolve(bakChk)));
        assertEquals("0000", TestSupport.rows(tenant).get(bakChk).get("ERR_CODE"));
    }
}
