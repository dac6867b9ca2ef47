package com.jalnovia.commonutil;

import org.apache.log4j.Logger;

/**
 * Records tracking events (an error code, its level and a message) through log4j.
 */
public class TraceLogUtil
{
    private static Logger logger = Logger.getLogger(TraceLogUtil.class);

    public static void trackLog(String code, int level, String message)
    {
        logger.warn("TRACK " + code + " level=" + level + " " + message);
    }
}
