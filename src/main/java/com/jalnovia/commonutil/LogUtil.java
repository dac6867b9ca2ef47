/*
 * Resets log4j and rebuilds it for one run. The root logger, at INFO, writes to the console and,
 * if the file opens, to a log file under the ETL root, while loggers under com.jalnovia are
 * lowered to DEBUG.
 */
package com.jalnovia.commonutil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets up log4j for one run: the console and $ETL_ROOT/log/&lt;subSys&gt;/&lt;busiDate&gt;/&lt;name&gt;.log.
 */
public class LogUtil
{
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] %c{1} - %m%n";

    public static void init(String subSys, String busiDate, String name)
    {
        // Clearing the old configuration first means a second call replaces the appenders instead
        // of adding more, so lines are not written twice.
        LogManager.resetConfiguration();
        PatternLayout layout = new PatternLayout(PATTERN);
        Logger root = Logger.getRootLogger();
        root.setLevel(Level.INFO);
        root.addAppender(new ConsoleAppender(layout));

        String logDir = Util.getEtlRoot() + File.separator + "log" + File.separator + subSys + File.separator + busiDate;
        new File(logDir).mkdirs();
        try
        {
            // The true flag opens the file for appending, so reruns for the same date add to one
            // log.
            root.addAppender(new FileAppender(layout, logDir + File.separator + name + ".log", true));
        }
        catch (IOException e)
        {
            root.error("Failed to open the log file under " + logDir + ": " + e.getMessage());
        }
        Logger.getLogger("com.jalnovia").setLevel(Level.DEBUG);
    }
}
