/*
 * Runs DownloadUsageMain once against a temporary FTP server with USAGE_LIST set to USG_CODE9,
 * then checks that only that CHK and its data file reach staging and move to <date>/bak, that a
 * listed but absent data file is reported in the output, and that a CHK of another prefix stays
 * untouched. The server is stopped in a finally before any assertion, so it shuts down even when
 * the run throws.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DownloadUsageMain against a real FTP server; it uses no database. */
class DownloadUsageMainTest
{
    private static final String DATE = "20261210";

    @TempDir
    Path dir;

    @Test
    void downloadsOnlyUsageChkAndLogsMissingDataFile() throws Exception
    {
        Path server = Files.createDirectories(dir.resolve("server/DEMO"));
        String usageChk = "USG_CODE9_" + DATE + "_001.CHK";
        String usageA = TestSupport.dataFile(server, "USG_CODE9_" + DATE + "_001_A", "u1", "u2");
        // A hand-built line joined by TestSupport.SEP naming M, which is never written, so the
        // output must report code 1000 for USG_CODE9_<date>_001_M.DAT.gz.
        String missing = "USG_CODE9_" + DATE + "_001_M" + TestSupport.SEP + "3" + TestSupport.SEP + "1";
        Files.writeString(server.resolve(usageChk), usageA + "\n" + missing + "\n");
        String otherChk = "ABC_CODE1_" + DATE + "_001.CHK";
        Files.writeString(server.resolve(otherChk), TestSupport.dataFile(server, "ABC_CODE1_" + DATE + "_001_A", "a1") + "\n");

        int port = TestSupport.freePort();
        FtpServer ftp = TestSupport.startFtp(dir.resolve("server"), port);
        TestSupport.Result result;
        try
        {
            // The tenant is the literal USAGE, so staging is etl/USAGE/staging/DEMO/<date>.
            Path conf = TestSupport.writeConfig(dir, "TENANT", "USAGE", "ftpServer", "127.0.0.1", "ftpPort", String.valueOf(port),
                    "USAGE_LIST", "USG_CODE9");
            result = TestSupport.run(conf, dir.resolve("etl"), "com.jalnovia.downloadfile.DownloadUsageMain", DATE, "DEMO",
                    TestSupport.deadline(3));
        }
        finally
        {
            ftp.stop();
        }
        assertEquals(0, result.exitCode, result.output);

        Path staging = dir.resolve("etl/USAGE/staging/DEMO/" + DATE);
        Path bak = server.resolve(DATE + "/bak");
        for (String name : new String[] { usageChk, "USG_CODE9_" + DATE + "_001_A.DAT.gz" })
        {
            // Each file must have identical bytes in bak and in staging and be gone from the
            // server root.
            assertArrayEquals(Files.readAllBytes(bak.resolve(name)), Files.readAllBytes(staging.resolve(name)), name);
            assertFalse(Files.exists(server.resolve(name)));
        }
        assertFalse(Files.exists(staging.resolve(usageChk + ".tmp")));
        assertTrue(result.output.contains("1000: Data file USG_CODE9_" + DATE + "_001_M.DAT.gz not exist."), result.output);
        // the CHK of another prefix is neither downloaded nor moved
        assertTrue(Files.exists(server.resolve(otherChk)));
        assertTrue(Files.exists(server.resolve("ABC_CODE1_" + DATE + "_001_A.DAT.gz")));
        assertFalse(Files.exists(staging.resolve(otherChk)));
    }
}
