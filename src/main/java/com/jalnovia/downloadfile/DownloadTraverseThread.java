/*
 * Downloads one remote file for a DownloadTraverseMain round and records its state in the
 * INTERFACE_FILE_LOG table through DBUtil. Each instance builds its own FTP or SFTP connection
 * from the same subsystem settings that main uses, then looks up the file's status by name. If no
 * row exists, it inserts one as NOT_DOWNLOAD and flags main that a new file was seen. New,
 * not-downloaded and failed files are written under a .tmp name and renamed, optionally unzipped,
 * and the row is then updated with the outcome. The finally always disconnects and counts down the
 * shared latch so main's await can return.
 */
package com.jalnovia.downloadfile;

import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.EncryptUtil;
import com.jalnovia.commonutil.FTP;
import com.jalnovia.commonutil.FTPUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.SFTPUtil;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.commonutil.ZipUtil;
import com.jalnovia.util.DBUtil;
import com.jalnovia.util.UtilData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class DownloadTraverseThread implements Runnable {

	private String stageDir;
	private String subSys;
	private String busiDate;
	private ConnectionPool connectionPool;
	private String fullFileName;
	private CountDownLatch jobLatch;

	private static Logger logger = Logger
			.getLogger(DownloadTraverseThread.class);
	/**
	 * Read once at class load, so Property.init must already have run; main does this before
	 * creating any worker.
	 */
	private static final String TENANT = Property.getValue("TENANT");
	private static final String LINUX_SEP = "/";

	public DownloadTraverseThread(String stageDir, String subSys,
			String busiDate, String fullFileName,
			ConnectionPool connectionPool, CountDownLatch jobLatch) {
		super();

		setStageDir(stageDir);
		setSubSys(subSys);
		setFullFileName(fullFileName);
		setBusiDate(busiDate);
		setConnectionPool(connectionPool);
		setJobLatch(jobLatch);

	}

	@Override
	public void run() {

		// Declared outside the try so the finally can disconnect it; it stays null only if reading
		// settings or building the client throws.
		FTP ftp = null;
		try {

			String ftpConfigSuffix = Property.getValue(subSys + "Ftp");
			String ftpServer = Property.getValue("ftpServer" + ftpConfigSuffix);
			int ftpPort = Integer.valueOf(Property.getValue("ftpPort"+ ftpConfigSuffix));
			String ftpUser = EncryptUtil.decode(Property.getValue("ftpUser"+ ftpConfigSuffix));
			String ftpPassword = EncryptUtil.decode(Property.getValue("ftpPassword"+ ftpConfigSuffix));
			String FTP_TYPE = Property.getValue("FTP_TYPE"+ ftpConfigSuffix);

			if ("SFTP".equalsIgnoreCase(FTP_TYPE)) {
				ftp = new SFTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
			} else {
				ftp = new FTPUtil(ftpServer, ftpPort, ftpUser, ftpPassword);
			}

			// Returns without touching the log table; the finally still counts down, and because
			// the path is not added to downloadedList, main lists it again next round.
			if (!ftp.isConnect()) {
				return;
			}

			// The path is split at the last '/', so /root/sys/a/DF_1001_x.dat gives ftpDir
			// /root/sys/a and fileName DF_1001_x.dat; a path without '/' makes substring throw,
			// which the catch below logs.
			String ftpDir = fullFileName.substring(0,
					fullFileName.lastIndexOf(LINUX_SEP));

			String fileName = fullFileName.substring(fullFileName
					.lastIndexOf(LINUX_SEP) + 1);
			String tmpFileName = fileName + ".tmp";
			String interCode = "";
			// The prefix is everything before the last underscore, so for DF_1001_x.dat the prefix
			// DF_1001 matches the pattern and gives interCode 1001; a non-matching prefix is used
			// as a config key instead. A name with no underscore, or one whose first underscore is
			// at index 0, leaves interCode empty.
			if(fileName.indexOf("_")>0){
				String preFix = fileName.substring(0, fileName.lastIndexOf("_"));
				if(preFix.matches("[D|M][F|I]_\\d+")){
					interCode = preFix.substring(preFix.lastIndexOf("_")+1);
				}else{
					interCode = Property.getValue(preFix);
				}
			}

			String dataDate = busiDate;
			String serialNumber = "0";

			// The status is keyed on file name only, so same-named files in different remote
			// directories share one row.
			String fileStatus = DBUtil.getFileStatus(connectionPool, fileName);
			boolean succFlag = false;
			String errCode = "";
			String errDesc = "";

			boolean tobeDownload = false;
			// An empty status means the file has never been seen; the row is inserted before
			// downloading so a failure can be recorded by the update below.
			if (ValueCheck.isTrimNullEmpty(fileStatus)) {

				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("FILE_NAME", fileName);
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

				tobeDownload = true;
				DownloadTraverseMain.setNewFileFlag(true);
			} else {
				// Failed or not-downloaded rows are retried; any other status counts as already
				// done.
				if (UtilData.FILE_STATUS.DOWNLOAD_FAILED.equals(fileStatus) || UtilData.FILE_STATUS.NOT_DOWNLOAD.equals(fileStatus)) {
					tobeDownload = true;
				} else {
					tobeDownload = false;
					logger.info("The file " + fullFileName+ " has been downloaded before.");
				}
			}

			// From here on, fileStatus holds the outcome to write back, not the looked-up status.
			fileStatus = "";
			if (tobeDownload) {

				logger.debug("Start to download " + fullFileName);
				// Downloading under the .tmp name keeps a partial file from appearing under the
				// real name.
				succFlag = ftp.downloadFile(fullFileName,stageDir, tmpFileName);
				if (succFlag) {

					logger.info("Download file " + fullFileName + " to "+ tmpFileName + " Successfully.");
					fileStatus = UtilData.FILE_STATUS.VALIDATE_SUCCESS;
					errCode = UtilData.ERR_CODE.ERR_0000;
					errDesc = "Download successful.";

					// An existing file of the same name is removed first, since File.renameTo can
					// fail when the target exists.
					File dFile = new File(stageDir + "/" + fileName);
					if (dFile.exists()) {
						dFile.delete();
					}
					File tmpFile = new File(stageDir + "/" + tmpFileName);
					boolean rename = tmpFile.renameTo(dFile);
					if (rename) {
						logger.info("Rename " + tmpFileName + " to normal Successfully.");
						
						// Runs only when property subSys_UnZip is Y; each extracted file gets its
						// own success row, and its interface code is looked up by the name without
						// its last extension, so abc.txt uses key abc.
						if(("Y").equals(Property.getValue(subSys + "_UnZip"))){ 
						    for(File file:ZipUtil.unZipFile(dFile, false)){
						    	String unzipFileName = file.getName();
						    	interCode = Property.getValue(unzipFileName.replaceFirst("\\.[^.]*$", ""));
						    	Map<String, String> paramMap = new HashMap<String, String>();
								paramMap.put("FILE_NAME", unzipFileName);
								paramMap.put("INTERFACE_CODE", interCode);
								paramMap.put("DATA_DATE", dataDate);
								paramMap.put("SERIAL_NUMBER", serialNumber);
								paramMap.put("FILE_TYPE", UtilData.FILE_TYPE.DAT_FILE);
								paramMap.put("REMOTE_PATH", ftpDir);
								paramMap.put("LOCAL_PATH", stageDir);
								paramMap.put("FILE_STATUS", fileStatus);
								paramMap.put("ERR_CODE", errCode);
								paramMap.put("EXCEPTION_INFO", errDesc);

								DBUtil.insertFileLog(connectionPool, paramMap);
						    }
						}
						
					} else {
						fileStatus = UtilData.FILE_STATUS.DOWNLOAD_FAILED;
						errCode = UtilData.ERR_CODE.ERR_2004;
						errDesc = "Rename the tmp file to normal failed.";
						logger.error(errCode + ": Rename " + tmpFileName+ " to normal failed.");	
					}
					
					// Only a renamed file joins downloadedList; download or rename failures stay
					// off it so main retries them.
					if(rename && !DownloadTraverseMain.downloadedList.contains(fullFileName)){
						DownloadTraverseMain.downloadedList.add(fullFileName);
					}
					
				} else {
					logger.error("Download file " + fullFileName + " to "+ tmpFileName + " failed.");
					fileStatus = UtilData.FILE_STATUS.DOWNLOAD_FAILED;
					errCode = UtilData.ERR_CODE.ERR_1006;
					errDesc = "There were errors during downloading.";
				}

				// Updates the row for this downloaded file by name and tenant; ACTUAL_LINE is set
				// to 0 because no lines are parsed here.
				StringBuffer sql = new StringBuffer();
				sql.append(" UPDATE INTERFACE_FILE_LOG ");
				sql.append(" SET FILE_STATUS='" + fileStatus + "'");
				sql.append(" ,ACTUAL_LINE=0");
				sql.append(" ,EXCEPTION_INFO='" + errDesc + "'");
				sql.append(" ,ERR_CODE='" + errCode + "'");
				// 文件名来自FTP目录，需转义单引号
				sql.append(" WHERE FILE_NAME = '" + fileName.replace("'", "''") + "'");
				sql.append(" AND TENANT_ID = '" + TENANT + "'");

				DBUtil.executeUpdate(connectionPool, sql.toString());
			} else {
				// Files already done are added so that main stops scheduling them.
				if(!DownloadTraverseMain.downloadedList.contains(fullFileName)){
					DownloadTraverseMain.downloadedList.add(fullFileName);
				}
			}

			ftp.disconnect();
			// The sleep delays the latch count-down by one second per file.
			Thread.sleep(1000);

		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error(e, e);
		} finally {
			if (ftp != null) {
				ftp.disconnect();
			}
			// Runs on every path, including the early return and any exception, so main's await
			// always gets all its counts.
			jobLatch.countDown();
			System.gc();
		}

	}

	public String getStageDir() {
		return stageDir;
	}

	public void setStageDir(String stageDir) {
		this.stageDir = stageDir;
	}

	public String getFullFileName() {
		return fullFileName;
	}

	public void setFullFileName(String fullFileName) {
		this.fullFileName = fullFileName;
	}

	public String getSubSys() {
		return subSys;
	}

	public void setSubSys(String subSys) {
		this.subSys = subSys;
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

}
