/*
 * Runs ValidateUsageMain in a fixed tenant folder, etl/USAGE, on the local disk with four CHKs:
 * one passing, one miscounted, one empty and one without a line count. It then checks only files.
 * The passing CHK and its unpacked data go to source, the others go to corruption, and the failed
 * data files are listed in a .BAD report under bad/staging.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ValidateUsageMain on the local disk; it uses no database. */
class ValidateUsageMainTest
{
    private static final String DATE = "20261210";

    @TempDir
    Path dir;

    @Test
    void validChkToSourceFailingAndEmptyToCorruption() throws Exception
    {
        // TENANT is set to USAGE below, so the program works in this folder under the ETL_ROOT
        // dir/etl.
        Path etl = dir.resolve("etl/USAGE");
        Path staging = Files.createDirectories(etl.resolve("staging/DEMO/" + DATE));
        String good = "USG_GOOD_" + DATE + "_001.CHK";
        // The CHK holds the single line that dataFile returns, so A is listed with 6 bytes and 2
        // lines.
        Files.writeString(staging.resolve(good), TestSupport.dataFile(staging, "USG_GOOD_" + DATE + "_001_A", "a1", "a2") + "\n");
        String bad = "USG_BAD_" + DATE + "_001.CHK";
        String[] x = TestSupport.dataFile(staging, "USG_BAD_" + DATE + "_001_X", "x1", "x2").split(TestSupport.SEP);
        // X really has two lines but is listed with 5, so it fails with ERR_1002 while its size
        // matches.
        Files.writeString(staging.resolve(bad), x[0] + TestSupport.SEP + x[1] + TestSupport.SEP + "5\n");
        String empty = "USG_EMPTY_" + DATE + "_001.CHK";
        Files.writeString(staging.resolve(empty), "");
        String noCount = "USG_NOCOUNT_" + DATE + "_001.CHK";
        String[] n = TestSupport.dataFile(staging, "USG_NOCOUNT_" + DATE + "_001_N", "n1").split(TestSupport.SEP);
        // Only the name and size are listed; the missing line count is expected to fail this CHK
        // and give it a .BAD report.
        Files.writeString(staging.resolve(noCount), n[0] + TestSupport.SEP + n[1] + "\n");

        Path conf = TestSupport.writeConfig(dir, "TENANT", "USAGE");
        TestSupport.Result result = TestSupport.run(conf, dir.resolve("etl"), "com.jalnovia.validatefile.ValidateUsageMain", DATE, "DEMO",
                TestSupport.deadline(3));
        assertEquals(0, result.exitCode, result.output);

        Path source = etl.resolve("source/DEMO/" + DATE);
        assertEquals("a1\na2\n", Files.readString(source.resolve("USG_GOOD_" + DATE + "_001_A.DAT")));
        assertTrue(Files.exists(source.resolve(good)));
        Path corruption = etl.resolve("corruption/DEMO/" + DATE);
        assertTrue(Files.exists(corruption.resolve("USG_BAD_" + DATE + "_001_X.DAT")));
        assertTrue(Files.exists(corruption.resolve(bad)));
        assertTrue(Files.exists(corruption.resolve(empty)));
        // The failing CHK must not also appear in source.
        assertFalse(Files.exists(source.resolve(bad)));
        String report = Files.readString(etl.resolve("bad/staging/DEMO/" + DATE + "/USG_BAD_" + DATE + "_001.BAD"));
        assertTrue(report.contains("USG_BAD_" + DATE + "_001_X.DAT" + TestSupport.SEP + "ERR_1002"), report);
        // a CHK line without its line count fails validation instead of stopping it
        assertTrue(Files.exists(corruption.resolve(noCount)));
        assertTrue(Files.exists(etl.resolve("bad/staging/DEMO/" + DATE + "/USG_NOCOUNT_" + DATE + "_001.BAD")));
    }
}
