/*
 * Polls one subsystem's FTP or SFTP directory for a business date and hands each remote path not
 * yet handled to a fixed pool of DownloadTraverseThread workers. After scheduling, it blocks on a
 * CountDownLatch until every worker of that round has finished. Workers report back through two
 * shared statics: downloadedList collects finished paths so later rounds skip them, and newFile
 * marks that a new file was registered. With no deadline argument, one successful round runs and
 * the process returns. With a deadline, it keeps polling every SLEEP_TIME seconds until the
 * deadline has passed, and connection failures are retried up to a configured limit.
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
import com.jalnovia.commonutil.TraceLogUtil;
import com.jalnovia.commonutil.Util;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.util.DBUtil;
import com.jalnovia.util.UtilData;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 从FTP上遍历下载所有未下载的文件到本地，但是程序并不做任何解析动作 入参：busiDate subSys [deadline]
 * deadline 截止时间，格式 HHmmss
 * Using to batch file processing.
 */

public class DownloadTraverseMain {

	private static Logger logger = Logger
			.getLogger(DownloadTraverseMain.class);

	private static String ETL_ROOT = Util.getEtlRoot();
	private static String TENANT;

	private static String SEP = UtilData.FILE_SEPARATOT.SEPARATOR;
	private static String LINUX_SEP = "/";
	private static String STAGE = "staging";

	/**
	 * Both are re-read every round from keys ending in the subsystem's FTP config suffix.
	 */
	private static int ftpSleepTime;
	private static int ftpMaxFailedTimes;
	private static int SLEEP_TIME;
	private static int DOWNLOAD_THREAD_NUM;
	private static String FTP_TYPE;
	private static int ERR_PARAM = Integer.parseInt(UtilData.ERR_CODE.ERR_99);

	/**
	 * Reset to false at the start of each round through setNewFileFlag and set to true by a worker
	 * that inserts a new log row; main reads it after the latch is released.
	 */
	public static boolean newFile = false;

	/**
	 * Holds full remote paths and is appended to concurrently by worker threads, hence the
	 * synchronized wrapper; main subtracts it from each listing.
	 */
	public static List<String> downloadedList = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) {

		String startTime = CommonDate.getFormatDate("HHmmss");

		// Either two or three arguments are accepted; any other count exits with the ERR_99 code.
		if (args.length != 2 && args.length != 3) {
			System.out.println("The number of parameter is not correct: busiDate subSys [deadline]");
			System.exit(ERR_PARAM);
		}

		String busiDate = args[0];
		String subSys = args[1];
		String deadline = "";

		if (args.length == 3) {
			deadline = args[2];
			if (!deadline
					.matches(UtilData.PARAM_PATTERN.DEADLINE)) {
				System.out.println("The parameter deadline " + deadline + " is wrong.");
				System.exit(ERR_PARAM);

			}
		}

		// Either a day-level or a month-level busiDate is accepted.
		if (!busiDate
				.matches(UtilData.PARAM_PATTERN.YYYYMMDD)
				&& !busiDate
						.matches(UtilData.PARAM_PATTERN.YYYYMM)) {
			System.out.println("The parameter busiDate " + busiDate + " is wrong.");
			System.exit(ERR_PARAM);
		}

		System.setProperty("file.encoding", "UTF-8");
		/* 读取配置文件 config */
		try {
			// Must run before LogUtil.init and every Property.getValue below, including the static
			// TENANT in DownloadTraverseThread.
			Property.init("config");
		} catch (IOException e) {
			System.out.println("Config file init error.");
			System.exit(ERR_PARAM);
		}
		/* 读取配置文件 Log设置 */
		LogUtil.init(subSys, busiDate, "downloadTraverse");

		TENANT = Property.getValue("TENANT");
		SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
		DOWNLOAD_THREAD_NUM = Integer
				.valueOf(Property.getValue("DOWNLOAD_THREAD_NUM"));

		String ftpSubSysDir = "";
		// Each local path has the shape ETL_ROOT/TENANT/<kind>/subSys/busiDate, using the platform
		// separator, where kind is staging, bad or corruption.
		String stagingPath = ETL_ROOT + SEP + TENANT + SEP + STAGE + SEP
				+ subSys + SEP + busiDate;
		String badPath = ETL_ROOT + SEP + TENANT + SEP + "bad" + SEP + subSys
				+ SEP + busiDate;
		String corruptionPath = ETL_ROOT + SEP + TENANT + SEP + "corruption"
				+ SEP + subSys + SEP + busiDate;

		File dir = new File(stagingPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + stagingPath);
			dir.mkdirs();
		}

		dir = new File(badPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + badPath);
			dir.mkdirs();
		}

		dir = new File(corruptionPath);
		if (!dir.exists()) {
			logger.debug("Create local directory:" + corruptionPath);
			dir.mkdirs();
		}

		logger.debug("Create a thread pool at the beginning of download process.");
		// The pool size caps concurrent downloads; the executor and jdbcPool are shared by all
		// rounds and released only in the finally.
		ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_THREAD_NUM);
		ConnectionPool jdbcPool = DBUtil.initConnectionPool();

		// 连接FTP服务器
		int ftpConnectFailedTimes = 0;
		// Once the deadline check sets this to true it stays true; it only causes an exit after a
		// round finds no files or after the end-of-round sleep.
		boolean exitFlag = false;

		try {

			// Marks the last time a round found a new file and drives the one-hour warning below.
			Date sDate = new Date(); // 开始时间
			String fileDate = busiDate;
			// For SAP, remote files are matched on busiDate plus one day in yyyyMMdd form; a
			// ParseException from this shift ends the process through the catch below.
			if ("SAP".equalsIgnoreCase(subSys)) {
				fileDate = CommonDate.getDateInterval(busiDate, "yyyyMMdd", Calendar.DAY_OF_YEAR,
						1, "yyyyMMdd");
			}

			while (true) {

				// isTimeToOut gets the previous check time, the current time and the deadline, and
				// startTime then moves forward to the current time.
				if (!ValueCheck.isEmpty(deadline)) {
					String endTime = CommonDate.getFormatDate("HHmmss");
					if (!exitFlag
							&& com.jalnovia.util.Util.isTimeToOut(startTime, endTime, deadline)) {
						exitFlag = true;
					}
					startTime = endTime;
				}

				setNewFileFlag(false);

				// 获取ftp配置，ftp类型
				String ftpConfigSuffix = Property.getValue(subSys + "Ftp");
				ftpSleepTime = Integer.valueOf(Property.getValue("ftpSleepTime"
						+ ftpConfigSuffix));
				ftpMaxFailedTimes = Integer.valueOf(Property
						.getValue("ftpMaxFailedTimes" + ftpConfigSuffix));
				FTP_TYPE = Property.getValue("FTP_TYPE" + ftpConfigSuffix);

				String ftpServer = Property.getValue("ftpServer"
						+ ftpConfigSuffix);
				int ftpPort = Integer.valueOf(Property.getValue("ftpPort"
						+ ftpConfigSuffix));
				String ftpUser = EncryptUtil.decode(Property
						.getValue("ftpUser" + ftpConfigSuffix));
				String ftpPassword = EncryptUtil.decode(Property
						.getValue("ftpPassword" + ftpConfigSuffix));

				FTP ftp;
				// Only an FTP_TYPE equal to SFTP, ignoring case, selects SFTPUtil; any other value
				// uses plain FTP.
				if ("SFTP".equalsIgnoreCase(FTP_TYPE)) {
					ftp = new SFTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
				} else {
					ftp = new FTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
				}

				if (ftp.isConnect()) {

					// The remote root is the login directory plus the subsystem name.
					ftpSubSysDir = ftp.pwd() + LINUX_SEP + subSys;
					ftpConnectFailedTimes = 0;

					// The listing connection is closed at once, because each worker opens its own
					// connection.
					List<String> fileNameList = com.jalnovia.util.Util.listAllFilesTraverse(ftp,
							ftpSubSysDir, fileDate);
					ftp.disconnect();

					if (fileNameList != null) {
						// Failed downloads are never added to downloadedList, so they are listed
						// and scheduled again in the next round.
						fileNameList.removeAll(downloadedList);
					}

					if (fileNameList != null && fileNameList.size() != 0) {

						// There is one count per scheduled file, and each worker counts down in
						// its finally, so await returns even when a worker throws or cannot
						// connect.
						CountDownLatch jobLatch = new CountDownLatch(fileNameList.size());
						for (int i = 0; i < fileNameList.size(); i++) {

							logger.info("Start a new thread to download files:" + (i + 1));
							DownloadTraverseThread down = new DownloadTraverseThread(stagingPath, subSys, busiDate, fileNameList.get(i), jdbcPool, jobLatch);
							// The executor only calls run() on this Thread object; it is never
							// started as its own thread.
							Thread t = new Thread(down);
							pool.execute(t);

						}

						jobLatch.await();

					} else {
						// When nothing new is found and there is no deadline, the method returns
						// at once, and the finally still closes both pools.
						if (ValueCheck.isEmpty(deadline)) {
							logger.info("No _" + fileDate + " file was found, exit process.");
							return;
						} else {
							if (exitFlag) {
								logger.info("No _" + fileDate + " file was found, and over the deadline, exit process.");
								return;
							} else {
								 logger.info("No _" + fileDate + " file was found, continue to process.");
							}
						}
					}

					Date eDate = new Date(); // 当前时间
					if (!newFile) {
						// Both timestamps are truncated to whole minutes; for example, 61 minutes
						// since the last new file gives 61, which logs the warning and trace
						// entry, and this repeats every round until a new file arrives.
						long timeLong = (eDate.getTime() / 1000 / 60)
								- (sDate.getTime() / 1000 / 60);// 在此之前没有发现新文件的持续时长
						if (timeLong > 60) {
							logger.warn("No _" + busiDate
									+ " new file was found over 1 hour.");
							TraceLogUtil.trackLog("ERR_501", 13, subSys + " : No _" + busiDate + " new file was found over 1 hour.");
						}
					} else {
						sDate = eDate;
					}

				} else {

					// For example, with ftpMaxFailedTimes 3, the third consecutive failure exits,
					// while earlier failures sleep ftpSleepTime seconds and retry without the
					// SLEEP_TIME wait.
					ftpConnectFailedTimes++;
					logger.error("3001: Connect ftp failed.");

					// 连接ftp失败次数达到阈值则退出
					if (ftpConnectFailedTimes >= ftpMaxFailedTimes) {
						logger.error("3001: " + ftpMaxFailedTimes
								+ " times failed, exit.");
						System.exit(ERR_PARAM);
					} else {
						logger.error("3001: Sleep " + ftpSleepTime
								+ " seconds to try again.");
						Thread.sleep(ftpSleepTime * 1000);
					}
					continue;
				}

				logger.debug("Sleep " + SLEEP_TIME + " seconds to continue.");
				Thread.sleep(SLEEP_TIME * 1000);

				// With no deadline, only one successful round is run.
				if (ValueCheck.isEmpty(deadline)) {
					return;
				} else {
					if (exitFlag) {
						logger.info("Over the deadline, exit process.");
						return;
					} else {
						continue;
					}
				}

			}
		
		} catch (InterruptedException e) {
			// The InterruptedException can come from the latch wait or from either sleep; it is
			// logged, and the method then falls through to the finally.
			logger.error(e.getMessage());
			logger.error(e, e);
		} catch (ParseException e) {
			logger.error(e.getMessage());
			logger.error(e, e);
		} finally {
			logger.debug("Exit download.");
			DBUtil.closeConnectionPool(jdbcPool);
			// shutdown stops new tasks but lets running workers finish.
			pool.shutdown();
			System.gc();
		}

	}

	/**
	 * Called by main at the start of each round and by worker threads when they register a new
	 * file.
	 */
	public static synchronized void setNewFileFlag(boolean flag) {
		newFile = flag;
	}

}
