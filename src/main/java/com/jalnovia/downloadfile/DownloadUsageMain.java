/*
 * Polls a remote FTP or SFTP server for check files of one subsystem and business date until a
 * deadline passes. Each poll lists the check files, closes the listing connection, and hands each
 * check file to a DownloadUsageThread on a fixed thread pool. A CountDownLatch sized to the list
 * makes the poll wait until every thread has finished before sleeping and polling again.
 * Consecutive connection failures are counted, and the process exits once they reach the
 * configured maximum. Local staging, source, bad, bad-staging and corruption directories are
 * created before the loop starts.
 */
package com.jalnovia.downloadfile;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.EncryptUtil;
import com.jalnovia.commonutil.FTP;
import com.jalnovia.commonutil.FTPUtil;
import com.jalnovia.commonutil.LogUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.SFTPUtil;
import com.jalnovia.commonutil.Util;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.util.UtilData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Download files entry.
 * Usage: java DownloadUsageMain BUSI_DATE SUB_SYS DEADLINE
 * BUSI_DATE: The date of the files to be downloaded here (yyyyMMdd or yyyyMM).
 * SUB_SYS: The subsystem the files belong to.
 * DEADLINE: The time (HHmmss) after which the process exits.
 */
public class DownloadUsageMain {
	private static Logger logger = Logger.getLogger(DownloadUsageMain.class);
	private static String ETL_ROOT = Util.getEtlRoot();
	private static String TENANT;
	private static String SEP = UtilData.FILE_SEPARATOT.SEPARATOR;
	private static String LINUX_SEP = "/";
	private static String STAGE = "staging";

	/**
	 * These settings are read from the config once in main, after Property.init; the sleep values
	 * are in seconds and are multiplied by 1000 before Thread.sleep.
	 */
	private static int ftpSleepTime;
	private static int ftpMaxFailedTimes;
	private static int SLEEP_TIME;
	private static int DOWNLOAD_THREAD_NUM;
	private static String FTP_TYPE;
	
	/**
	 * Exit code used for argument, config and connection-limit failures alike.
	 */
	private static int ERR_PARAM = Integer.parseInt(UtilData.ERR_CODE.ERR_99);

	public static void main(String[] args) {
		// Start of the first deadline window; it is replaced by the current time on every poll, so
		// each deadline check covers only the time since the previous poll.
		String startTime = CommonDate.getFormatDate("HHmmss");
		
		//0.Check the input parameters
		if (args.length != 3) {
			System.out.println("The number of parameter is not correct: busiDate subSys deadline");
			System.exit(ERR_PARAM);
		}
		String busiDate = args[0];
		String subSys = args[1];
		String deadline = args[2];
		// busiDate is rejected only when it matches neither the yyyyMMdd nor the yyyyMM pattern.
		if (!busiDate.matches(UtilData.PARAM_PATTERN.YYYYMMDD)) {
			if (!busiDate.matches(UtilData.PARAM_PATTERN.YYYYMM)) {
				System.out.println("The parameter busiDate " + busiDate + " is wrong.");
				System.exit(ERR_PARAM);
			}
		}
		if (!deadline.matches(UtilData.PARAM_PATTERN.DEADLINE)) {
			System.out.println("The parameter deadline " + deadline + " is wrong.");
			System.exit(ERR_PARAM);
		}
		
		String tmpBusiDate = busiDate;
		// A six-digit yyyyMM value gets "00" appended to reach eight digits; tmpBusiDate is used
		// only in log messages.
		if (busiDate.matches(UtilData.PARAM_PATTERN.YYYYMM)) {
			tmpBusiDate = busiDate + "00";
		}

		//1.Init system properties
		System.setProperty("file.encoding", "UTF-8");
		try {
			// Must run before any Property.getValue, including the static fields of
			// DownloadUsageThread that read the config when that class first loads.
			Property.init("config");
		} catch (IOException e) {
			System.out.println("Config file init error.");
			System.exit(ERR_PARAM);
		}
		LogUtil.init(subSys, busiDate, "UsageDownload");
		TENANT = Property.getValue("TENANT");
		ftpSleepTime = Integer.valueOf(Property.getValue("ftpSleepTime"));
		ftpMaxFailedTimes = Integer.valueOf(Property.getValue("ftpMaxFailedTimes"));
		SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
		DOWNLOAD_THREAD_NUM = Integer.valueOf(Property.getValue("DOWNLOAD_THREAD_NUM"));
		FTP_TYPE = Property.getValue("FTP_TYPE");
		
		String USAGE_LIST = Property.getValue("USAGE_LIST");
		// A blank or empty USAGE_LIST leaves an empty array, rather than the one-element array
		// that split would give.
		String[] usageList = new String[0];
		if(!ValueCheck.isTrimEmpty(USAGE_LIST)){
			usageList = USAGE_LIST.split(",");
		}
		
		//2.Create local directories if needed.
		String stagingPath = ETL_ROOT + SEP + TENANT + SEP + STAGE + SEP + subSys + SEP + busiDate;
		String sourcePath = ETL_ROOT + SEP + TENANT + SEP + "source" + SEP + subSys + SEP + busiDate;
		String badPath = ETL_ROOT + SEP + TENANT + SEP + "bad" + SEP + subSys + SEP + busiDate;
		//Store the data files under bad staging directory.
		String badStagingPath = ETL_ROOT + SEP + TENANT + SEP + "bad" + SEP + STAGE + SEP + subSys + SEP + busiDate;
		//Store the data files under corruption directory.
		String corruptionPath = ETL_ROOT + SEP + TENANT + SEP + "corruption" + SEP + subSys + SEP + busiDate;
		// Each directory is created with mkdirs when absent; of these paths only stagingPath is
		// handed to the download threads.
		File dir = new File(stagingPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + stagingPath);
			dir.mkdirs();
		}
		dir = new File(sourcePath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + sourcePath);
			dir.mkdirs();
		}
		dir = new File(badPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + badPath);
			dir.mkdirs();
		}
		dir = new File(badStagingPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + badStagingPath);
			dir.mkdirs();
		}
		dir = new File(corruptionPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + corruptionPath);
			dir.mkdirs();
		}

		//3.Download files
		logger.debug("Create a thread pool at the beginning of download process.");
		ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_THREAD_NUM);
		int ftpConnectFailedTimes = 0;
		// Once set, exitFlag is never cleared, so later deadline checks are skipped.
		boolean exitFlag = false;
		try {
			while (true) {
				String endTime = CommonDate.getFormatDate("HHmmss");
				if (!exitFlag){
					if (com.jalnovia.util.Util.isTimeToOut(startTime, endTime, deadline)){
						exitFlag = true;
					}
				}
				startTime = endTime;
				// Settings are re-read and credentials decoded on every poll, and a new client is
				// built each time; FTP_TYPE equal to "SFTP" in any case selects SFTPUtil, and any
				// other value selects FTPUtil.
				String ftpServer = Property.getValue("ftpServer");
				int ftpPort = Integer.valueOf(Property.getValue("ftpPort"));
				String ftpUser = EncryptUtil.decode(Property.getValue("ftpUser"));
				String ftpPassword = EncryptUtil.decode(Property.getValue("ftpPassword"));
				FTP ftp = null;
				if ("SFTP".equalsIgnoreCase(FTP_TYPE)){
					ftp = new SFTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
				} else {
					ftp = new FTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
				}
				
				if (ftp.isConnect()) {
					// Remote paths are built under the directory the server reports after login.
					String ftpRootDir = ftp.pwd();
					String ftpSubSysDir = ftpRootDir + LINUX_SEP + subSys;
					String ftpDateDir = ftpRootDir + LINUX_SEP + subSys + LINUX_SEP + busiDate;
					// Only consecutive failures count toward ftpMaxFailedTimes, because a
					// successful connection resets the counter.
					ftpConnectFailedTimes = 0;
					List<String> chkNameList = com.jalnovia.util.Util.getFtpChkFileList(ftp, ftpSubSysDir, ftpDateDir, subSys, busiDate, usageList, true, false);
					// The listing connection is closed before any download starts; each thread
					// opens its own connection.
					ftp.disconnect();
					if (chkNameList == null||chkNameList.size()==0){
						// With no check files and the deadline passed, the method returns at once
						// and skips the sleep.
						if(exitFlag){
						logger.info("No _" + tmpBusiDate + "_ CHK file was found, and over the deadline, exit process.");
						return;
						}else{
						logger.info("No _" + tmpBusiDate + "_ CHK file was found, continue to process.");
						}
					}
					// One count per check file; each thread counts down once in its finally block,
					// even when it fails or returns early.
					CountDownLatch jobLatch = new CountDownLatch(chkNameList.size());
					for (int i = 0; i < chkNameList.size(); i++) {
						logger.info("Start a new thread to download files:" + (i + 1));
						DownloadUsageThread down = new DownloadUsageThread(ftpSubSysDir, stagingPath, busiDate, subSys, chkNameList.get(i), null,jobLatch);
						Thread t = new Thread(down);
						pool.execute(t);
					}
					// Blocks until every thread of this poll has finished, so the polls never
					// overlap.
					jobLatch.await();
					logger.debug("Sleep " + SLEEP_TIME + " seconds to continue.");
					Thread.sleep(SLEEP_TIME * 1000);
					// If exitFlag was set at the top of this poll, one more full download round
					// has already run before the process exits here.
					if (exitFlag) {
						logger.info("Over the deadline, exit process.");
						return;
					}
				} else {
					ftpConnectFailedTimes++;
					logger.error("3001: Connect ftp failed.");
					// With ftpMaxFailedTimes of 3, the third failure in a row exits; the first two
					// each sleep ftpSleepTime seconds and retry.
					if (ftpConnectFailedTimes >= ftpMaxFailedTimes) {
						logger.error("3001: " + ftpMaxFailedTimes + " times failed, exit.");
						System.exit(ERR_PARAM);
					}
					logger.error("3001: Sleep " + ftpSleepTime + " seconds to try again.");
					Thread.sleep(ftpSleepTime * 1000);
				}
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			logger.error(e, e);
		} finally {
			logger.debug("Exit download.");
			// Stops the pool from taking new tasks.
			pool.shutdown();
			System.gc();
		}

	}
}
