/*
 * Validates one CHK file against the gzip data files it lists, records each outcome in
 * INTERFACE_FILE_LOG, and moves the files from staging to the source or corruption folder. The
 * constructor only stores the paths, the JDBC pool and the round's CountDownLatch. run does all
 * the work and counts the latch down exactly once on every path, so ValidateMain can start its
 * next round. Each CHK line is checked and its row updated on its own; then three flags gathered
 * across all lines decide the CHK file's status, while error lines collect in a buffer that is
 * appended to a .BAD file. The static settings are read from Property when the class loads, so
 * Property.init has to run first.
 */
package com.jalnovia.validatefile;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.GZIPUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.TraceLogUtil;
import com.jalnovia.commonutil.ValueCheck;
import com.jalnovia.util.DBUtil;
import com.jalnovia.util.Util;
import com.jalnovia.util.UtilData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class ValidateThread implements Runnable {
	private static final Logger logger = Logger.getLogger(ValidateThread.class);
	private static final int SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
	private static final String TENANT = Property.getValue("TENANT");
	private static final boolean isUseHDFS = "Y"
			.equalsIgnoreCase(Property.getValue("USE_HDFS"));
	/**
	 * connPool is static and set by every constructor, so all instances use the pool passed most
	 * recently; ValidateMain passes the same pool to all of them.
	 */
	private static ConnectionPool connPool;
	private File chkFile;
	private String stagePath;
	private String sourcePath;
	/**
	 * Receives ValidateMain's bad/staging folder; this CHK file's .BAD report is written under it.
	 */
	private String badPath;
	private String corruptionPath;
	private CountDownLatch jobLatch;

	public ValidateThread(ConnectionPool connPool, File chkFile,
			String stagePath, String sourcePath, String badPath,
			String corruptionPath, CountDownLatch jobLatch) {
		this.setConnPool(connPool);
		this.setChkFile(chkFile);
		this.setBadPath(badPath);
		this.setCorruptionPath(corruptionPath);
		this.setSourcePath(sourcePath);
		this.setStagePath(stagePath);
		this.setJobLatch(jobLatch);
	}

	public void run() {
		try {
			if (chkFile.exists()) {
				//1.创建内存里的一些数据，比如标志位等等
				boolean successFlag = true;     //封装一个成功的封装位，一般情况下有这种需求都是，只要每条有不成功的这里就告知，让结果是FAIL
				// dataFileExistFlag becomes true once any listed .DAT.gz is found, and
				// emptyCheckFileFlag stays true only if every line is blank; together with
				// successFlag they choose the CHK status after the loop.
				boolean dataFileExistFlag = false;
				int initLength = 102400;
				StringBuffer badFileContentBuffer = new StringBuffer(initLength);
				ArrayList<String> tosrcpathFileName = new ArrayList<String>();         //封装校验完最终存到source文件内的文件名
				String fileName = "";
				boolean emptyCheckFileFlag = true;              //校验检验文件是否空的
				//2.生成坏表记录文件，如果已经存在了，先删除
				String badFile = badPath + UtilData.FILE_SEPARATOT.SEPARATOR + chkFile.getName().replace(".CHK", ".BAD");
				Util.deleteFile(badFile, isUseHDFS);
				BufferedReader br = null;
				String chkFileStatus;
				String chkErrCode;
				String chkDes;
				try {
					//3.开几一个BufferedReader去读检验文件，一行一行读
					String chkFileLineContent = null;
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(chkFile), "utf-8"));
					//3.1逐行读检验文件，每行代表每个DAT校验比较的情况
					while ((chkFileLineContent = br.readLine()) != null) {
						//3.2先读判断读出来的行是否为空
						if (ValueCheck.isTrimNullEmpty(chkFileLineContent)) {
							//为空，跳过
							continue;
						}
						//3.3初始化坏文件内容信息的StringBuffer，先判断内存中存了多少，超过initLength就先写出
						if (badFileContentBuffer.length() > initLength) {
							//不单个读，先在内存中append，最后一起追加
							Util.appendContent(badFileContentBuffer
									.toString(), badFile, isUseHDFS);
							badFileContentBuffer = null;
							badFileContentBuffer = new StringBuffer(initLength);
						}
						//3.4先进来了肯定是有行的
						emptyCheckFileFlag = false;
						//3.5定义后面需要用到的变量，当然可以分开定义一遍
						String datErrCode = UtilData.ERR_CODE.ERR_0000;
						String datDes = "OK";
						String fileStatus = UtilData.FILE_STATUS.VALIDATE_SUCCESS;
						//3.6开始将每行以ASCII码5分开
						String[] content = chkFileLineContent.split(String.valueOf((char) 5));
						//3.7获取数据文件名字，这个log信息要
						fileName = content[0].split("\\.")[0];
						//3.8获取数据文件信息，理论大小和理论记录行
						// a size or line count missing from the line, or not a number, is -1: it matches no file
						long fileSize = content.length > 2 && content[1].matches("\\d+") ? Long.parseLong(content[1]) : -1;
						// Both values require a third field, so a line with only two fields loses
						// its size as well.
						int fileRecords = content.length > 2 && content[2].matches("\\d+") ? Integer.parseInt(content[2]) : -1;
						//3.9设置gz压缩文件名，并实例化到内存中
						String zipFileName = stagePath + UtilData.FILE_SEPARATOT.SEPARATOR + fileName + ".DAT.gz";
						File zipFile = new File(zipFileName);
						//3.10创建初始数据文件信息，实际大小和实际记录行，解压成dat文件后再取值
						long dataFileSize = 0;
						int dataFileRecords = 0;
						//3.11判断gz压缩文件存不存在，存在的话就解压，解压失败直接不管内部的dat文件了。不存在就还有下面的逻辑处理
						if (zipFile.exists()) {
							dataFileExistFlag = true;
							if (GZIPUtil.uncompressGZIPFile(zipFile)) {
								// On success the .DAT is expected beside the archive, with the
								// same name minus .gz.
								String dataFileName = zipFileName.replace(".DAT.gz", ".DAT");
								File dataFile = new File(dataFileName);
								if (dataFile.exists()) {
									dataFileExistFlag = true;
									dataFileSize = dataFile.length();
									dataFileRecords = Util.getNum(dataFile);
									// The size check and the record check are independent, so both
									// can fail and add two BAD lines; datErrCode and datDes then
									// keep the last failure, the record count.
									if (fileSize != dataFileSize) {
										datErrCode = UtilData.ERR_CODE.ERR_1003;
										datDes = "File size is different with the validation files.";
										badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
														+ " "
														+ dataFile.getName()
														+ (char) 5
														+ "ERR_"
														+ datErrCode
														+ (char) 5
														+ datDes + "\n");
										logger.error(dataFile.getName()
												+ (char) 5
												+ datErrCode + (char) 5
												+ datDes);
										fileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
										successFlag = false;
										TraceLogUtil.trackLog("ERR_105", 13, dataFile.getName() + ": " + datDes);
									}
									if (fileRecords != dataFileRecords) {
										datErrCode = UtilData.ERR_CODE.ERR_1002;
										datDes = "Record count is different with the validation files.";
										badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
														+ " "
														+ dataFile.getName()
														+ (char) 5
														+ "ERR_"
														+ datErrCode
														+ (char) 5
														+ datDes + "\n");
										logger.error(dataFile.getName()
												+ (char) 5
												+ datErrCode + (char) 5
												+ datDes);
										fileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
										successFlag = false;
										TraceLogUtil.trackLog("ERR_106", 13, dataFile.getName() + ": " + datDes);
									}
									// successFlag covers every line read so far, not just this
									// one, so after any earlier failure even a .DAT that passed
									// both checks is moved to corruption here.
									if(!successFlag){
										logger.error("Move file " + dataFile.getName() + " to " 
												+ (isUseHDFS ? "hdfs:" : "") + corruptionPath);
										Util.moveFile(dataFile,corruptionPath,isUseHDFS);
									}else{
										// Passing .DAT names are held here; they move only after
										// the whole CHK file has been judged.
										tosrcpathFileName.add(dataFile.getName());
									}
								} else {
									// The archive unpacked but no .DAT appeared; nothing is moved
									// in this case.
									successFlag = false;
									fileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
								
									datErrCode = UtilData.ERR_CODE.ERR_1000;
									datDes = "Uncompressed data file not exist.";
									badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
													+ " "
													+ dataFile.getName()
													+ (char) 5
													+ "ERR_1000"
													+ (char) 5
													+ datDes + "\n");
									logger.error(dataFile.getName()
											+ (char) 5 + datErrCode
											+ (char) 5 + datDes);
									TraceLogUtil.trackLog("ERR_107", 13, dataFile.getName() + ": " + datDes);
								}
							} else {
								// A failed unpack sends the .gz itself to corruption, and the BAD
								// line names the bare fileName.
								successFlag = false;
								fileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
								datErrCode = UtilData.ERR_CODE.ERR_1001;
								datDes = "Uncompress data file error.";
								badFileContentBuffer.append(CommonDate.date2Str(
												new Date(),
												"yyyy-MM-dd HH:mm:ss")
												+ " "
												+ fileName
												+ (char) 5
												+ "ERR_"
												+ datErrCode
												+ (char) 5
												+ datDes
												+ "\n");
								logger.error(fileName + (char) 5 + datErrCode
										+ (char) 5 + datDes);
								logger.error("Move file " + zipFile.getName() + " to " 
										+ (isUseHDFS ? "hdfs:" : "") + corruptionPath);
								TraceLogUtil.trackLog("ERR_108", 13, zipFile.getName() + ": " + datDes);
								Util.moveFile(zipFile,corruptionPath,isUseHDFS);
								
							}
						} else {
							// A missing archive fails this line but leaves dataFileExistFlag
							// unchanged, so ERR_2002 is reached only when no line's archive
							// exists.
							successFlag = false;
							fileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
							datErrCode = UtilData.ERR_CODE.ERR_1000;
							datDes = "Compressed data file not exist.";
							badFileContentBuffer.append(CommonDate
									.date2Str(new Date(),
											"yyyy-MM-dd HH:mm:ss")
									+ " "
									+ zipFile.getName()
									+ (char) 5
									+ "ERR_1000"
									+ (char) 5
									+ datDes
									+ "\n");
							logger.error(zipFile.getName() + (char) 5 + datErrCode + (char) 5 + datDes);
							TraceLogUtil.trackLog("ERR_109", 13, zipFile.getName() + ": " + datDes);
						}
						// 更新单条记录的状态
						StringBuffer sql = new StringBuffer();
						sql
								.append(" UPDATE INTERFACE_FILE_LOG ");
						sql.append(" SET FILE_STATUS='" + fileStatus + "'");
						sql.append(" ,THEORETICAL_LINE=" + fileRecords);
						sql.append(" ,THEORETICAL_SIZE=" + fileSize);
						sql.append(" ,ACTUAL_LINE=" + dataFileRecords);
						sql.append(" ,ACTUAL_SIZE=" + dataFileSize);
						sql.append(" ,EXCEPTION_INFO='" + datDes + "'");
						sql.append(" ,ERR_CODE='" + datErrCode + "'");
						sql.append(" WHERE FILE_NAME LIKE '" + fileName.replace("'", "''")
								+ ".DAT%'");
						sql.append(" AND TENANT_ID = '" + TENANT + "'");
						DBUtil.executeUpdate(connPool, sql.toString());
					}// end 逐行读结束，一个校验文件里面的所有逻辑
					if (br != null) {
						br.close();
						br = null;
					}
					// 根据校验结果确定校验文件的状态
					if (emptyCheckFileFlag) {
						chkFileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
						chkErrCode = UtilData.ERR_CODE.ERR_2000;
						chkDes = "No record in the validation file.";
						logger.error("No record in " + chkFile.getName());
						logger.error("Move file " + chkFile.getName() + " to" 
								+ (isUseHDFS ? "hdfs:" : "") + corruptionPath);
						TraceLogUtil.trackLog("ERR_110", 13, "No record in " + chkFile.getName());
						Util.moveFile(chkFile, corruptionPath, isUseHDFS);
					} else if (!dataFileExistFlag) {
						chkFileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
						chkErrCode = UtilData.ERR_CODE.ERR_2002;
						chkDes = "No data file exists.";
						badFileContentBuffer.append(CommonDate
								.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
								+ " ERR_" + chkErrCode + (char) 5 + chkDes
								+ "\n");
						logger.error("Move file " + chkFile.getName() + " to " 
								+ (isUseHDFS ? "hdfs:" : "") + corruptionPath);
						TraceLogUtil.trackLog("ERR_111", 13, "No data file exist. " + chkFile.getName());
						Util.moveFile(chkFile, corruptionPath, isUseHDFS);
					} else if (successFlag) {
						chkFileStatus = UtilData.FILE_STATUS.VALIDATE_SUCCESS;
						chkErrCode = UtilData.ERR_CODE.ERR_0000;
						chkDes = "PASS";
						//在校验文件逐条校验结束后，这里把校验通过，待移动到source中的文件遍历
						for(int j=0;j<tosrcpathFileName.size();j++){
							logger.info("Move file " + tosrcpathFileName.get(j) + " to " + (isUseHDFS ? "HDFS:" : "") + sourcePath);
							Util.moveFile(new File(stagePath+System.getProperty("file.separator")+tosrcpathFileName.get(j)), sourcePath, isUseHDFS);
						}
						logger.info("Move file " + chkFile.getName() + " to " 
						+ (isUseHDFS ? "hdfs:" : "") + sourcePath);
						Util.moveFile(chkFile, sourcePath, isUseHDFS);
						
					} else {
						// Mixed result: the .DAT files that passed their own checks also go to
						// corruption, and the summary BAD line uses fileName from the last
						// non-blank line.
						chkFileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
						chkErrCode = UtilData.ERR_CODE.ERR_2003;
						chkDes = "Some data files validate failed.";
						//在校验文件逐条校验结束后，这里把单条校验通过的文件也移动到corruption中
						for(int j=0;j<tosrcpathFileName.size();j++){
							logger.error("Move file " + tosrcpathFileName.get(j) + " to " 
									+ (isUseHDFS ? "hdfs:" : "") + corruptionPath);
							Util.moveFile(new File(stagePath+System.getProperty("file.separator")+tosrcpathFileName.get(j)),corruptionPath, isUseHDFS);
							}
						badFileContentBuffer.append(CommonDate
								.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
								+ " "
								+ fileName
								+ (char) 5
								+ "ERR_"
								+ chkErrCode
								+ (char) 5
								+ chkDes
								+ "\n");
						logger.error(chkDes);
						logger.error("Move file " + chkFile.getName() + " to " 
								+ (isUseHDFS ? "hdfs:" : "") + corruptionPath);
						Util.moveFile(chkFile, corruptionPath, isUseHDFS);
						
					}
				} catch (IOException e) {
					chkFileStatus = UtilData.FILE_STATUS.VALIDATE_FAILED;
					chkErrCode = UtilData.ERR_CODE.ERR_2005;
					chkDes = "Failed to read the content of the CHK file.";
					logger.error(chkErrCode + ": " +  chkDes);
					TraceLogUtil.trackLog("ERR_103", 13, chkFile.getName() + ": " +  chkDes);
				} finally {
					if (br != null) {
						br.close();
						br = null;
					}
				}
				// 更新校验文件的状态
				StringBuffer sqlbuffer = new StringBuffer();
				sqlbuffer.append(" UPDATE INTERFACE_FILE_LOG ");
				sqlbuffer.append(" SET FILE_STATUS='" + chkFileStatus + "'");
				sqlbuffer.append(" ,EXCEPTION_INFO='" + chkDes + "'");
				sqlbuffer.append(" ,ERR_CODE='" + chkErrCode + "'");
				sqlbuffer.append(" WHERE FILE_NAME = '" + chkFile.getName().replace("'", "''")
						+ "'");
				sqlbuffer.append(" AND TENANT_ID = '" + TENANT + "'");
				DBUtil.executeUpdate(connPool, sqlbuffer.toString());
				// Whatever is still buffered after the last flush is appended now; if no error was
				// ever recorded nothing is written, so the .BAD file may not exist.
				if (badFileContentBuffer.length() > 0) {
					Util.appendContent(badFileContentBuffer.toString(),
							badFile, isUseHDFS);
				}
				// The sleep comes before the finally block counts the latch down, so each
				// ValidateMain round waits at least SLEEP_TIME seconds.
				Thread.sleep(SLEEP_TIME * 1000);
			} else {
				logger.error("Local file " + chkFile.getName() + " not exist.");
				TraceLogUtil.trackLog("ERR_113", 13, "Local file " + chkFile.getName() + " not exist.");
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error(e, e);
		} finally {
			// Counting down in finally releases ValidateMain's await even when this task fails.
			jobLatch.countDown();
			System.gc();
		}
	}

	public File getChkFile() {
		return chkFile;
	}

	public void setChkFile(File chkFile) {
		this.chkFile = chkFile;
	}

	public String getStagePath() {
		return stagePath;
	}

	public void setStagePath(String stagePath) {
		this.stagePath = stagePath;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getBadPath() {
		return badPath;
	}

	public void setBadPath(String badPath) {
		this.badPath = badPath;
	}

	public String getCorruptionPath() {
		return corruptionPath;
	}

	public void setCorruptionPath(String corruptionPath) {
		this.corruptionPath = corruptionPath;
	}

	public static ConnectionPool getConnPool() {
		return connPool;
	}

	/**
	 * Static setter called from the constructor, so it replaces the pool for every instance.
	 */
	public static void setConnPool(ConnectionPool connPool) {
		ValidateThread.connPool = connPool;
	}

	public CountDownLatch getJobLatch() {
		return jobLatch;
	}

	public void setJobLatch(CountDownLatch jobLatch) {
		this.jobLatch = jobLatch;
	}
}
