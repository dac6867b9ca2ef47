/*
 * Wraps one JSch session and its single SFTP channel behind the FTP interface. The constructor
 * connects both with 30-second timeouts; on failure it logs, closes what was opened and leaves the
 * object unconnected. Callers should check isConnect before other calls, since those use the
 * channel directly. Except for disconnect, each operation catches SftpException, logs it and
 * reports failure as false, null or an empty list rather than throwing.
 */
package com.jalnovia.commonutil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * An SFTP session (JSch), connected and logged in by the constructor.
 */
public class SFTPUtil implements FTP
{
    private static Logger logger = Logger.getLogger(SFTPUtil.class);

    private Session session;

    private ChannelSftp channel;

    public SFTPUtil(String server, int port, String user, String password)
    {
        try
        {
            session = new JSch().getSession(user, server, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            // JSch timeouts are in milliseconds, so 30000 allows 30 seconds for the handshake and
            // login.
            session.connect(30000);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(30000);
        }
        catch (JSchException e)
        {
            logger.error("Failed to connect to SFTP server " + server + ":" + port + " as " + user + ": " + e.getMessage());
            // The null checks in disconnect let it close a session that connected before the
            // channel failed.
            disconnect();
        }
    }

    @Override
    public boolean isConnect()
    {
        // A failed constructor can leave channel null, which this check turns into false.
        return channel != null && channel.isConnected();
    }

    @Override
    public String pwd()
    {
        try
        {
            return channel.pwd();
        }
        catch (SftpException e)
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
            channel.cd(path);
            return true;
        }
        catch (SftpException e)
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
            // A successful stat means the path exists, reported as false; any exception from stat
            // is taken as absence and leads to mkdir.
            channel.stat(name);
            return false;
        }
        catch (SftpException notThere)
        {
            try
            {
                channel.mkdir(name);
                return true;
            }
            catch (SftpException e)
            {
                logger.error("Failed to create directory " + name + ": " + e.getMessage());
                return false;
            }
        }
    }

    @Override
    public List<String> listFiles(String dir, String regex)
    {
        List<String> names = new ArrayList<String>();
        for (LsEntry entry : list(dir))
        {
            // matches needs the whole name to fit regex, e.g. "a.*\.csv" takes "a1.csv" but not
            // "xa1.csv"; entries that are not regular files are left out.
            if (entry.getAttrs().isReg() && entry.getFilename().matches(regex))
            {
                names.add(entry.getFilename());
            }
        }
        return names;
    }

    @Override
    public List<String> listFilesTraverse(String dir, String regex)
    {
        List<String> paths = new ArrayList<String>();
        for (LsEntry entry : list(dir))
        {
            String name = entry.getFilename();
            // ls lists . and .. as directories, so skipping them keeps the recursion from
            // revisiting the same or parent directory without end.
            if (entry.getAttrs().isDir() && !".".equals(name) && !"..".equals(name))
            {
                paths.addAll(listFilesTraverse(dir + "/" + name, regex));
            }
            else if (entry.getAttrs().isReg() && name.matches(regex))
            {
                // Paths join dir, a slash and the name, e.g. dir "in" with file a.gz in
                // subdirectory sub gives "in/sub/a.gz".
                paths.add(dir + "/" + name);
            }
        }
        return paths;
    }

    private List<LsEntry> list(String dir)
    {
        List<LsEntry> entries = new ArrayList<LsEntry>();
        try
        {
            // An empty dir means the working directory and is passed to ls as "."; a listing error
            // yields an empty list, so callers see the same result as for an empty directory.
            Vector<?> listing = channel.ls(dir.isEmpty() ? "." : dir);
            for (Object entry : listing)
            {
                entries.add((LsEntry) entry);
            }
        }
        catch (SftpException e)
        {
            logger.error("Failed to list " + dir + ": " + e.getMessage());
        }
        return entries;
    }

    @Override
    public boolean downloadFile(String remote, String localDir, String localName)
    {
        File local = new File(localDir, localName);
        try
        {
            channel.get(remote, local.getPath());
            return true;
        }
        catch (SftpException e)
        {
            logger.error("Failed to download " + remote + ": " + e.getMessage());
            // Removes any partial copy left by an interrupted transfer, so it is not mistaken for
            // a finished download.
            local.delete();
            return false;
        }
    }

    @Override
    public boolean moveFile(String from, String to)
    {
        try
        {
            channel.rename(from, to);
            return true;
        }
        catch (SftpException e)
        {
            logger.error("Failed to move " + from + " to " + to + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public void disconnect()
    {
        if (channel != null)
        {
            channel.disconnect();
        }
        if (session != null)
        {
            session.disconnect();
        }
    }
}
