/*
 * Helpers for a file-transfer job: a time-window check on time strings, deriving a data-file
 * prefix from a check-file name, listing check files and dated files on FTP, listing local check
 * and data files, counting lines, and moving, appending or deleting files on either local disk or
 * HDFS. HDFS access goes through a static FileSystem and Configuration built lazily by getFs, with
 * an optional Kerberos login. The HDFS branches of appendContent and deleteFile use the fs field
 * directly, so getFs must already have run, for example through moveFile with isUseHDFS true.
 * getFtpChkFileList also creates backup and duplicate directories on the FTP server and leaves its
 * working directory changed.
 */
package com.jalnovia.util;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.FTP;
import com.jalnovia.commonutil.Property;
import com.jalnovia.validatefile.DataFileFilter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * The class contains some common util methods.
 * 
 */
public class Util
{
    private static Logger logger = Logger.getLogger(Util.class);

    /**
     * Suffix that marks a check file.
     */
    private static final String CHK = UtilData.FILE_TYPE.CHK_TYPE;

    private static final String BAK = UtilData.FILE_PATH_PARAM.BAK;

    private static final String BAK2 = UtilData.FILE_PATH_PARAM.BAK2;

    private static final String DUP = UtilData.FILE_PATH_PARAM.DUP;

    private static final String DUP2 = UtilData.FILE_PATH_PARAM.DUP2;

    /**
     * Set once by getFs and reused afterwards; conf is also used as the copy configuration in
     * IOUtils.copyBytes.
     */
    private static FileSystem fs = null;

    private static Configuration conf = null;

    /**
     * To determine whether endTime pass the line compared to the startTime
     * & the deadLine.
     * 
     * @param startTime
     * @param endTime
     * @param deadline
     * @return boolean
     */
    public static boolean isTimeToOut(String startTime, String endTime, String deadline)
    {
        boolean returnFlag = true;
        // Plain string comparison, so the times must be in one fixed-width format to order
        // correctly. Case A: end after start and deadline in (start, end], e.g. start 08:00,
        // deadline 10:00, end 10:30 gives true.
        if (startTime.compareTo(endTime) < 0 && startTime.compareTo(deadline) < 0 && deadline.compareTo(endTime) <= 0)
        {
            logger.info("A:startTime:" + startTime + " endTime:" + endTime + " deadline:" + deadline);
            returnFlag = true;
        }
        else if (startTime.compareTo(endTime) > 0 && deadline.compareTo(endTime) <= 0)
        {
            logger.info("B:startTime:" + startTime + " endTime:" + endTime + " deadline:" + deadline);
            returnFlag = true;
        }
        else if (startTime.compareTo(endTime) > 0 && deadline.compareTo(endTime) >= 0 && startTime.compareTo(deadline) < 0)
        {
            logger.info("C:startTime:" + startTime + " endTime:" + endTime + " deadline:" + deadline);
            returnFlag = true;
        }
        else
        {
            logger.info("D:startTime:" + startTime + " endTime:" + endTime + " deadline:" + deadline);
            returnFlag = false;
        }

        if (returnFlag)
        {
            logger.info(deadline + " timeout to quit.");
        }
        else
        {
            logger.info("Continue to process.");
        }
        return returnFlag;
    }

    /**
     * the function aims to get data file name pattern according to the file name
     * of the specified validation file.
     * 
     * @param chkFileName
     * @return
     */
    public static String getDataFilePattern(String chkFileName)
    {
        // Keeps the first three underscore-separated segments: INTERFACE_CODE_ABC_20160213_001.CHK
        // gives INTERFACE_CODE_ABC_, and a name with fewer than three segments gives "".
        String[] prefix = chkFileName.split("_");
        if (prefix.length < 3)
        {
            return "";
        }
        String pattern = prefix[0] + "_" + prefix[1] + "_" + prefix[2] + "_";
        return pattern;
    }

    /**
     * List .CHK files from FTP.
     * 
     * @param ftpSubSysDir
     *            the directory for synchronization data's subsystem in FTP.
     * @param ftpDateDir
     *            the directory in FTP for synchronization data at certain
     *            paticular date.
     * @param busiDate
     *            specified date
     * @param downloadList
     *            download files list
     * @param dFlag
     *            download type, true for download by specified file prefix name
     *            contained downloadList, false for other files except for files
     *            contained in downloadList
     * @param downloadFromBak
     *            the parameter let you know where to change to directory(bak or
     *            local), it is false when you pick up files from local
     *            directory.
     * @return List<String> eg. INTERFACE_CODE_ABC_20160213_001.CHK
     */
    public static List<String> getFtpChkFileList(FTP ftp, String ftpSubSysDir, String ftpDateDir, String subSys, String busiDate, String[] downloadList,
            boolean dFlag, boolean downloadFromBak)
    {
        List<String> chkNameList = new ArrayList<String>();
        // Paths are relative to the current FTP working directory; ftpSubSysDir and ftpDateDir are
        // used only in log messages.
        boolean flag = ftp.changeWorkingDirectory(subSys);
        if (!flag)
        {
            logger.error("Failed to change to " + ftpSubSysDir);
            return chkNameList;
        }

        // The date directory is created before entering it, so a missing one is made instead of
        // failing.
        ftp.createDirectory(busiDate);
        flag = ftp.changeWorkingDirectory(busiDate);
        if (!flag)
        {
            logger.error("Failed to change to " + ftpDateDir);
            return chkNameList;
        }

        // From backup, the BAK2 and DUP2 directories are created and listing happens inside BAK;
        // otherwise BAK and DUP are created in the date directory and listing happens one level
        // up.
        if (downloadFromBak)
        {
            ftp.createDirectory(BAK2);
            ftp.createDirectory(DUP2);
            flag = ftp.changeWorkingDirectory(BAK);
            if (!flag)
            {
                logger.error("Failed to change to " + ftp.pwd() + UtilData.FILE_SEPARATOT.LINUX_SEPARATOR + BAK);
                return chkNameList;
            }
        }
        else
        {
            ftp.createDirectory(BAK);
            ftp.createDirectory(DUP);
            flag = ftp.changeWorkingDirectory("..");
            if (!flag)
            {
                logger.error("Failed to change directory " + ftpSubSysDir);
                return chkNameList;
            }
        }

        // A month-only date gets 00 appended, e.g. 201602 becomes 20160200, to match names
        // carrying that form.
        if (busiDate.matches(UtilData.PARAM_PATTERN.YYYYMM))
        {
            busiDate += "00";
        }

        logger.debug("List CHK files of _" + busiDate + "_ from " + ftpSubSysDir);
        if (downloadList == null || downloadList.length == 0)
        {
            // Lists in the current directory names holding _date_ and ending in the CHK suffix,
            // whose first character is escaped in the regex.
            chkNameList = ftp.listFiles("", ".*_" + busiDate + "_.*\\" + CHK);
        }
        else
        {
            if (dFlag)
            {
                // Include mode: lists once per prefix and concatenates the results.
                for (String prefix : downloadList)
                {
                    chkNameList.addAll(ftp.listFiles("", prefix + "_" + busiDate + "_.*\\" + CHK));
                }
            }
            else
            {
                // Exclude mode: lists every check file for the date and then drops those starting
                // with any of the given prefixes.
                chkNameList = ftp.listFiles("", ".*_" + busiDate + "_.*\\" + CHK);
                List<String> tmpList = new ArrayList<String>();
                for (String fileName : chkNameList)
                {
                    for (String prefix : downloadList)
                    {
                        if (fileName.startsWith(prefix))
                        {
                            tmpList.add(fileName);
                        }
                    }
                }
                chkNameList.removeAll(tmpList);
            }
        }
        return chkNameList;
    }

    public static List<String> listAllFilesTraverse(FTP ftp, String ftpSubSysDir, String busiDate)
    {
        List<String> listNameList = new ArrayList<String>();

        // Requires a non-digit right after the date, so _20160213.txt matches but _201602131.txt
        // does not.
        String regexSuffix = "[^\\d].*";

        logger.debug("List All files of _" + busiDate + " from " + ftpSubSysDir);
        listNameList = ftp.listFilesTraverse(ftpSubSysDir, ".*_" + busiDate + regexSuffix);
        logger.debug("Found " + listNameList.size() + " files of _" + busiDate + " format.");

        // An eight-character date is also searched as yyyy-MM-dd and dd.MM.yyyy; removeAll before
        // addAll keeps a name found by two searches from appearing twice.
        if (busiDate.length() == 8)// if determined date is YYYYMMDD, covert to
                                   // YYYY-MM-DD and dd.MM.YYYY
        {
            String busiDateF1 = CommonDate.transDateFormat(busiDate, "yyyyMMdd", "yyyy-MM-dd");
            logger.debug("List All files of _" + busiDateF1 + " from " + ftpSubSysDir);
            List<String> list1 = ftp.listFilesTraverse(ftpSubSysDir, ".*_" + busiDateF1 + regexSuffix);
            logger.debug("Found " + list1.size() + " files of _" + busiDateF1 + " format.");
            listNameList.removeAll(list1);
            listNameList.addAll(list1);

            String busiDateF2 = CommonDate.transDateFormat(busiDate, "yyyyMMdd", "dd.MM.yyyy");
            logger.debug("List All files of _" + busiDateF2 + " from " + ftpSubSysDir);
            List<String> list2 = ftp.listFilesTraverse(ftpSubSysDir, ".*_" + busiDateF2 + regexSuffix);
            logger.debug("Found " + list2.size() + " files of _" + busiDateF2 + " format.");
            listNameList.removeAll(list2);
            listNameList.addAll(list2);
        }

        return listNameList;
    }

    /**
     * list .CHK files under directory 'path'
     * 
     * @param path
     * @return
     */
    public static File[] getLocalChkFileList(String path)
    {
        File dir = new File(path);
        // 返回文件夹中的校验文件
        return dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                if (pathname.getName().endsWith(CHK))
                {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * get data file name list with 'dataFilePattern' format under directory
     * 'path'.
     * 
     * @param path
     * @param dataFilePattern
     * @return
     */
    public static File[] getDataFilelist(String path, String dataFilePattern)
    {
        File dir = new File(path);
        return dir.listFiles(new DataFileFilter(dataFilePattern));
    }

    /**
     * Move the file: 1. if exists a 'destinationPath'/fileName, then delete it.
     * 2. move the new file to 'destinationPath'
     * 
     * @param sourceFile
     * @param destinationPath
     */
    public static void moveFile(File sourceFile, String destinationPath)
    {
        // An existing target is deleted first, because File.renameTo may fail when the destination
        // exists.
        File file = new File(destinationPath + UtilData.FILE_SEPARATOT.SEPARATOR + sourceFile.getName());
        if (file.exists())
        { // if file.exists, first delete it.
            file.delete();
        }
        boolean flag = sourceFile.renameTo(new File(destinationPath + UtilData.FILE_SEPARATOT.SEPARATOR + sourceFile.getName()));
        // A failed rename is only logged; the source file stays where it was.
        if (!flag)
        { // if move failed, log it.
            logger.error("Move file " + sourceFile.getName() + " to " + destinationPath + " failed.");
        }
    }

    /**
     * Move the file:
     * 1. if isUseHDFS is true, copy the local file into the hdfs directory
     * and delete the local file
     * 2. if isUseHDFS is false, move files from local to local directory
     * 
     * @param sourceFile
     * @param destinationPath
     * @param isUseHDFS
     * @throws IOException
     */
    public static void moveFile(File sourceFile, String destinationPath, boolean isUseHDFS) throws IOException
    {
        if (isUseHDFS)
        {
            // The HDFS copy overwrites an existing target and creates missing parent directories;
            // copyBytes with true closes both streams.
            try (FileInputStream inputStream = new FileInputStream(sourceFile))
            {
                Path path = new Path(destinationPath + UtilData.FILE_SEPARATOT.SEPARATOR + sourceFile.getName());
                if (!getFs().exists(path.getParent()))
                {
                    getFs().mkdirs(path.getParent());
                }
                FSDataOutputStream outputStream = getFs().create(path, true);
                IOUtils.copyBytes(inputStream, outputStream, conf, true);
            }
            // The local file is deleted only after the copy; an IOException from the copy
            // propagates first and leaves it in place.
            if (sourceFile.exists())
            {
                sourceFile.delete();
            }
        }
        else
        {
            Util.moveFile(sourceFile, destinationPath);
        }
    }

    public static FileSystem getFs() throws IOException
    {
        if (fs == null)
        {
            // Hadoop client settings come from config/core-site.xml and config/hdfs-site.xml on
            // the classpath.
            conf = new Configuration();
            // load the hadoop client configuration from the classpath
            conf.addResource("config/core-site.xml");
            conf.addResource("config/hdfs-site.xml");
            // USE_KERBEROS equal to Y in any case enables a keytab login, with krb5 configuration
            // and keytab resolved from the classpath config directory.
            boolean isUseKrb = "Y".equalsIgnoreCase(Property.getValue("USE_KERBEROS").trim());
            if (isUseKrb)
            {
                try
                {
                    String krb5Conf = Util.class.getClassLoader().getResource("config/" + Property.getValue("KRB5_CONF")).getPath();
                    String keyTab = Util.class.getClassLoader().getResource("config/" + Property.getValue("KERBEROS_KEYTAB")).getPath();
                    String principal = Property.getValue("KERPEROS_PRINCIPAL");

                    logger.info("krb5 file:" + krb5Conf + "\tkeytab file:" + keyTab + "\tprincipal:" + principal);
                    // The krb5 system property and UGI configuration are set before
                    // loginUserFromKeytab.
                    System.setProperty("java.security.krb5.conf", krb5Conf);
                    conf.set("keytab.file", keyTab);
                    conf.set("kerberos.principal", principal);
                    UserGroupInformation.setConfiguration(conf);
                    UserGroupInformation.loginUserFromKeytab(principal, keyTab);
                }
                catch (IOException e)
                {
                    logger.error("Kerberos login failed: " + e.getMessage());
                    throw e;
                }
            }
            try
            {
                fs = FileSystem.get(conf);
            }
            catch (IOException e)
            {
                logger.error("Failed to get the file system: " + e.getMessage());
                throw e;
            }
        }
        return fs;
    }

    /**
     * get records count of the specified file by reading InputStream.
     * 
     * @param file 特定文件名
     * @return 记录数
     */
    public static int getNum(File file) throws Exception
    {
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        int count;
        try
        {
            byte[] c = new byte[1024];
            count = 0;
            int readChars = 0;
            boolean empty = true;
            // Counts newline bytes in 1024-byte chunks: "a\nb\n" gives 2, "a\nb" gives 1.
            while ((readChars = is.read(c)) != -1)
            {
                empty = false;
                for (int i = 0; i < readChars; ++i)
                {
                    if (c[i] == '\n')
                    {
                        ++count;
                    }
                }
            }
            // A non-empty file without any newline counts as one record; an empty file gives 0.
            count = (count == 0 && !empty) ? 1 : count;
        }
        finally
        {
            is.close();
        }
        return count;
    }

    public static void appendContent(String content, File badFile)
    {
        // Opens in append mode and writes UTF-8, creating the file if absent; an IOException is
        // logged, not thrown.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(badFile, true), "utf-8")))
        {
            bw.write(content);
        }
        catch (IOException e)
        {
            logger.error("Failed to append information to badFile!");
            logger.error(e.getMessage());
            logger.error(e, e);
        }
    }

    public static void appendContent(String content, String badFile, boolean isUseHDFS) throws IOException
    {
        if (isUseHDFS)
        {
            Path path = new Path(badFile);
            FSDataOutputStream outputStream;
            // Creates the HDFS file when absent and appends otherwise; copyBytes with true closes
            // the output stream.
            if (!fs.exists(path))
            {
                outputStream = fs.create(path, true);
            }
            else
            {
                outputStream = fs.append(path);
            }
            InputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
            IOUtils.copyBytes(inputStream, outputStream, conf, true);
        }
        else
        {
            appendContent(content, new File(badFile));
        }
    }

    public static void deleteFile(String filename, boolean isUseHDFS) throws IOException
    {
        if (isUseHDFS)
        {
            // The false flag makes the HDFS delete non-recursive; the local delete ignores its
            // result.
            fs.delete(new Path(filename), false);
        }
        else
        {
            File f = new File(filename);
            f.delete();
        }
    }
}
