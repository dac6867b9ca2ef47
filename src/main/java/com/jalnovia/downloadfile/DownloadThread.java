/*
 * Processes one CHK file from the remote server inside a pool thread started by DownloadMain,
 * recording progress in the INTERFACE_FILE_LOG table through DBUtil. The worker opens its own FTP
 * or SFTP connection and downloads the CHK file under a temporary name in the staging directory.
 * It then reads one data-file name per non-blank line and downloads each matching .DAT.gz file.
 * Handled files are moved on the server to a bak directory, and files already marked done in the
 * table are moved to a dup directory under a timestamped name. At the end the worker renames the
 * temporary CHK file, writes its status, line count and error code, and counts down the shared
 * latch.
 */
package com.jalnovia.downloadfile;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.EncryptUtil;
import com.jalnovia.commonutil.FTP;
import com.jalnovia.commonutil.FTPUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.SFTPUtil;
import com.jalnovia.commonutil.TraceLogUtil;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.util.DBUtil;
import com.jalnovia.util.UtilData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class DownloadThread implements Runnable {
    private String ftpDir;
    private String stageDir;
    private String busiDate;
    private String subSys;
    private ConnectionPool connectionPool;
    private String chkFileName;
    private CountDownLatch jobLatch;
    private static Logger logger = Logger.getLogger(DownloadThread.class);

    /**
     * Static values are read from the config when the class is first used, so Property.init must
     * already have run.
     */
    private final static int SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
    private final static String TENANT = Property.getValue("TENANT");
    private final static String SEP = UtilData.FILE_SEPARATOT.SEPARATOR;
    private final static String LINUX_SEP = "/";
    private final static String BAK = "bak";
    private final static String DUP = "dup";
    private final static String BAK2 = "bak2";
    private final static String DUP2 = "dup2";
    private final static String DAT_gz = ".DAT.gz";
    private final static String FTP_TYPE = Property.getValue("FTP_TYPE");
    /**
     * Chooses between two remote layouts in the constructor: reading from the subsystem directory,
     * or re-reading from busiDate/bak.
     */
    private static boolean downLoadFromBakDir = "Y".equalsIgnoreCase(Property.getValue("DownloadFromBakDir"));// Y:DownloadFromBakDir from bak directory

    /**
     * Remote directory files are read from; run makes it the working directory, so later
     * downloads, listings and moves use bare file names.
     */
    private String ftpFilesDir;
    /**
     * Remote target for files that were handled this run.
     */
    private String ftpFilesBakDir;
    /**
     * Remote target for files the log table already shows as handled.
     */
    private String ftpFilesDupDir;

    public DownloadThread(String ftpSubSysDir, String stageDir, String busiDate, String subSys, String chkFileName, ConnectionPool connectionPool, CountDownLatch jobLatch) {
        this.setFtpDir(ftpSubSysDir);
        this.setStageDir(stageDir);
        this.setChkFileName(chkFileName);
        this.setBusiDate(busiDate);
        this.setSubSys(subSys);
        this.setConnectionPool(connectionPool);
        this.setJobLatch(jobLatch);

        // When reading from bak, handled files go to bak2 and dup2 instead, so nothing is moved
        // back into the directory being read.
        if (downLoadFromBakDir) {
            ftpFilesDir = getFtpDir() + LINUX_SEP + getBusiDate() + LINUX_SEP + BAK;
            ftpFilesBakDir = getFtpDir() + LINUX_SEP + getBusiDate() + LINUX_SEP + BAK2;
            ftpFilesDupDir = getFtpDir() + LINUX_SEP + getBusiDate() + LINUX_SEP + DUP2;
        } else {
            ftpFilesDir = getFtpDir();
            ftpFilesBakDir = getFtpDir() + LINUX_SEP + getBusiDate() + LINUX_SEP + BAK;
            ftpFilesDupDir = getFtpDir() + LINUX_SEP + getBusiDate() + LINUX_SEP + DUP;
        }
    }

    @Override
    public void run() {
        FTP ftp = null;
        try {
            // ftp variable to read the ftp information from config file.
            String ftpServer = Property.getValue("ftpServer");
            int ftpPort = Integer.valueOf(Property.getValue("ftpPort"));
            String ftpUser = EncryptUtil.decode(Property.getValue("ftpUser"));
            String ftpPassword = EncryptUtil.decode(Property.getValue("ftpPassword"));
            if ("SFTP".equalsIgnoreCase(FTP_TYPE)) {
                ftp = new SFTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
            } else {
                ftp = new FTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
            }
            // Without a connection the worker ends without touching the database, so the CHK file
            // is offered again in the next round.
            if (!ftp.isConnect()) {
                return;
            }
            ftp.changeWorkingDirectory(ftpFilesDir);
            String tmpChkFileName = chkFileName + ".tmp";// temporary chk file name
            // Splitting on "_" takes parts 1 to 3 as interface code, data date and serial number;
            // for "p_i_d_s.CHK" the serial is "s.CHK", including everything after the last
            // underscore.
            String[] tempString = chkFileName.split("_");
            if (tempString.length < 4) {
                logger.warn("The check file name " + chkFileName + " is error");
                return;
            }
            // Both the real and the temporary name must resolve to a file strictly inside stageDir
            // before anything is written there.
            if (!isInsideDir(stageDir, chkFileName) || !isInsideDir(stageDir, tmpChkFileName)) {
                logger.warn("The check file name " + chkFileName + " is error");
                return;
            }
            String interCode = tempString[1];
            String dataDate = tempString[2];
            String serialNumber = tempString[3];
            // A blank status means no row exists yet; 99 or 0 (see below) means retry, and any
            // other value means the file was already handled.
            String cfileStatus = DBUtil.getFileStatus(connectionPool, chkFileName);
            //step 0: download chk file
            // FILE_STATUS other than 99, 0 or empty means the file has been downloaded.
            boolean cSuccFlag = false;
            String errCode = "";
            String errDesc = "";
            boolean chkTobeDownload = false;
            if (ValueCheck.isTrimNullEmpty(cfileStatus)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("FILE_NAME", chkFileName);
                paramMap.put("INTERFACE_CODE", interCode);
                paramMap.put("DATA_DATE", dataDate);
                paramMap.put("SERIAL_NUMBER", serialNumber);
                paramMap.put("FILE_TYPE", UtilData.FILE_TYPE.CHECK_FILE);
                paramMap.put("REMOTE_PATH", ftpDir);
                paramMap.put("LOCAL_PATH", stageDir);
                paramMap.put("FILE_STATUS", UtilData.FILE_STATUS.NOT_DOWNLOAD);
                paramMap.put("ERR_CODE", "");
                paramMap.put("EXCEPTION_INFO", "");
                DBUtil.insertFileLog(connectionPool, paramMap);
                chkTobeDownload = true;
            } else if (UtilData.FILE_STATUS.DOWNLOAD_FAILED.equals(cfileStatus) || UtilData.FILE_STATUS.NOT_DOWNLOAD.equals(cfileStatus)) {
                chkTobeDownload = true;
            } else {
                chkTobeDownload = false;
                logger.info("The file " + chkFileName + " has been downloaded before.");
                // The timestamp suffix to the second gives repeated copies of one name distinct
                // targets in the dup directory.
                ftp.moveFile(chkFileName, ftpFilesDupDir + "/" + chkFileName + "_" + CommonDate.getFormatDate("yyyyMMddHHmmss"));
            }

            //if has not been downloaded before then begin to download file. 
            String chkFileStatus = "";
            if (chkTobeDownload) {
                logger.debug("Start to download " + chkFileName);
                // Downloading under a ".tmp" name keeps the final CHK name absent locally until
                // all its data files have been processed.
                cSuccFlag = ftp.downloadFile(chkFileName, stageDir, tmpChkFileName);
                if (cSuccFlag) {
                    logger.info("Download file " + chkFileName + " to " + tmpChkFileName + " Successfully.");
                    chkFileStatus = UtilData.FILE_STATUS.DOWNLOAD_SUCCESS;
                    errCode = UtilData.ERR_CODE.ERR_0000;
                    errDesc = "Download successful.";
                } else {
                    logger.error("Download file " + chkFileName + " to " + tmpChkFileName + " failed.");
                    chkFileStatus = UtilData.FILE_STATUS.DOWNLOAD_FAILED;
                    errCode = UtilData.ERR_CODE.ERR_1006;
                    errDesc = "There were errors during downloading.";
                    // Only the CHK download failure is traced here; its row is updated after this
                    // block, with ACTUAL_LINE 0 and status DOWNLOAD_FAILED, so the next round
                    // retries it.
                    TraceLogUtil.trackLog("ERR_101", 13, "Download file " + chkFileName + " to " + tmpChkFileName + " failed.");
                }

                int chkLine = 0;// the lines of the chk file
                if (cSuccFlag) {

                    //move the success file to the bak directory
                    ftp.moveFile(chkFileName, ftpFilesBakDir + "/" + chkFileName);

                    File tmpChkFile = new File(stageDir + "/" + tmpChkFileName);

                    // The reader is opened outside the inner try, so a failure to open it goes to
                    // the outer catch and skips the final table update.
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tmpChkFile), "utf-8"));
                    String chkFileLineContent;
                    int dataDownloadSuccCount = 0;
                    try {
                        while ((chkFileLineContent = br.readLine()) != null) {
                            if (ValueCheck.isTrimNullEmpty(chkFileLineContent)) {
                                continue;
                            }
                            // chkLine counts every non-blank line, including ones skipped below
                            // for a bad name and ones already downloaded earlier.
                            chkLine++;
                            // Fields are split on the control character \005; the first field plus
                            // ".DAT.gz" gives the data file name.
                            String[] content = chkFileLineContent.split(String.valueOf('\005'));
                            String dataFileName = content[0] + DAT_gz;
                            if (!isInsideDir(stageDir, dataFileName)) {
                                logger.warn("The data file name is not correct");
                                continue;
                            }
                            tempString = dataFileName.split("_");
                            if (tempString.length < 4) {
                                logger.warn("The data file name is not correct");
                                continue;
                            }
                            interCode = tempString[1];
                            dataDate = tempString[2];
                            serialNumber = tempString[3];
                            // Same three-way status rule as the CHK file, applied to each data
                            // file on its own.
                            String dfileStatus = DBUtil.getFileStatus(connectionPool, dataFileName);
                            boolean dataTobeDownload = false;
                            if (ValueCheck.isTrimNullEmpty(dfileStatus)) {
                                Map<String, String> paramMap = new HashMap<String, String>();
                                paramMap.put("FILE_NAME", dataFileName);
                                paramMap.put("INTERFACE_CODE", interCode);
                                paramMap.put("DATA_DATE", dataDate);
                                paramMap.put("SERIAL_NUMBER", serialNumber);
                                paramMap.put("FILE_TYPE", UtilData.FILE_TYPE.DAT_FILE);
                                paramMap.put("REMOTE_PATH", ftpDir);
                                paramMap.put("LOCAL_PATH", stageDir);
                                paramMap.put("FILE_STATUS", UtilData.FILE_STATUS.NOT_DOWNLOAD);
                                paramMap.put("ERR_CODE", "");
                                paramMap.put("EXCEPTION_INFO", "");
                                DBUtil.insertFileLog(connectionPool, paramMap);
                                dataTobeDownload = true;
                            } else if (UtilData.FILE_STATUS.DOWNLOAD_FAILED.equals(dfileStatus) || UtilData.FILE_STATUS.NOT_DOWNLOAD.equals(dfileStatus)) {
                                dataTobeDownload = true;
                            } else {
                                dataTobeDownload = false;
                                logger.info("File " + dataFileName + " has been downloaded before.");
                                ftp.moveFile(dataFileName, ftpFilesDupDir + "/" + dataFileName + "_" + CommonDate.getFormatDate("yyyyMMddHHmmss"));
                            }
                            // step 1: download data files
                            if (dataTobeDownload) {
                                logger.debug("Start to download " + dataFileName);

                                // step 2: judge data files exist or not.
                                List<String> ofile = ftp.listFiles("", dataFileName);
                                if (ofile.size() > 0) {
                                    // step 3: download dat.gz files
                                    boolean dsuccFlag = ftp.downloadFile(dataFileName, stageDir, dataFileName);
                                    // if download successfully
                                    if (dsuccFlag) {
                                        // Counts only downloads made in this run, so a line
                                        // skipped for a bad name or one already downloaded earlier
                                        // also leaves it below chkLine.
                                        dataDownloadSuccCount++;
                                        logger.info("Download file " + dataFileName + " Successfully.");
                                        // update the file status, then move the file to the bak directory

                                        DBUtil.updateFileStatus(connectionPool, dataFileName, UtilData.FILE_STATUS.DOWNLOAD_SUCCESS, UtilData.ERR_CODE.ERR_0000, "Download successful.");
                                        ftp.moveFile(dataFileName, ftpFilesBakDir + "/" + dataFileName);
                                    } else {
                                        // download failed  
                                        logger.error("1006: Download file " + dataFileName + " failed.");
                                        DBUtil.updateFileStatus(connectionPool, dataFileName, UtilData.FILE_STATUS.DOWNLOAD_FAILED, UtilData.ERR_CODE.ERR_1006, "There were errors during downloading.");
                                        TraceLogUtil.trackLog("ERR_101", 13, "Download file " + dataFileName + " failed.");
                                    }
                                } else {
                                    logger.error("1000: Data file " + dataFileName + " not exist.");
                                    TraceLogUtil.trackLog("ERR_107", 13, "Data file " + dataFileName + " not exist.");
                                    DBUtil.updateFileStatus(connectionPool, dataFileName, UtilData.FILE_STATUS.DOWNLOAD_FAILED, UtilData.ERR_CODE.ERR_1000, "Compressed data file not exist.");
                                }
                            }
                        }
                        // With no records the code is ERR_2000; when fewer files were downloaded
                        // than counted lines, it is ERR_2001, e.g. 5 lines with 4 downloads.
                        if (chkLine == 0) {
                            errCode = UtilData.ERR_CODE.ERR_2000;
                            errDesc = "No record in the validation file.";
                            logger.error(errCode + ": " + chkFileName + ": " + errDesc);
                            TraceLogUtil.trackLog("ERR_102", 13, chkFileName + ": " + errDesc);
                        } else if (dataDownloadSuccCount != chkLine) {
                            errCode = UtilData.ERR_CODE.ERR_2001;
                            errDesc = "Some data files in the validation file download failed.";
                            logger.error(errCode + ": " + chkFileName + ": " + errDesc);
                        }
                    } catch (IOException e) {
                        errCode = UtilData.ERR_CODE.ERR_2005;
                        errDesc = "Failed to read the content of the CHK file.";
                        logger.error(errCode + ": " + chkFileName + ": " + errDesc);
                        TraceLogUtil.trackLog("ERR_103", 13, chkFileName + ": " + errDesc);
                    } finally {
                        if (br != null) {
                            br.close();
                            br = null;
                        }
                    }

                    File chkFile = new File(stageDir + "/" + chkFileName);
                    // An existing local CHK file from an earlier run is removed first, since
                    // File.renameTo can fail when the target exists on some platforms.
                    if (chkFile.exists()) {
                        chkFile.delete();
                    }

                    // A rename failure overwrites any earlier code, such as ERR_2001, with
                    // ERR_2004.
                    if (tmpChkFile.renameTo(chkFile)) {
                        logger.info("Rename " + tmpChkFileName + " to normal Successfully.");
                    } else {
                        errCode = UtilData.ERR_CODE.ERR_2004;
                        errDesc = "Rename the tmp file to normal failed.";
                        logger.error(errCode + ": Rename " + tmpChkFileName + " to normal failed.");
                        TraceLogUtil.trackLog("ERR_104", 13, chkFileName + ": " + errDesc);
                    }
                }
                // update INTERFACE_FILE_LOG
                StringBuffer sql = new StringBuffer();
                sql.append(" UPDATE INTERFACE_FILE_LOG ");
                sql.append(" SET FILE_STATUS='" + chkFileStatus + "'");
                sql.append(" ,ACTUAL_LINE=" + chkLine);
                sql.append(" ,EXCEPTION_INFO='" + errDesc + "'");
                sql.append(" ,ERR_CODE='" + errCode + "'");
                // escape quotes in the remote file name
                sql.append(" WHERE FILE_NAME = '" + chkFileName.replace("'", "''") + "'");
                sql.append(" AND TENANT_ID = '" + TENANT + "'");
                DBUtil.executeUpdate(connectionPool, sql.toString());
            }
            ftp.disconnect();
            // The pause happens before the latch is released in finally, so DownloadMain's await
            // also waits out this SLEEP_TIME.
            Thread.sleep(SLEEP_TIME * 1000);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            logger.error(ex, ex);
        } finally {
            if (ftp != null) {
                ftp.disconnect();
            }
            jobLatch.countDown();
            // The countdown happens even after an exception, so DownloadMain's await never waits
            // on a worker that has already ended.
            System.gc();
        }
    }

    /**
     * Both paths are canonicalized, so "..", "." and symbolic links are resolved. The check then
     * requires the result to lie under baseDir without being baseDir itself: "../x" or "." returns
     * false, while "a_b_c_d" returns true. Canonicalizing can throw IOException, which run's outer
     * catch handles.
     */
    private static boolean isInsideDir(String baseDir, String fileName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Plain accessors; the constructor sets every field through them before it derives the three
     * remote directories from getFtpDir and getBusiDate.
     */
    public String getStageDir() {
        return stageDir;
    }

    public void setStageDir(String stageDir) {
        this.stageDir = stageDir;
    }

    public String getFtpDir() {
        return ftpDir;
    }

    public void setFtpDir(String ftpDir) {
        this.ftpDir = ftpDir;
    }

    public String getChkFileName() {
        return chkFileName;
    }

    public void setChkFileName(String chkFileName) {
        this.chkFileName = chkFileName;
    }

    public String getBusiDate() {
        return busiDate;
    }

    public void setBusiDate(String busiDate) {
        this.busiDate = busiDate;
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public void setConnectionPool(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public CountDownLatch getJobLatch() {
        return jobLatch;
    }

    public void setJobLatch(CountDownLatch jobLatch) {
        this.jobLatch = jobLatch;
    }

    public String getSubSys() {
        return subSys;
    }

    public void setSubSys(String subSys) {
        this.subSys = subSys;
    }

}
