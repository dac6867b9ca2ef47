/*
 * Runs each of the five entry points as a separate JVM through TestSupport.run and checks exit
 * codes and console text. One test passes a single argument to each program, then a malformed date
 * and an out-of-range deadline, and expects exit 99 with the matching message each time. The other
 * test points DownloadMain at a loopback port with no listener and checks the number of connect
 * attempts, the final message and the download log under the ETL root.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The five programs start as the README says, refuse wrong arguments and give up on a dead FTP server. */
class StartTest
{
    @TempDir
    Path dir;

    @Test
    void wrongArgumentsPrintUsageAndExit99() throws Exception
    {
        Path conf = TestSupport.writeConfig(dir);
        // Each pair is a main class and the usage text it must print; DownloadTraverseMain differs
        // only in showing deadline as optional.
        String[][] cases = {
                { "com.jalnovia.downloadfile.DownloadMain", "The number of parameter is not correct: busiDate subSys deadline" },
                { "com.jalnovia.downloadfile.DownloadUsageMain", "The number of parameter is not correct: busiDate subSys deadline" },
                { "com.jalnovia.downloadfile.DownloadTraverseMain", "The number of parameter is not correct: busiDate subSys [deadline]" },
                { "com.jalnovia.validatefile.ValidateMain", "The number of parameter is not correct: busiDate subSys deadline" },
                { "com.jalnovia.validatefile.ValidateUsageMain", "The number of parameter is not correct: busiDate subSys deadline" } };
        for (String[] c : cases)
        {
            // Only the date is given, so each program gets one argument where it needs three, or
            // two for the traverse variant.
            TestSupport.Result result = TestSupport.run(conf, dir, c[0], "20261210");
            assertEquals(99, result.exitCode, c[0]);
            assertTrue(result.output.contains(c[1]), result.output);
        }
        // Month 13 makes 20261332 an impossible date while subSys and deadline are well formed, so
        // the date check alone triggers exit 99.
        TestSupport.Result badDate = TestSupport.run(conf, dir, "com.jalnovia.downloadfile.DownloadMain", "20261332", "DEMO", "120000");
        assertEquals(99, badDate.exitCode);
        assertTrue(badDate.output.contains("The parameter busiDate 20261332 is wrong."), badDate.output);
        // Hour 25 makes 250000 an invalid HHmmss time while the date is valid.
        TestSupport.Result badDeadline = TestSupport.run(conf, dir, "com.jalnovia.validatefile.ValidateMain", "20261210", "DEMO", "250000");
        assertEquals(99, badDeadline.exitCode);
        assertTrue(badDeadline.output.contains("The parameter deadline 250000 is wrong."), badDeadline.output);
    }

    @Test
    void unreachableFtpServerIsTriedThenExit99() throws Exception
    {
        // ftpMaxFailedTimes 2 caps the connect attempts and ftpSleepTime 1 keeps the pause between
        // them short; freePort gives a port nothing in the test listens on.
        Path conf = TestSupport.writeConfig(dir, "ftpServer", "127.0.0.1", "ftpPort", String.valueOf(TestSupport.freePort()),
                "ftpMaxFailedTimes", "2", "ftpSleepTime", "1");
        TestSupport.Result result = TestSupport.run(conf, dir, "com.jalnovia.downloadfile.DownloadMain", "20261210", "DEMO",
                TestSupport.deadline(60));
        assertEquals(99, result.exitCode, result.output);
        // Splitting with limit -1 keeps trailing empty parts, so two occurrences yield three
        // parts, and 3 - 1 = 2 matches the two allowed attempts.
        assertEquals(2, result.output.split("3001: Connect ftp failed.", -1).length - 1, result.output);
        assertTrue(result.output.contains("3001: 2 times failed, exit."), result.output);
        // The log lands under ETL_ROOT, which run sets to dir, at log/subSys/busiDate.
        String log = Files.readString(dir.resolve("log/DEMO/20261210/download.log"));
        assertTrue(log.contains("Failed to connect to FTP server 127.0.0.1"), log);
    }
}
