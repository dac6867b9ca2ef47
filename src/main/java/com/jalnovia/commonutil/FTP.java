package com.jalnovia.commonutil;

import java.util.List;

/**
 * A logged-in session on a file server (FTP or SFTP).
 */
public interface FTP
{
    /** @return true when connected and logged in */
    boolean isConnect();

    /** @return the working directory */
    String pwd();

    /** @return false when the directory is missing */
    boolean changeWorkingDirectory(String path);

    /** Creates the directory when it is not there. */
    boolean createDirectory(String name);

    /**
     * @param dir
     *            a directory, "" for the working one
     * @return the names of the plain files in dir whose whole name matches regex
     */
    List<String> listFiles(String dir, String regex);

    /** @return the full paths of the plain files anywhere under dir whose name matches regex */
    List<String> listFilesTraverse(String dir, String regex);

    /** @return true when remote was saved as localDir/localName */
    boolean downloadFile(String remote, String localDir, String localName);

    /** Renames a file on the server; to may be absolute or relative. */
    boolean moveFile(String from, String to);

    void disconnect();
}
