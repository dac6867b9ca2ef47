/*
 * Exercises ValidateMain end to end. Each test stages CHK files and gzipped data files under
 * ETL_ROOT/tenant/staging/DEMO/date, inserts the INTERFACE_FILE_LOG rows the download step would
 * have left, runs the program in a child JVM, and then checks where the files ended up and what
 * the rows say. Passing CHKs move to source with their data files unpacked to .DAT. Failing ones
 * move to corruption with per-file error codes, and a .BAD report under bad/staging lists the
 * failed data files. The last test repeats this with the output on an in-process HDFS cluster.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ValidateMain on the local disk and on HDFS, with the rows DownloadMain writes in MariaDB. */
class ValidateMainTest
{
    /**
     * Business date passed to the program and used in every file name and folder.
     */
    private static final String DATE = "20261210";

    @TempDir
    Path dir;

    /**
     * JUnit creates a new instance per test method by default, so each test gets its own tenant
     * and its own rows.
     */
    private String tenant = TestSupport.newTenant();

    private Path etlRoot;

    private Path staging;

    @BeforeEach
    void setUp() throws IOException
    {
        // This is ETL_ROOT for the child; the tenant folder sits under it.
        etlRoot = dir.resolve("etl");
        staging = Files.createDirectories(etlRoot.resolve(tenant + "/staging/DEMO/" + DATE));
    }

    /**
     * Resolves the per-date folder under a top-level area such as source or corruption for this
     * tenant.
     */
    private Path tree(String folder)
    {
        return etlRoot.resolve(tenant + "/" + folder + "/DEMO/" + DATE);
    }

    /** Writes a CHK into staging and the rows that DownloadMain leaves for it and its data files. */
    private void stage(String chk, String... lines) throws Exception
    {
        // With no lines the CHK is an empty file; otherwise each line ends with \n.
        Files.writeString(staging.resolve(chk), lines.length == 0 ? "" : String.join("\n", lines) + "\n");
        try (Connection conn = TestSupport.connect();
                PreparedStatement stat = conn.prepareStatement("INSERT INTO INTERFACE_FILE_LOG (FILE_NAME,TENANT_ID,FILE_TYPE,FILE_STATUS,"
                        + "ERR_CODE,PROC_TIME) VALUES (?,?,?,'1','0000',NOW())"))
        {
            // One prepared statement serves all rows: the tenant stays bound while FILE_NAME and
            // FILE_TYPE are rebound for each insert.
            stat.setString(2, tenant);
            stat.setString(1, chk);
            // FILE_TYPE 0 marks the CHK row and 1 marks each data file row.
            stat.setString(3, "0");
            stat.executeUpdate();
            for (String line : lines)
            {
                // The data file name is the first SEP field of the CHK line with .DAT.gz appended,
                // the same key the tests later look rows up by.
                stat.setString(1, line.split(TestSupport.SEP)[0] + ".DAT.gz");
                stat.setString(3, "1");
                stat.executeUpdate();
            }
        }
    }

    /** A CHK whose data file X has one line more than listed and Y one byte more. */
    private void stageBadChk() throws Exception
    {
        // X holds two lines and Y holds "y1\n", which is three bytes.
        String[] x = TestSupport.dataFile(staging, "ABC_BAD_" + DATE + "_001_X", "x1", "x2").split(TestSupport.SEP);
        String[] y = TestSupport.dataFile(staging, "ABC_BAD_" + DATE + "_001_Y", "y1").split(TestSupport.SEP);
        // X is listed with one line instead of two and Y with 3 - 1 = 2 bytes, so X fails only the
        // line count and Y only the size.
        stage("ABC_BAD_" + DATE + "_001.CHK", x[0] + TestSupport.SEP + x[1] + TestSupport.SEP + "1",
                y[0] + TestSupport.SEP + (Long.parseLong(y[1]) - 1) + TestSupport.SEP + y[2]);
    }

    private void stageGoodChk() throws Exception
    {
        // Both CHK lines come from dataFile, so A is listed with 10 bytes and 2 lines and B with 9
        // bytes and 3 lines, all matching.
        stage("ABC_GOOD_" + DATE + "_001.CHK", TestSupport.dataFile(staging, "ABC_GOOD_" + DATE + "_001_A", "a1|x", "a2|y"),
                TestSupport.dataFile(staging, "ABC_GOOD_" + DATE + "_001_B", "b1", "b2", "b3"));
    }

    private void run(Path conf) throws Exception
    {
        // A deadline three seconds after the start is passed, and exit 0 is required here even for
        // the tests whose files fail validation.
        TestSupport.Result result = TestSupport.run(conf, etlRoot, "com.jalnovia.validatefile.ValidateMain", DATE, "DEMO", TestSupport.deadline(3));
        assertEquals(0, result.exitCode, result.output);
    }

    /**
     * Checks status, error code and EXCEPTION_INFO together, printing the whole row on a mismatch.
     */
    private static void assertRow(Map<String, String> row, String status, String code, String info)
    {
        assertEquals(status, row.get("FILE_STATUS"), row.toString());
        assertEquals(code, row.get("ERR_CODE"), row.toString());
        assertEquals(info, row.get("EXCEPTION_INFO"), row.toString());
    }

    @Test
    void validChkGoesToSource() throws Exception
    {
        stageGoodChk();
        run(TestSupport.writeConfig(dir, "TENANT", tenant));

        // Data files arrive unpacked: the .gz suffix is gone and the content equals the lines
        // written.
        Path source = tree("source");
        assertEquals("a1|x\na2|y\n", Files.readString(source.resolve("ABC_GOOD_" + DATE + "_001_A.DAT")));
        assertEquals("b1\nb2\nb3\n", Files.readString(source.resolve("ABC_GOOD_" + DATE + "_001_B.DAT")));
        assertTrue(Files.exists(source.resolve("ABC_GOOD_" + DATE + "_001.CHK")));
        assertFalse(Files.exists(staging.resolve("ABC_GOOD_" + DATE + "_001.CHK")));
        Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
        // Status 2 with code 0000 marks success; the data file rows read OK while the CHK row
        // reads PASS.
        assertRow(rows.get("ABC_GOOD_" + DATE + "_001.CHK"), "2", "0000", "PASS");
        Map<String, String> a = rows.get("ABC_GOOD_" + DATE + "_001_A.DAT.gz");
        assertRow(a, "2", "0000", "OK");
        assertEquals("2", a.get("THEORETICAL_LINE"));
        assertEquals("2", a.get("ACTUAL_LINE"));
        // 10 is the uncompressed byte count of "a1|x\na2|y\n", matching what the CHK listed.
        assertEquals("10", a.get("THEORETICAL_SIZE"));
        assertEquals("10", a.get("ACTUAL_SIZE"));
    }

    @Test
    void failedChecksGoToCorruptionWithTheirCodes() throws Exception
    {
        stageBadChk();
        // M is listed with 3 bytes and 1 line but no file is created, which gives 1000 for the
        // data file and 2002 for the CHK.
        stage("ABC_MISS_" + DATE + "_001.CHK", "ABC_MISS_" + DATE + "_001_M" + TestSupport.SEP + "3" + TestSupport.SEP + "1");
        // Plain text under a .gz name cannot be unpacked; "plain text\n" is 11 bytes and one line,
        // so only the unpacking fails.
        Files.writeString(staging.resolve("ABC_NOGZ_" + DATE + "_001_N.DAT.gz"), "plain text\n");
        stage("ABC_NOGZ_" + DATE + "_001.CHK", "ABC_NOGZ_" + DATE + "_001_N" + TestSupport.SEP + "11" + TestSupport.SEP + "1");
        // With no lines the CHK is empty, which is expected to fail with 2000.
        stage("ABC_EMPTY_" + DATE + "_001.CHK");
        String[] n = TestSupport.dataFile(staging, "ABC_NOCOUNT_" + DATE + "_001_N", "n1").split(TestSupport.SEP);
        // The line has a name and a size but no count field.
        stage("ABC_NOCOUNT_" + DATE + "_001.CHK", n[0] + TestSupport.SEP + n[1]);
        run(TestSupport.writeConfig(dir, "TENANT", tenant));

        Path corruption = tree("corruption");
        Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
        // Status 3 marks failure; each data file carries its own code and the CHK carries the
        // summary code 2003.
        assertRow(rows.get("ABC_BAD_" + DATE + "_001_X.DAT.gz"), "3", "1002", "Record count is different with the validation files.");
        assertRow(rows.get("ABC_BAD_" + DATE + "_001_Y.DAT.gz"), "3", "1003", "File size is different with the validation files.");
        assertRow(rows.get("ABC_BAD_" + DATE + "_001.CHK"), "3", "2003", "Some data files validate failed.");
        for (String name : new String[] { "ABC_BAD_" + DATE + "_001_X.DAT", "ABC_BAD_" + DATE + "_001_Y.DAT", "ABC_BAD_" + DATE + "_001.CHK" })
        {
            assertTrue(Files.exists(corruption.resolve(name)), name);
        }
        // The report path mirrors staging under a bad folder, and its name is the CHK name with
        // .BAD in place of .CHK.
        String bad = Files.readString(etlRoot.resolve(tenant + "/bad/staging/DEMO/" + DATE + "/ABC_BAD_" + DATE + "_001.BAD"));
        assertTrue(bad.contains("ABC_BAD_" + DATE + "_001_X.DAT" + TestSupport.SEP + "ERR_1002"), bad);
        assertTrue(bad.contains("ABC_BAD_" + DATE + "_001_Y.DAT" + TestSupport.SEP + "ERR_1003"), bad);

        assertRow(rows.get("ABC_MISS_" + DATE + "_001_M.DAT.gz"), "3", "1000", "Compressed data file not exist.");
        assertRow(rows.get("ABC_MISS_" + DATE + "_001.CHK"), "3", "2002", "No data file exists.");
        assertTrue(Files.exists(corruption.resolve("ABC_MISS_" + DATE + "_001.CHK")));

        assertRow(rows.get("ABC_NOGZ_" + DATE + "_001_N.DAT.gz"), "3", "1001", "Uncompress data file error.");
        assertTrue(Files.exists(corruption.resolve("ABC_NOGZ_" + DATE + "_001_N.DAT.gz")));

        assertRow(rows.get("ABC_EMPTY_" + DATE + "_001.CHK"), "3", "2000", "No record in the validation file.");
        assertTrue(Files.exists(corruption.resolve("ABC_EMPTY_" + DATE + "_001.CHK")));

        // a CHK line without its line count fails validation instead of stopping it
        assertRow(rows.get("ABC_NOCOUNT_" + DATE + "_001.CHK"), "3", "2003", "Some data files validate failed.");
        assertTrue(Files.exists(corruption.resolve("ABC_NOCOUNT_" + DATE + "_001.CHK")));
    }

    @Test
    void hdfsHoldsSourceCorruptionAndBadFile() throws Exception
    {
        Configuration conf = new Configuration();
        // Keeps the cluster's storage inside the test's temp folder.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.resolve("hdfs").toString());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        try
        {
            FileSystem fs = cluster.getFileSystem();
            // USE_HDFS Y sends the output to HDFS; the site files written next sit in config, so
            // they are on the child's classpath.
            Path confDir = TestSupport.writeConfig(dir, "TENANT", tenant, "USE_HDFS", "Y");
            Files.writeString(confDir.resolve("config/core-site.xml"), "<configuration><property><name>fs.defaultFS</name><value>"
                    + fs.getUri() + "</value></property></configuration>");
            // With a single DataNode, replication 1 and a disabled replace-datanode-on-failure
            // keep writes from looking for a second node.
            Files.writeString(confDir.resolve("config/hdfs-site.xml"), "<configuration><property>"
                    + "<name>dfs.client.block.write.replace-datanode-on-failure.enable</name><value>false</value></property>"
                    + "<property><name>dfs.replication</name><value>1</value></property></configuration>");
            // The local etlRoot path string is reused as an HDFS path, so the output takes the
            // same layout inside HDFS.
            org.apache.hadoop.fs.Path badFile = new org.apache.hadoop.fs.Path(etlRoot + "/" + tenant + "/bad/staging/DEMO/" + DATE,
                    "ABC_BAD_" + DATE + "_001.BAD");
            // Writing a stale .BAD first lets the test check that the run replaces the report
            // rather than appending to it.
            try (var old = fs.create(badFile))
            {
                old.write("an earlier run\n".getBytes(StandardCharsets.UTF_8));
            }
            stageGoodChk();
            stageBadChk();
            run(confDir);

            String source = tree("source").toString();
            String corruption = tree("corruption").toString();
            assertTrue(fs.exists(new org.apache.hadoop.fs.Path(source, "ABC_GOOD_" + DATE + "_001_A.DAT")));
            assertTrue(fs.exists(new org.apache.hadoop.fs.Path(source, "ABC_GOOD_" + DATE + "_001.CHK")));
            assertTrue(fs.exists(new org.apache.hadoop.fs.Path(corruption, "ABC_BAD_" + DATE + "_001_X.DAT")));
            assertTrue(fs.exists(new org.apache.hadoop.fs.Path(corruption, "ABC_BAD_" + DATE + "_001.CHK")));
            // Staging stays on the local disk; only the CHK's departure from there is checked.
            assertFalse(Files.exists(staging.resolve("ABC_GOOD_" + DATE + "_001.CHK")));
            String bad = new String(fs.open(badFile).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(bad.contains("ERR_1002") && bad.contains("ERR_1003") && !bad.contains("an earlier run"), bad);
            Map<String, Map<String, String>> rows = TestSupport.rows(tenant);
            assertRow(rows.get("ABC_GOOD_" + DATE + "_001.CHK"), "2", "0000", "PASS");
            assertRow(rows.get("ABC_BAD_" + DATE + "_001.CHK"), "3", "2003", "Some data files validate failed.");
        }
        finally
        {
            // Shutting the cluster down in finally frees its ports and threads even when an
            // assertion fails.
            cluster.shutdown();
        }
    }
}
