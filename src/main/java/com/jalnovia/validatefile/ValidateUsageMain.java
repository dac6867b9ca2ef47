/*
 * Runs the validation stage for one sub-system and business date until a deadline, checking each
 * CHK file in a staging directory against its data files. It checks the three arguments, loads
 * config and logging, builds the tenant directory paths and creates the output ones. It then
 * loops: each pass lists the CHK files and hands each to a ValidateUsageThread on a fixed pool,
 * then waits on a shared latch until all finish; with no CHK files it sleeps. The loop ends on the
 * deadline or on interruption, and the pool is always shut down.
 */
package com.jalnovia.validatefile;

import com.jalnovia.commonutil.CommonDate;
import com.jalnovia.commonutil.LogUtil;
import com.jalnovia.commonutil.Property;
import com.jalnovia.commonutil.Util;
import com.jalnovia.util.UtilData;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ValidateUsageMain
{

    private static Logger logger = Logger.getLogger(ValidateUsageMain.class);

    private static String ETL_ROOT = Util.getEtlRoot();

    private static String TENANT;

    private static String SEP = UtilData.FILE_SEPARATOT.SEPARATOR;

    private static String STAGE = "staging";

    private static String SOURCE = "source";

    private static String BAD = "bad";

    private static String CORRUPTION = "corruption";

    private static int SLEEP_TIME;

    private static int VALIDATE_THREAD_NUM;

    private static int ERR_PARAM = Integer.parseInt(UtilData.ERR_CODE.ERR_99);

    public static void main(String[] args)
    {
        // Taken before the argument checks; each pass checks the deadline against the last check
        // time, then moves it forward to the current time.
        String startTime = CommonDate.getFormatDate("HHmmss");

        if (args.length != 3)
        {
            System.out.println("The number of parameter is not correct: busiDate subSys deadline");
            System.exit(ERR_PARAM);
        }

        String busiDate = args[0];
        String subSys = args[1];
        String deadline = args[2];
        // 参数日期格式校验
        if (!busiDate.matches(UtilData.PARAM_PATTERN.YYYYMMDD)
                && !busiDate.matches(UtilData.PARAM_PATTERN.YYYYMM))
        {
            System.out.println("The parameter busiDate " + busiDate + " is wrong.");
            System.exit(ERR_PARAM);
        }
        if (!deadline.matches(UtilData.PARAM_PATTERN.DEADLINE))
        {
            System.out.println("The parameter deadline " + deadline + " is wrong.");
            System.exit(ERR_PARAM);
        }

        System.setProperty("file.encoding", "UTF-8");

        try
        {
            Property.init("config");
        }
        catch (IOException e)
        {
            System.out.println("Config file init error.");
            System.exit(ERR_PARAM);
        }

        // Config must load before this line, since the tenant, sleep time and thread count all
        // come from it.
        LogUtil.init(subSys, busiDate, "validate");

        TENANT = Property.getValue("TENANT");
        // A missing or non-numeric value throws NumberFormatException, which nothing here catches,
        // so the run ends before any directory is made.
        SLEEP_TIME = Integer.valueOf(Property.getValue("SLEEP_TIME"));
        VALIDATE_THREAD_NUM = Integer.valueOf(Property.getValue("VALIDATE_THREAD_NUM"));

        // With SEP "/", tenant "t1" and subSys "abc", staging becomes
        // ETL_ROOT/t1/staging/abc/<busiDate>; the other paths differ only in their third segment.
        String stagingPath = ETL_ROOT + SEP + TENANT + SEP + STAGE + SEP + subSys + SEP + busiDate;
        String sourcePath = ETL_ROOT + SEP + TENANT + SEP + SOURCE + SEP + subSys + SEP + busiDate;
        String badPath = ETL_ROOT + SEP + TENANT + SEP + BAD + SEP + subSys + SEP + busiDate;
        // This bad/staging path is the one handed to each job as its directory for .BAD files.
        String badStagingPath = ETL_ROOT + SEP + TENANT + SEP + BAD + SEP + STAGE + SEP + subSys + SEP + busiDate;
        String corruptionPath = ETL_ROOT + SEP + TENANT + SEP + CORRUPTION + SEP + subSys + SEP + busiDate;

        File dir = new File(sourcePath);
        if (!dir.exists())
        {
            logger.debug("Create local directory:" + sourcePath);
            dir.mkdirs();
        }
        dir = new File(badPath);
        if (!dir.exists())
        {
            logger.debug("Create local directory:" + badPath);
            dir.mkdirs();
        }
        dir = new File(badStagingPath);
        if (!dir.exists())
        {
            logger.debug("Create local directory:" + badStagingPath);
            dir.mkdirs();
        }
        dir = new File(corruptionPath);
        if (!dir.exists())
        {
            logger.debug("Create local directory:" + corruptionPath);
            dir.mkdirs();
        }

        logger.debug("Create a thread pool at the beginning of validate process.");

        // Newly started; a size of zero or less makes newFixedThreadPool throw
        // IllegalArgumentException.
        ExecutorService pool = Executors.newFixedThreadPool(VALIDATE_THREAD_NUM);
        try
        {
            // 超期退出校验
            while (true)
            {
                String endTime = CommonDate.getFormatDate("HHmmss");
                if (com.jalnovia.util.Util.isTimeToOut(startTime, endTime, deadline))
                {
                    logger.info(deadline + " to time out.");
                    // Returning from inside try still runs the finally block, so the pool is shut
                    // down.
                    return;
                }
                startTime = endTime;
                File[] chkFileList = com.jalnovia.util.Util.getLocalChkFileList(stagingPath);

                logger.debug("Get CHK files from " + stagingPath);

                if (chkFileList != null && chkFileList.length != 0)
                {
                    // Its count equals the file count and each job counts down in its own finally,
                    // so await returns only after every job of this pass has ended; the next pass
                    // cannot list a CHK file that is still being handled.
                    CountDownLatch jobLatch = new CountDownLatch(chkFileList.length);
                    for (int k = 0; k < chkFileList.length; k++)
                    {
                        logger.debug("Create a thread for " + chkFileList[k]);
                        ValidateUsageThread validateUsageThread = new ValidateUsageThread(null, chkFileList[k],
                                stagingPath, sourcePath, badStagingPath, corruptionPath, jobLatch);
                        Thread thread = new Thread(validateUsageThread);
                        // The pool calls this Thread's run, which runs the job on a pool thread.
                        pool.execute(thread);
                    }
                    jobLatch.await();
                }
                else
                {
                    logger.info(
                            "No CHK file was found in " + stagingPath + ", sleep " + SLEEP_TIME + " seconds to continue.");
                    // SLEEP_TIME is in seconds; for example 30 gives a 30000 ms pause before the
                    // next listing.
                    Thread.sleep(SLEEP_TIME * 1000);
                }
            }
        }
        catch (InterruptedException e)
        {
            logger.error(e.getMessage());
            logger.error(e, e);
        }
        finally
        {
            logger.debug("Exit validate.");
            // shutdown lets jobs already submitted finish but does not wait for them.
            pool.shutdown();
            System.gc();
        }
    }

}
