/*
 * Exercises DownloadTraverseMain over FTP: each test starts a server on a free port rooted at
 * dir/server, builds files under server/<subSys>, runs the main class with a config written by
 * run, and checks bytes in etl/<tenant>/staging/<subSys>/<date> and the tenant's database rows.
 * The cases are the three date forms in nested folders with a repeated run, the SAP sub-system
 * given the day before with SAP_UnZip, and a file whose staged name is blocked by a directory
 * until that directory is removed.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DownloadTraverseMain against a real FTP server and MariaDB, one pass with no deadline. */
class DownloadTraverseMainTest
{
    @TempDir
    Path dir;

    private FtpServer ftp;

    private int port;

    private String tenant = TestSupport.newTenant();

    @BeforeEach
    void setUp() throws Exception
    {
        port = TestSupport.freePort();
        ftp = TestSupport.startFtp(Files.createDirectories(dir.resolve("server")), port);
    }

    @AfterEach
    void tearDown()
    {
        ftp.stop();
    }

    /** Nested files of 2026-12-10 in its three formats, one of another date and a zip of three files. */
    private Path serverTree(String subSys) throws Exception
    {
        // Files dated 20261210, 2026-12-10 and 10.12.2026 sit at three depths, one with a space in
        // its name; DF_102 carries 20261209 and must be skipped for busiDate 20261210.
        Path root = dir.resolve("server/" + subSys);
        Files.createDirectories(root.resolve("in/deep"));
        Files.writeString(root.resolve("in/DF_101_20261210.txt"), "df101\n");
        Files.writeString(root.resolve("in/deep/MI_7_2026-12-10.csv"), "mi7\n");
        Files.writeString(root.resolve("month report_10.12.2026.xls"), "report\n");
        Files.writeString(root.resolve("in/DF_102_20261209.txt"), "other day\n");
        // Three entries, two ending in .txt and one with no extension, each holding its own name
        // and a newline.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("in/deep/ZIPPED_20261210.zip"))))
        {
            for (String name : new String[] { "INNER_A.txt", "INNER_B.txt", "INNER_C" })
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.write((name + "\n").getBytes());
                zip.closeEntry();
            }
        }
        return root;
    }

    private TestSupport.Result run(String busiDate, String subSys, String... settings) throws Exception
    {
        // the sub-system's FTP settings are the shipped _DEMO ones, pointed at the test server
        String[] all = new String[settings.length + 8];
        System.arraycopy(new String[] { "TENANT", tenant, subSys + "Ftp", "_DEMO", "ftpServer_DEMO", "127.0.0.1", "ftpPort_DEMO",
                String.valueOf(port) }, 0, all, 0, 8);
        // Extra pairs follow from index 8, e.g. run("20261209", "SAP", "SAP_UnZip", "Y") yields 10
        // values ending in SAP_UnZip, Y.
        System.arraycopy(settings, 0, all, 8, settings.length);
        Path conf = TestSupport.writeConfig(Files.createDirectories(dir.resolve("conf" + System.nanoTime())), all);
        TestSupport.Result result = TestSupport.run(conf, dir.resolve("etl"), "com.jalnovia.downloadfile.DownloadTraverseMain", busiDate, subSys);
        assertEquals(0, result.exitCode, result.output);
        return result;
    }

    @Test
    void downloadsFilesOfTheDateOnceInOnePass() throws Exception
    {
        Path root = serverTree("DEMO");
        run("20261210", "DEMO");

        Path staging = dir.resolve("etl/" + tenant + "/staging/DEMO/20261210");
        String[] taken = { "in/DF_101_20261210.txt", "in/deep/MI_7_2026-12-10.csv", "month report_10.12.2026.xls", "in/deep/ZIPPED_20261210.zip" };
        for (String path : taken)
        {
            Path remote = root.resolve(path);
            // Each staged copy sits flat in staging under its file name alone, whatever its remote
            // depth, with the remote bytes.
            assertArrayEquals(Files.readAllBytes(remote), Files.readAllBytes(staging.resolve(remote.getFileName())), path);
        }
        try (var files = Files.list(staging))
        {
            // Exactly these four: no DF_102 of 20261209, no .tmp, and without SAP_UnZip no entries
            // taken out of the zip.
            assertEquals(4, files.count(), "only the four files of the date, no .tmp");
        }
        Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
        assertEquals(4, rows.size());
        for (String path : taken)
        {
            Map<String, String> row = rows.get(Path.of(path).getFileName().toString());
            assertEquals("2", row.get("FILE_STATUS"));
            assertEquals("0000", row.get("ERR_CODE"));
            // REMOTE_PATH must end with the remote folder: in/deep/MI_7_2026-12-10.csv gives
            // /DEMO/in/deep, a file at the root gives /DEMO.
            String folder = path.contains("/") ? "/DEMO/" + path.substring(0, path.lastIndexOf('/')) : "/DEMO";
            assertTrue(row.get("REMOTE_PATH").endsWith(folder), row.get("REMOTE_PATH"));
        }
        // Expected as the digits after the first underscore: 101 from DF_101, 7 from MI_7.
        assertEquals("101", rows.get("DF_101_20261210.txt").get("INTERFACE_CODE"));
        assertEquals("7", rows.get("MI_7_2026-12-10.csv").get("INTERFACE_CODE"));

        // The repeat must report the files as downloaded before, write no .tmp, add no row and
        // leave the staged file's modification time as it was.
        long modified = Files.getLastModifiedTime(staging.resolve("DF_101_20261210.txt")).toMillis();
        TestSupport.Result again = run("20261210", "DEMO");
        assertTrue(again.output.contains("has been downloaded before."), again.output);
        assertFalse(again.output.contains(".tmp Successfully."), again.output);
        assertEquals(4, TestSupport.count(tenant));
        assertEquals(modified, Files.getLastModifiedTime(staging.resolve("DF_101_20261210.txt")).toMillis());
    }

    @Test
    void sapTakesTheNextDayAndUnzips() throws Exception
    {
        serverTree("SAP");
        // busiDate is 20261209 yet the files of 20261210 are expected, and SAP_UnZip Y extracts
        // the zip into staging.
        run("20261209", "SAP", "SAP_UnZip", "Y");

        Path staging = dir.resolve("etl/" + tenant + "/staging/SAP/20261209");
        assertTrue(Files.exists(staging.resolve("DF_101_20261210.txt")));
        assertFalse(Files.exists(staging.resolve("DF_102_20261209.txt")), "the busiDate's own files are not SAP's");
        assertEquals("INNER_A.txt\n", Files.readString(staging.resolve("INNER_A.txt")));
        assertEquals("INNER_B.txt\n", Files.readString(staging.resolve("INNER_B.txt")));
        Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
        assertEquals("2", rows.get("INNER_A.txt").get("FILE_STATUS"));
        assertEquals("2", rows.get("INNER_B.txt").get("FILE_STATUS"));
        // one row for each downloaded file and each file taken out of the zip, none for the others in staging
        assertEquals("2", rows.get("INNER_C").get("FILE_STATUS"));
        assertEquals("2", rows.get("ZIPPED_20261210.zip").get("FILE_STATUS"));
        // Seven rows: the four files of 20261210, the zip among them, plus the three entries taken
        // out of it.
        assertEquals(7, TestSupport.count(tenant));
    }

    @Test
    void fileThatCannotBeRenamedIsTakenAgain() throws Exception
    {
        Files.writeString(Files.createDirectories(dir.resolve("server/DEMO")).resolve("DF_101_20261210.txt"), "df101\n");
        Path staging = dir.resolve("etl/" + tenant + "/staging/DEMO/20261210");
        // A directory with a child already sits at the staged name DF_101_20261210.txt, so the
        // file cannot be put there; its row must show FILE_STATUS 99 and ERR_CODE 2004.
        Path inTheWay = Files.createDirectories(staging.resolve("DF_101_20261210.txt/x"));
        run("20261210", "DEMO");
        Map<String, String> row = TestSupport.rows(tenant).get("DF_101_20261210.txt");
        assertEquals("99", row.get("FILE_STATUS"));
        assertEquals("2004", row.get("ERR_CODE"));

        // With the blocking directories gone, a second run takes the file again despite its
        // earlier row, and the row changes to FILE_STATUS 2.
        Files.delete(inTheWay);
        Files.delete(inTheWay.getParent());
        run("20261210", "DEMO");
        assertEquals("df101\n", Files.readString(staging.resolve("DF_101_20261210.txt")));
        assertEquals("2", TestSupport.rows(tenant).get("DF_101_20261210.txt").get("FILE_STATUS"));
    }
}
