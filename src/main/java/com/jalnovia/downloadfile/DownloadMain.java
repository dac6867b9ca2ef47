/*
 * Polls a remote FTP or SFTP server for CHK files of one subsystem and business date, and hands
 * each one to a DownloadThread on a fixed-size pool until a deadline passes. It validates the
 * three arguments, loads the config, and creates the local staging, source, bad and corruption
 * directories. Each round connects, lists and sorts the CHK names, and disconnects. It then starts
 * one worker per name and waits on a CountDownLatch until all workers finish. It sleeps SLEEP_TIME
 * seconds and repeats. A run of consecutive connect failures, or a bad argument or config file,
 * ends the JVM with ERR_PARAM as the exit status.
 */
package com.jalnovia.downloadfile;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.EncryptUtil;
import com.jalnovia.commonutil.FTP;
import com.jalnovia.commonutil.FTPUtil;
import com.jalnovia.commonutil.LogUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.SFTPUtil;
import com.jalnovia.commonutil.Util;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.util.DBUtil;
import com.jalnovia.util.UtilData;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class DownloadMain {
    private static Logger logger = Logger.getLogger(DownloadMain.class);
    private static String ETL_ROOT = Util.getEtlRoot();
    private static String TENANT;
    private static String SEP = UtilData.FILE_SEPARATOT.SEPARATOR;
    private static String LINUX_SEP = "/";
    private static String STAGE = "staging";
    private static int ftpSleepTime;// retry sleep time
    private static int ftpMaxFailedTimes;// retry times
    private static int SLEEP_TIME;// wait time after each download round
    private static int DOWNLOAD_THREAD_NUM;// download thread num
    private static String FTP_TYPE;// ftp type
    /**
     * Exit status for every fatal path here, including bad arguments, config load failure and
     * running out of FTP connect retries.
     */
    private static int ERR_PARAM = Integer.parseInt(UtilData.ERR_CODE.ERR_99);
    /**
     * Read again on its own by DownloadThread from the same property, so both classes pick the
     * same remote directory layout.
     */
    private static boolean downLoadFromBakDir = false;// Y:DownloadFromBakDir from bak directory

    @SuppressWarnings("unused")
    public static void main(String[] args) {
        // Start of the first deadline check; each loop round later replaces it with that round's
        // time, so isTimeToOut always gets the previous and current round times.
        String startTime = CommonDate.getFormatDate("HHmmss");// current time

        // input parameters is not correct.
        if (args.length != 3) {
            System.out.println("The number of parameter is not correct: busiDate subSys deadline");
            // System.exit does not return, so the args reads below only run with exactly three
            // values.
            System.exit(ERR_PARAM);
        }
        String busiDate = args[0];
        String subSys = args[1];
        String deadline = args[2];
        // when the parameter busiDate is wrong
        if (!busiDate.matches(UtilData.PARAM_PATTERN.YYYYMMDD) && !busiDate.matches(UtilData.PARAM_PATTERN.YYYYMM)) {
            System.out.println("The parameter busiDate " + busiDate + " is wrong.");
            System.exit(ERR_PARAM);
        }
        // when the parameter deadline is wrong
        if (!deadline.matches(UtilData.PARAM_PATTERN.DEADLINE)) {
            System.out.println("The parameter deadline " + deadline + " is wrong.");
            System.exit(ERR_PARAM);
        }
        String tmpBusiDate = busiDate;
        // tmpBusiDate is used only in log messages: a six-digit month value gets "00" appended so
        // it has the same eight-digit shape as a day value.
        if (busiDate.matches(UtilData.PARAM_PATTERN.YYYYMM)) {
            tmpBusiDate = busiDate + "00";
        }
        System.setProperty("file.encoding", "UTF-8");// 设置系统参数file.encoding为UTF-8

        try {
            // Must run before any Property.getValue, including DownloadThread's static fields,
            // which read the config when that class is first used in the loop.
            Property.init("config");
        } catch (IOException e1) {
            System.out.println("Config file init error.");
            System.exit(ERR_PARAM);
        }
        LogUtil.init(subSys, busiDate, "download");// log init
        // get properties value for config properties file
        TENANT = Property.getValue("TENANT");

        // Integer.valueOf throws NumberFormatException on a missing or non-numeric value, which
        // ends main before the pool or database pool exist.
        ftpSleepTime = Integer.valueOf(Property.getValue("ftpSleepTime"));
        ftpMaxFailedTimes = Integer.valueOf(Property.getValue("ftpMaxFailedTimes"));
        SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
        DOWNLOAD_THREAD_NUM = Integer.valueOf(Property.getValue("DOWNLOAD_THREAD_NUM"));
        FTP_TYPE = Property.getValue("FTP_TYPE");
        String USAGE_LIST = Property.getValue("USAGE_LIST");
        // An empty array is passed on to getFtpChkFileList when USAGE_LIST is blank.
        String[] usageList = new String[] {};
        if (!ValueCheck.isTrimEmpty(USAGE_LIST)) {
            usageList = USAGE_LIST.split(",");
        }
        downLoadFromBakDir = "Y".equalsIgnoreCase(Property.getValue("DownloadFromBakDir"));
        // local path
        String stagingPath = ETL_ROOT + SEP + TENANT + SEP + STAGE + SEP + subSys + SEP + busiDate;
        String sourcePath = ETL_ROOT + SEP + TENANT + SEP + "source" + SEP + subSys + SEP + busiDate;
        String badPath = ETL_ROOT + SEP + TENANT + SEP + "bad" + SEP + subSys + SEP + busiDate;
        String badStagingPath = ETL_ROOT + SEP + TENANT + SEP + "bad" + SEP + STAGE + SEP + subSys + SEP + busiDate;
        String corruptionPath = ETL_ROOT + SEP + TENANT + SEP + "corruption" + SEP + subSys + SEP + busiDate;// Unzip failed and then save the error compress files
        // ETL_ROOT/Tenant/staging/subSystem/busiDate
        File dir = new File(stagingPath);
        if (!dir.exists()) {
            logger.debug("Create local directory:" + stagingPath);
            dir.mkdirs();
        }
        // ETL_ROOT/Tenant/source/subSystem/busiDate
        dir = new File(sourcePath);
        if (!dir.exists()) {
            logger.debug("Create local directory:" + sourcePath);
            dir.mkdirs();
        }
        // ETL_ROOT/Tenant/bad/subSystem/busiDate
        dir = new File(badPath);
        if (!dir.exists()) {
            logger.debug("Create local directory:" + badPath);
            dir.mkdirs();
        }
        // ETL_ROOT/Tenant/bad/staging/subSystem/busiDate
        dir = new File(badStagingPath);
        if (!dir.exists()) {
            logger.debug("Create local directory:" + badStagingPath);
            dir.mkdirs();
        }
        // ETL_ROOT/Tenant/corruption/subSystem/busiDate
        dir = new File(corruptionPath);
        if (!dir.exists()) {
            logger.debug("Create local directory:" + corruptionPath);
            dir.mkdirs();
        }

        logger.debug("Create a thread pool at the beginning of download process.");
        // At most DOWNLOAD_THREAD_NUM CHK files are processed at once; extra workers queue until a
        // pool thread frees up.
        ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_THREAD_NUM);

        // One database pool shared by every worker and closed in the finally block below.
        ConnectionPool jdbcPool = DBUtil.initConnectionPool();// init database connection pool

        // Counts consecutive failures only, because a successful connect resets it to zero.
        int ftpConnectFailedTimes = 0;// ftp connect failed times
        boolean exitFlag = false;// over the deadline flag
        // 休眠条件：小于截止时间休眠，大于截止时间退出。
        try {
            while (true) {
                String endTime = CommonDate.getFormatDate("HHmmss");
                // Once the deadline has passed the flag stays true, so the current round still
                // runs and the process exits at its end.
                if (!exitFlag) {
                    exitFlag = com.jalnovia.util.Util.isTimeToOut(startTime, endTime, deadline);// judge the start time and the end time, if sys time > deadline return true.
                }
                startTime = endTime;
                // ftp variable to read the ftp information from config file.
                String ftpServer = Property.getValue("ftpServer");
                int ftpPort = Integer.valueOf(Property.getValue("ftpPort"));
                String ftpUser = EncryptUtil.decode(Property.getValue("ftpUser"));
                String ftpPassword = EncryptUtil.decode(Property.getValue("ftpPassword"));
                // A new connection object is built each round, choosing SFTP or plain FTP from
                // FTP_TYPE.
                FTP ftp;
                if ("SFTP".equalsIgnoreCase(FTP_TYPE)) {
                    ftp = new SFTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
                } else {
                    ftp = new FTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
                }
                // when connect and log into the ftp server successfully
                if (ftp.isConnect()) {
                    // Remote paths are built from the login directory, giving root/subSys and
                    // root/subSys/busiDate.
                    String ftpRootDir = ftp.pwd();
                    String ftpSubSysDir = ftpRootDir + LINUX_SEP + subSys;
                    String ftpDateDir = ftpRootDir + LINUX_SEP + subSys + LINUX_SEP + busiDate;
                    ftpConnectFailedTimes = 0;
                    List<String> chkNameList = com.jalnovia.util.Util.getFtpChkFileList(ftp, ftpSubSysDir, ftpDateDir, subSys, busiDate, usageList, false, downLoadFromBakDir);
                    // Sorting fixes the order in which workers are submitted, not the order in
                    // which they finish.
                    Collections.sort(chkNameList);// sort chk file name
                    // The listing connection is closed before the workers start, since each worker
                    // opens its own.
                    ftp.disconnect();

                    // Before the deadline an empty list falls through: the latch below has count
                    // 0, await returns at once, and the loop sleeps and polls again.
                    if (chkNameList == null || chkNameList.size() == 0) {// when no chk files to be download
                        if (exitFlag) {
                            logger.info("No _" + tmpBusiDate + "_ CHK file was found, and over the deadline, exit process.");
                            return;// over the deadline, exit process.
                        } else {
                            logger.info("No _" + tmpBusiDate + "_ CHK file was found, continue to process.");
                            // if no matchs, continue next to get file.
                        }
                    }
                    // One count per worker; each DownloadThread counts down in its finally block,
                    // so early returns and exceptions still release the wait.
                    final CountDownLatch jobLatch = new CountDownLatch(chkNameList.size());
                    for (int i = 0; i < chkNameList.size(); i++) {
                        logger.info("Start a new thread to download files:" + (i + 1));
                        DownloadThread down = new DownloadThread(ftpSubSysDir, stagingPath, busiDate, subSys, chkNameList.get(i), jdbcPool, jobLatch);
                        Thread t = new Thread(down);
                        // The pool runs the Thread's run method on a pool worker; the Thread
                        // object itself is never started.
                        pool.execute(t);
                    }
                    // Blocks until every worker of this round is done, including the SLEEP_TIME
                    // pause each worker takes before counting down.
                    jobLatch.await();
                    logger.debug("Sleep " + SLEEP_TIME + " seconds to continue.");
                    Thread.sleep(SLEEP_TIME * 1000);
                    if (exitFlag) {
                        logger.info("Over the deadline, exit process.");
                        return;
                    }
                } else {
                    ftpConnectFailedTimes++;
                    logger.error("3001: Connect ftp failed.");
                    // With ftpMaxFailedTimes = 3, the third failure in a row exits; System.exit
                    // halts the JVM without running the finally block below.
                    if (ftpConnectFailedTimes >= ftpMaxFailedTimes) {
                        logger.error("3001: " + ftpMaxFailedTimes + " times failed, exit.");
                        System.exit(ERR_PARAM);
                    }
                    logger.error("3001: Sleep " + ftpSleepTime + " seconds to try again.");
                    // Retry wait is ftpSleepTime seconds, separate from the SLEEP_TIME used
                    // between successful rounds.
                    Thread.sleep(ftpSleepTime * 1000);
                }
            }
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage());
            logger.error(ex, ex);
            return;
        } finally {
            // Runs on each return path out of the loop, closing the shared database pool and
            // stopping the executor after the last round's workers have finished.
            logger.debug("Exit download.");
            DBUtil.closeConnectionPool(jdbcPool);

            pool.shutdown();
            System.gc();
        }
    }

}
