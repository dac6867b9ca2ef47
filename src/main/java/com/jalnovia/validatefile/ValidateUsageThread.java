package com.jalnovia.validatefile;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.ConnectionPool;
import com.jalnovia.commonutil.GZIPUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.TraceLogUtil;
import com.jalnovia.commonutil.ValueCheck;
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

public class ValidateUsageThread implements Runnable
{

    private final static Logger logger = Logger.getLogger(ValidateUsageThread.class);

    private final static int SLEEP_TIME = Integer
            .valueOf(Property.getValue("SLEEP_TIME"));

    private static ConnectionPool connPool;

    // 本地文件名
    private File chkFile;

    // 暂存目录
    private String stagePath;

    private String sourcePath;

    private String badPath;

    private String corruptionPath;

    private CountDownLatch jobLatch;

    public ValidateUsageThread(ConnectionPool connPool, File chkFile, String stagePath, String sourcePath, String badPath,
            String corruptionPath, CountDownLatch jobLatch)
    {
        setConnPool(connPool);
        setChkFile(chkFile);
        setBadPath(badPath);
        setCorruptionPath(corruptionPath);
        setSourcePath(sourcePath);
        setStagePath(stagePath);
        setJobLatch(jobLatch);
    }

    @Override
    public void run()
    {
        try
        {
            if (chkFile.exists())
            {
                boolean successFlag = true;
                boolean dataFileExistFlag = false;
                int initLength = 102400;
                StringBuffer badFileContentBuffer = new StringBuffer(initLength);
                File badFile = new File(badPath + UtilData.FILE_SEPARATOT.SEPARATOR
                        + chkFile.getName().replace(".CHK", ".BAD"));
                ArrayList<String> tosrcpathFileName = new ArrayList<String>();
                String fileName = "";
                boolean emptyCheckFileFlag = true;

                if (badFile.exists())
                {
                    badFile.delete();
                }

                BufferedReader br = null;
                try
                {
                    String chkFileLineContent = null;
                    br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(chkFile), "utf-8"));
                    while ((chkFileLineContent = br.readLine()) != null)
                    {
                        if (ValueCheck.isTrimNullEmpty(chkFileLineContent))
                        {
                            continue;
                        }
                        if (badFileContentBuffer.length() > initLength)
                        {
                            Util.appendContent(badFileContentBuffer.toString(), badFile);
                            badFileContentBuffer = null;
                            badFileContentBuffer = new StringBuffer(initLength);
                        }

                        emptyCheckFileFlag = false;

                        String datErrCode = UtilData.ERR_CODE.ERR_0000;
                        String datDes = "OK";

                        String[] content = chkFileLineContent.split(
                                String.valueOf('\u0005'));
                        fileName = content[0].split("\\.")[0];
                        // a size or line count missing from the line, or not a number, is -1: it matches no file
                        long fileSize = content.length > 2 && content[1].matches("\\d+") ? Long.parseLong(content[1]) : -1;
                        int fileRecords = content.length > 2 && content[2].matches("\\d+") ? Integer.parseInt(content[2]) : -1;
                        String zipFileName = stagePath + UtilData.FILE_SEPARATOT.SEPARATOR
                                + fileName + ".DAT.gz";
                        File zipFile = new File(zipFileName);
                        long dataFileSize = 0;
                        int dataFileRecords = 0;
                        if (zipFile.exists())
                        {
                            dataFileExistFlag = true;
                            if (GZIPUtil.uncompressGZIPFile(zipFile))
                            {
                                String dataFileName = zipFileName.replace(".DAT.gz", ".DAT");
                                File dataFile = new File(dataFileName);
                                if (dataFile.exists())
                                {
                                    dataFileExistFlag = true;
                                    dataFileSize = dataFile.length();
                                    dataFileRecords = Util.getNum(dataFile);
                                    if (fileSize != dataFileSize)
                                    {
                                        datErrCode = UtilData.ERR_CODE.ERR_1003;
                                        datDes = "File size is different with the validation files.";
                                        badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                                + " " + dataFile.getName()
                                                + '\u0005' + "ERR_1003"
                                                + '\u0005' + datDes + "\n");

                                        logger.error(dataFile.getName()
                                                + '\u0005' + datErrCode
                                                + '\u0005' + datDes);
                                        successFlag = false;
                                        TraceLogUtil.trackLog("ERR_105", 13, dataFile.getName() + ": " + datDes);
                                    }
                                    if (fileRecords != dataFileRecords)
                                    {
                                        datErrCode = UtilData.ERR_CODE.ERR_1002;
                                        datDes = "Record count is different with the validation files.";
                                        badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                                + " " + dataFile.getName()
                                                + '\u0005' + "ERR_1002"
                                                + '\u0005' + datDes + "\n");

                                        logger.error(dataFile.getName()
                                                + '\u0005' + datErrCode
                                                + '\u0005' + datDes);
                                        successFlag = false;
                                        TraceLogUtil.trackLog("ERR_106", 13, dataFile.getName() + ": " + datDes);
                                    }
                                }
                                else
                                {
                                    successFlag = false;
                                    datErrCode = UtilData.ERR_CODE.ERR_1000;
                                    datDes = "Uncompressed data file not exist.";
                                    badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                            + " " + dataFile.getName()
                                            + '\u0005' + "ERR_1000"
                                            + '\u0005' + datDes + "\n");

                                    logger.error(dataFile.getName() + '\u0005'
                                            + datErrCode + '\u0005' + datDes);
                                    TraceLogUtil.trackLog("ERR_107", 13, dataFile.getName() + ": " + datDes);
                                    continue;
                                }
                                if (!successFlag)
                                {
                                    logger.error("Move file " + dataFile.getName() + " to " + corruptionPath);
                                    Util.moveFile(dataFile, corruptionPath);

                                }
                                else
                                {
                                    tosrcpathFileName.add(dataFile.getName());
                                }
                            }
                            else
                            {
                                successFlag = false;
                                datErrCode = UtilData.ERR_CODE.ERR_1001;
                                datDes = "Uncompress data file error.";
                                badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                        + " " + fileName
                                        + '\u0005' + "ERR_1001"
                                        + '\u0005' + datDes + "\n");

                                logger.error(fileName + '\u0005' + datErrCode
                                        + '\u0005' + datDes);
                                logger.error("Move file " + zipFile.getName() + " to " + corruptionPath);
                                TraceLogUtil.trackLog("ERR_108", 13, zipFile.getName() + ": " + datDes);
                                Util.moveFile(zipFile, corruptionPath);
                                
                            }
                        }
                        else
                        {
                            successFlag = false;
                            datErrCode = UtilData.ERR_CODE.ERR_1000;
                            datDes = "Compressed data file not exist.";
                            badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                    + " " + zipFile.getName()
                                    + '\u0005' + "ERR_1000"
                                    + '\u0005' + datDes + "\n");

                            logger.error(zipFile.getName() + '\u0005' + datErrCode
                                    + '\u0005' + datDes);
                            TraceLogUtil.trackLog("ERR_109", 13, zipFile.getName() + ": " + datDes);
                            
                        }
                    }
                    if (br != null)
                    {
                        br.close();
                        br = null;
                    }

                    if (emptyCheckFileFlag)
                    {
                        String chkErrCode = UtilData.ERR_CODE.ERR_2000;
                        String chkDes = "No record in the validation file.";
                        logger.error("No record in " + chkFile.getName());
                        logger.error("Move file " + chkFile.getName() + " to" + corruptionPath);
                        TraceLogUtil.trackLog("ERR_110", 13, "No record in " + chkFile.getName());                        
                        Util.moveFile(chkFile, corruptionPath);
                    }
                    else if (!dataFileExistFlag)
                    {
                        String chkErrCode = UtilData.ERR_CODE.ERR_2002;
                        String chkDes = "No data file exists.";
                        badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                + " " + "ERR_" + chkErrCode
                                + '\u0005' + chkDes + "\n");
                        
                        logger.error("Move file " + chkFile.getName() + " to " + corruptionPath);
                        TraceLogUtil.trackLog("ERR_111", 13, "No data file exist. " + chkFile.getName());                        
                        Util.moveFile(chkFile, corruptionPath);
                    }
                    else if (successFlag)
                    {
                        String chkErrCode = UtilData.ERR_CODE.ERR_0000;
                        String chkDes = "PASS";
                        //移动通过校验的文件
                        for (int j = 0; j < tosrcpathFileName.size(); j++)
                        {
                            logger.info("Move file " + tosrcpathFileName.get(j) + " to " + sourcePath);
                            Util.moveFile(new File(stagePath + System.getProperty("file.separator")
                                    + tosrcpathFileName.get(j)), sourcePath);
                        }
                        logger.info("Move file " + chkFile.getName() + " to " + sourcePath);
                        Util.moveFile(chkFile, sourcePath);
                    }
                    else
                    {
                        String chkErrCode = UtilData.ERR_CODE.ERR_2003;
                        String chkDes = "Some data files validate failed.";
                        //移动未通过校验的文件
                        for (int j = 0; j < tosrcpathFileName.size(); j++)
                        {
                            logger.error("Move file " + tosrcpathFileName.get(j) + " to " + corruptionPath);
                            Util.moveFile(new File(stagePath + System.getProperty("file.separator")
                                    + tosrcpathFileName.get(j)), corruptionPath);
                        }

                        badFileContentBuffer.append(CommonDate.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss")
                                + " " + fileName
                                + '\u0005' + "ERR_" + chkErrCode
                                + '\u0005' + chkDes + "\n");
                        
                        logger.error(chkDes); 
                        logger.error("Move file " + chkFile.getName() + " to " + corruptionPath);
                        Util.moveFile(chkFile, corruptionPath);
                    }

                }
                catch (IOException e)
                {
                    String chkErrCode = UtilData.ERR_CODE.ERR_2005;
                    String chkDes = "Failed to read the content of the CHK file.";
                    logger.error(chkErrCode + ": " + chkDes);  
                    TraceLogUtil.trackLog("ERR_103", 13, chkFile.getName() + ": " + chkDes);
                }
                finally
                {
                    if (br != null)
                    {
                        br.close();
                        br = null;
                    }
                }

                if (badFileContentBuffer.length() > 0)
                {
                    Util.appendContent(badFileContentBuffer.toString(), badFile);

                }

                Thread.sleep(SLEEP_TIME * 1000);
            }
            else
            {
                logger.error("Local file " + chkFile.getName() + " not exist.");
                TraceLogUtil.trackLog("ERR_113", 13, "Local file " + chkFile.getName() + " not exist.");
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
            logger.error(e, e);
        }
        finally
        {
            jobLatch.countDown();
            System.gc();
        }
    }

    public File getChkFile()
    {
        return chkFile;
    }

    public void setChkFile(File chkFile)
    {
        this.chkFile = chkFile;
    }

    public String getStagePath()
    {
        return stagePath;
    }

    public void setStagePath(String stagePath)
    {
        this.stagePath = stagePath;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath)
    {
        this.sourcePath = sourcePath;
    }

    public String getBadPath()
    {
        return badPath;
    }

    public void setBadPath(String badPath)
    {
        this.badPath = badPath;
    }

    public String getCorruptionPath()
    {
        return corruptionPath;
    }

    public void setCorruptionPath(String corruptionPath)
    {
        this.corruptionPath = corruptionPath;
    }

    public static ConnectionPool getConnPool()
    {
        return connPool;
    }

    public static void setConnPool(ConnectionPool connPool)
    {
        ValidateUsageThread.connPool = connPool;
    }

    public CountDownLatch getJobLatch()
    {
        return jobLatch;
    }

    public void setJobLatch(CountDownLatch jobLatch)
    {
        this.jobLatch = jobLatch;
    }

}
