/*
 * Wraps one commons-net FTPClient behind the session interface: the constructor sets UTF-8 control
 * encoding and a 30-second connect timeout, connects, logs in, then switches to passive mode and
 * binary transfers, and sets loggedIn only when every step succeeds. A failure at any step is
 * logged and leaves the object unusable, so callers check isConnect first. The other methods turn
 * IOException and refused replies into false, null or an empty list, logging the reply text; both
 * listing methods go through the private list helper and filter by a whole-name regex.
 */
package com.jalnovia.commonutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * An FTP session (Apache commons-net), connected and logged in by the constructor.
 */
public class FTPUtil implements FTP
{
    private static Logger logger = Logger.getLogger(FTPUtil.class);

    private FTPClient client = new FTPClient();

    /**
     * Stays false after a refused connection, a failed login or an IOException; isConnect also
     * requires the socket to still be open.
     */
    private boolean loggedIn = false;

    public FTPUtil(String server, int port, String user, String password)
    {
        try
        {
            client.setControlEncoding("UTF-8");
            client.setConnectTimeout(30000);
            client.connect(server, port);
            // The socket can connect while the server's greeting is a refusal, so the reply code
            // is checked before the login is tried.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
            {
                logger.error("FTP server " + server + ":" + port + " refused the connection: " + client.getReplyString());
                client.disconnect();
                return;
            }
            if (!client.login(user, password))
            {
                logger.error("Failed to log into FTP server " + server + ":" + port + " as " + user + ": " + client.getReplyString());
                client.disconnect();
                return;
            }
            // Passive mode and binary type are set only after a successful login; binary type
            // keeps the bytes of gz and zip files unchanged in transfer.
            client.enterLocalPassiveMode();
            client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            loggedIn = true;
        }
        catch (IOException e)
        {
            logger.error("Failed to connect to FTP server " + server + ":" + port + ": " + e.getMessage());
        }
    }

    @Override
    public boolean isConnect()
    {
        return loggedIn && client.isConnected();
    }

    @Override
    public String pwd()
    {
        try
        {
            return client.printWorkingDirectory();
        }
        catch (IOException e)
        {
            logger.error("Failed to get the working directory: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean changeWorkingDirectory(String path)
    {
        try
        {
            return client.changeWorkingDirectory(path);
        }
        catch (IOException e)
        {
            logger.error("Failed to change to " + path + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean createDirectory(String name)
    {
        try
        {
            // the server refuses a directory that is already there
            return client.makeDirectory(name);
        }
        catch (IOException e)
        {
            logger.error("Failed to create directory " + name + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public List<String> listFiles(String dir, String regex)
    {
        List<String> names = new ArrayList<String>();
        for (FTPFile file : list(dir))
        {
            // matches needs the whole name to fit, so regex "ABC.*" accepts ABC_1.CHK while regex
            // "ABC" alone does not.
            if (file.isFile() && file.getName().matches(regex))
            {
                names.add(file.getName());
            }
        }
        return names;
    }

    @Override
    public List<String> listFilesTraverse(String dir, String regex)
    {
        List<String> paths = new ArrayList<String>();
        for (FTPFile file : list(dir))
        {
            String name = file.getName();
            // The . and .. entries are skipped because recursing into them would loop; paths are
            // built as dir + "/" + name, so dir "/DEMO" yields entries like /DEMO/in/x.txt.
            if (file.isDirectory() && !".".equals(name) && !"..".equals(name))
            {
                paths.addAll(listFilesTraverse(dir + "/" + name, regex));
            }
            else if (file.isFile() && name.matches(regex))
            {
                paths.add(dir + "/" + name);
            }
        }
        return paths;
    }

    private FTPFile[] list(String dir)
    {
        try
        {
            // An empty dir lists the working directory; an I/O failure gives an empty array, so
            // callers see no files rather than an error.
            return dir.isEmpty() ? client.listFiles() : client.listFiles(dir);
        }
        catch (IOException e)
        {
            logger.error("Failed to list " + dir + ": " + e.getMessage());
            return new FTPFile[0];
        }
    }

    @Override
    public boolean downloadFile(String remote, String localDir, String localName)
    {
        File local = new File(localDir, localName);
        boolean done = false;
        try (OutputStream out = new FileOutputStream(local))
        {
            done = client.retrieveFile(remote, out);
        }
        catch (IOException e)
        {
            logger.error("Failed to download " + remote + ": " + e.getMessage());
        }
        // Whether retrieveFile returned false or an IOException was thrown, the partly written
        // local file is deleted so no truncated copy stays in localDir.
        if (!done)
        {
            logger.error("Download of " + remote + " failed: " + client.getReplyString());
            local.delete();
        }
        return done;
    }

    @Override
    public boolean moveFile(String from, String to)
    {
        try
        {
            // rename reports a refusal as false rather than by exception, so the reply string is
            // logged for that case below.
            if (client.rename(from, to))
            {
                return true;
            }
            logger.error("Failed to move " + from + " to " + to + ": " + client.getReplyString());
        }
        catch (IOException e)
        {
            logger.error("Failed to move " + from + " to " + to + ": " + e.getMessage());
        }
        return false;
    }

    @Override
    public void disconnect()
    {
        try
        {
            // logout is tried first, and the finally disconnects the socket even when logout
            // throws; that exception is then logged as a warning.
            if (client.isConnected())
            {
                try
                {
                    client.logout();
                }
                finally
                {
                    client.disconnect();
                }
            }
        }
        catch (IOException e)
        {
            logger.warn("Failed to disconnect: " + e.getMessage());
        }
    }
}
