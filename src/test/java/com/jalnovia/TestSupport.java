/*
 * Helpers shared by the tests. Each program is started as a child JVM whose classpath begins with
 * a folder holding a generated config/config.properties, so the tests control its settings, and
 * whose ETL_ROOT environment variable points at a temporary tree. Loopback FTP and SFTP servers
 * serve a given folder to user etl with password etl. dataFile writes gzipped data files and
 * returns the matching CHK line. connect, rows and count read INTERFACE_FILE_LOG through JDBC,
 * using the database settings from the test classpath's own config.properties, which is loaded
 * once into BASE.
 */
package com.jalnovia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Starts the programs as the README does (own config folder first on the classpath), and the
 * FTP / SFTP servers they talk to, on loopback; reads INTERFACE_FILE_LOG.
 */
public final class TestSupport
{
    /**
     * Used as both user name and password for the FTP and SFTP servers and for the credentials
     * writeConfig stores.
     */
    public static final String USER = "etl";

    /**
     * The character with code 5, which separates the fields of a CHK line: file name, byte count,
     * line count.
     */
    public static final String SEP = String.valueOf((char) 5);

    private static final Properties BASE = new Properties();

    /**
     * Loads the config/config.properties visible to the test JVM once, when the class loads;
     * writeConfig copies it and connect reads its database keys.
     */
    static
    {
        try (InputStream in = TestSupport.class.getClassLoader().getResourceAsStream("config/config.properties"))
        {
            BASE.load(in);
        }
        catch (IOException e)
        {
            // A failure here stops class initialisation, so every later use of TestSupport fails
            // as well.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Exit code of one program run and the merged text of its standard output and standard error.
     */
    public static final class Result
    {
        public final int exitCode;

        public final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private TestSupport()
    {
    }

    public static int freePort() throws IOException
    {
        // Binding port 0 lets the system pick a free port; the socket closes before the port is
        // returned, so the port is free but nothing reserves it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** An Apache FtpServer on 127.0.0.1 whose user etl/etl has root as its home. */
    public static FtpServer startFtp(Path root, int port) throws Exception
    {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Clear-text encryption keeps the stored password equal to the plain value the client
        // sends.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(USER);
        user.setHomeDirectory(root.toString());
        // WritePermission is the only authority granted, letting the client write into root as
        // well as read from it.
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    /** An Apache SSHD SFTP server on 127.0.0.1 whose user etl/etl sees root as "/". */
    public static SshServer startSftp(Path root, Path keyDir) throws IOException
    {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the server pick its own port; callers read the port from the returned
        // server.
        server.setPort(0);
        // The host key is generated into keyDir/host.key on first use, so keyDir must be writable.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyDir.resolve("host.key")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && USER.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }

    /**
     * Writes dir/config/config.properties: the shipped settings with the given key/value pairs
     * over them, FTP credentials etl/etl.
     */
    public static Path writeConfig(Path dir, String... keyValues) throws IOException
    {
        Properties settings = new Properties();
        settings.putAll(BASE);
        // The FTP credentials are stored Base64-encoded, the same form that connect decodes for
        // the database credentials.
        settings.setProperty("ftpUser", encode(USER));
        settings.setProperty("ftpPassword", encode(USER));
        // keyValues is read in pairs, key then value, and later pairs override earlier ones and
        // BASE; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
        {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        Path configDir = Files.createDirectories(dir.resolve("config"));
        try (OutputStream out = Files.newOutputStream(configDir.resolve("config.properties")))
        {
            settings.store(out, null);
        }
        // dir, not the config folder, is returned because run puts it on the classpath, and
        // config/config.properties resolves against it.
        return dir;
    }

    public static String encode(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A deadline (HHmmss) some seconds from now. */
    public static String deadline(int seconds)
    {
        // LocalTime wraps at midnight, so near the end of the day the deadline comes out as an
        // early-morning time.
        return LocalTime.now().plusSeconds(seconds).format(DateTimeFormatter.ofPattern("HHmmss"));
    }

    /** Runs a program as its own process, as the README starts it, with ETL_ROOT set. */
    public static Result run(Path confDir, Path etlRoot, String mainClass, String... args) throws Exception
    {
        // The child uses the same Java runtime and the test classpath, with confDir in front so
        // its config/config.properties is found first.
        List<String> command = new java.util.ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", confDir + java.io.File.pathSeparator + System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Path output = Files.createTempFile("run", ".out");
        // Standard error is merged into standard output and both go to a temp file, so the child
        // cannot block on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().put("ETL_ROOT", etlRoot.toString());
        Process process = builder.start();
        try
        {
            // After 120 seconds the child is killed and the test fails with what it printed so
            // far; fail throws, so the return is not reached.
            if (!process.waitFor(120, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                fail(mainClass + " did not end: " + Files.readString(output));
            }
            return new Result(process.exitValue(), Files.readString(output));
        }
        finally
        {
            // The temp file is deleted on both paths, after its text has been read.
            Files.delete(output);
        }
    }

    /** Writes dir/name.DAT.gz holding the lines and returns its CHK line. */
    public static String dataFile(Path dir, String name, String... lines) throws IOException
    {
        // Lines are joined with \n and a final \n is added; for "a1|x","a2|y" that is 10 bytes and
        // 2 lines, so the CHK line reads name SEP 10 SEP 2.
        byte[] content = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve(name + ".DAT.gz"))))
        {
            out.write(content);
        }
        // The size in the CHK line is the uncompressed byte count, not the size of the .gz file.
        return name + SEP + content.length + SEP + lines.length;
    }

    public static Connection connect() throws SQLException
    {
        // Host, port, database and the Base64-encoded user and password come from BASE, not from
        // any config written by writeConfig.
        String url = "jdbc:mysql://" + BASE.getProperty("ssHost") + ":" + BASE.getProperty("ssPort") + "/" + BASE.getProperty("ssDB");
        return DriverManager.getConnection(url, decode(BASE.getProperty("ssUser")), decode(BASE.getProperty("ssPassword")));
    }

    private static String decode(String text)
    {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** The rows of a tenant, by FILE_NAME (the newest when a name has several). */
    public static Map<String, Map<String, String>> rows(String tenant) throws SQLException
    {
        // Rows arrive in ascending PROC_TIME, and put replaces an earlier entry with the same
        // FILE_NAME, so the last one read is kept.
        Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
        try (Connection conn = connect();
                PreparedStatement stat = conn.prepareStatement("SELECT * FROM INTERFACE_FILE_LOG WHERE TENANT_ID = ? ORDER BY PROC_TIME"))
        {
            stat.setString(1, tenant);
            try (ResultSet rs = stat.executeQuery())
            {
                while (rs.next())
                {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    {
                        // Each column is stored under its metadata name as a string, so numeric
                        // columns compare as text in the tests.
                        row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
                    }
                    rows.put(row.get("FILE_NAME"), row);
                }
            }
        }
        return rows;
    }

    public static int count(String tenant) throws SQLException
    {
        try (Connection conn = connect();
                PreparedStatement stat = conn.prepareStatement("SELECT COUNT(*) FROM INTERFACE_FILE_LOG WHERE TENANT_ID = ?"))
        {
            stat.setString(1, tenant);
            try (ResultSet rs = stat.executeQuery())
            {
                // COUNT(*) yields exactly one row, so the result of next is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** A tenant of its own for each test, so that rows and folders do not meet. */
    public static String newTenant()
    {
        // System.nanoTime gives a fresh suffix per call, keeping each test's rows and folders
        // apart when tests share the database.
        return "T" + System.nanoTime();
    }
}
