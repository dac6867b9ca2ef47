/*
 * Handles one check file per instance on its own FTP or SFTP connection, inside the subsystem
 * directory. The check file is downloaded into stageDir under a ".tmp" name, and the remote copy
 * is moved to busiDate/bak. Each non-blank line then names a data file, which is downloaded and
 * moved to bak when it exists remotely. Afterwards the temporary file is renamed to the check
 * file's own name. The job latch is counted down in every outcome, so the polling thread in
 * DownloadUsageMain can resume.
 */
package com.jalnovia.downloadfile;

import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.EncryptUtil;
import com.jalnovia.commonutil.FTP;
import com.jalnovia.commonutil.FTPUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.SFTPUtil;
import com.jalnovia.commonutil.TraceLogUtil;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.util.UtilData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Given a check file, parse it, get related data files name and download them.
 */
public class DownloadUsageThread implements Runnable {
	private String ftpDir;
	private String stageDir;
	private String busiDate;
	private String subSys;
	private ConnectionPool connectionPool;
	private String chkFileName;
	private CountDownLatch jobLatch;
	private static Logger logger = Logger.getLogger(DownloadUsageThread.class);
	/**
	 * These static finals read the config when the class first loads, so Property.init must
	 * already have run, as DownloadUsageMain does before creating any thread.
	 */
	private static final int SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
	private static final String SEP = UtilData.FILE_SEPARATOT.SEPARATOR;
	private static final String LINUX_SEP = "/";
	private static final String BAK = "bak";
	private static final String DAT_gz = ".DAT.gz";
	private static final String FTP_TYPE = Property.getValue("FTP_TYPE");

	/**
	 * Constructor of DownloadUsageThread
	 * 
	 * @param connectionPool
	 * @param jobLatch
	 */
	public DownloadUsageThread(String ftpDir, String stageDir, String busiDate, String subSys, String chkFileName, ConnectionPool connectionPool,
			CountDownLatch jobLatch) {
		// DownloadUsageMain passes null for connectionPool.
		this.setFtpDir(ftpDir);
		this.setStageDir(stageDir);
		this.setChkFileName(chkFileName);
		this.setBusiDate(busiDate);
		this.setSubSys(subSys);
		this.setConnectionPool(connectionPool);
		this.setJobLatch(jobLatch);
	}

	@Override
	public void run() {
		FTP ftp = null;
		try {
			String ftpServer = Property.getValue("ftpServer");
			int ftpPort = Integer.valueOf(Property.getValue("ftpPort"));
			String ftpUser = EncryptUtil.decode(Property.getValue("ftpUser"));
			String ftpPassword = EncryptUtil.decode(Property.getValue("ftpPassword"));
			if ("SFTP".equalsIgnoreCase(FTP_TYPE)){
				ftp = new SFTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
			} else {
				ftp = new FTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
			}
			// Early returns still reach the finally block, which releases the latch.
			if (!ftp.isConnect()) {
				return;
			}
			String dataFileName = "";
			// From here on, remote names and bak paths are relative to the subsystem directory.
			ftp.changeWorkingDirectory(subSys);
			String tmpChkFileName = chkFileName + ".tmp";
			String[] tempString = chkFileName.split("_");
			// The name must split on "_" into at least four parts and contain no path separator,
			// so "A_B_C_D" passes and "A_B_C" is rejected.
			if (tempString.length < 4 || !isPlainFileName(chkFileName)) {
				logger.warn("The check file name " + chkFileName + " is error");
				return;
			}
			boolean cSuccFlag = false;
			String errCode = "";
			String errDesc = "";
			logger.debug("Start to download " + chkFileName);
			// The ".tmp" name keeps the file under its temporary name in stageDir until the rename
			// at the end.
			cSuccFlag = ftp.downloadFile(chkFileName, stageDir, tmpChkFileName);
			if (cSuccFlag) {
				logger.info("Download file " + chkFileName + " to " + tmpChkFileName + " Successfully.");
				errCode = UtilData.ERR_CODE.ERR_0000;
				errDesc = "Download successful.";
			} else {
				logger.error("Download file " + chkFileName + " to " + tmpChkFileName + " failed.");
				errCode = UtilData.ERR_CODE.ERR_1006;
				errDesc = "There were errors during downloading.";
				TraceLogUtil.trackLog("ERR_101", 13, "Download file " + chkFileName + " to " + tmpChkFileName + " failed.");
			}
			int chkLine = 0;
			if (cSuccFlag) {
				// The remote check file is moved to bak before its data files are read, so a
				// failure during the reading still leaves it moved.
				ftp.moveFile(chkFileName, getBusiDate() + LINUX_SEP + BAK + LINUX_SEP + chkFileName);
				
				File tmpChkFile = new File(stageDir + SEP + tmpChkFileName);
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tmpChkFile), "utf-8"));
				String chkFileLineContent;
				int dataDownloadSuccCount = 0;
				try {
					while ((chkFileLineContent = br.readLine()) != null) {
						if (ValueCheck.isTrimNullEmpty(chkFileLineContent)) {
							continue;
						}
						// chkLine counts every non-blank line, including lines whose data-file
						// name is later rejected.
						chkLine++;
						// Only the first field, split on the character with code 5, is used; a
						// line starting "A_B_C_D" names "A_B_C_D.DAT.gz".
						String[] content = chkFileLineContent.split(String.valueOf((char) 5));
						dataFileName = content[0] + DAT_gz;
						tempString = dataFileName.split("_");
						if (tempString.length < 4 || !isPlainFileName(dataFileName)) {
							logger.warn("The data file name is not correct");
							continue;
						}
						logger.debug("Start to download " + dataFileName);
						// The listing is used as an existence test; an empty result is logged and
						// counts as a failed file.
						List<String> ofile = ftp.listFiles("",dataFileName);
						if(ofile.size()>0){
						boolean dsuccFlag = ftp.downloadFile(dataFileName, stageDir, dataFileName);
						if (dsuccFlag) {
							dataDownloadSuccCount++;
							logger.info("Download file " + dataFileName + " Successfully.");
							// Only a successfully downloaded data file is moved to bak; a failed
							// one stays in the subsystem directory.
							ftp.moveFile(dataFileName, getBusiDate() + LINUX_SEP + BAK + LINUX_SEP + dataFileName);
						} else {
							logger.error("1006: Download file " + dataFileName + " failed.");
							TraceLogUtil.trackLog("ERR_101", 13, "Download file " + dataFileName + " failed.");
						}
						}else{
							logger.error("1000: Data file " + dataFileName + " not exist.");
							TraceLogUtil.trackLog("ERR_107", 13, "Data file " + dataFileName + " not exist.");						
						}
					}
					// Three non-blank lines with two downloads give ERR_2001; no non-blank lines
					// give ERR_2000.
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
				// Rename the checkfile
				File chkFile = new File(stageDir + SEP + chkFileName);
				if (chkFile.exists()) {
					chkFile.delete();
				}
				
				if (tmpChkFile.renameTo(chkFile)) {
					logger.info("Rename " + tmpChkFileName + " to normal Successfully.");
				} else {
					errCode = UtilData.ERR_CODE.ERR_2004;
					errDesc = "Rename the tmp file to normal failed.";
					logger.error(errCode + ": " + "Rename " + tmpChkFileName + " to normal failed.");
					TraceLogUtil.trackLog("ERR_104", 13, chkFileName + ": " + errDesc);
				}
			}
			ftp.disconnect();
			// The sleep runs before the latch is released, so the polling thread waits that much
			// longer.
			Thread.sleep(SLEEP_TIME * 1000);

		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error(e, e);
		} finally {
			if (ftp != null) {
				ftp.disconnect();
			}
			// Must run exactly once per instance, or jobLatch.await in DownloadUsageMain would
			// block for ever.
			jobLatch.countDown();
			System.gc();
		}
	}

	/**
	 * Rejects names with '/' or '\\' and the names "." and "..", so joining the name to stageDir
	 * cannot reach outside that directory.
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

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
