package com.jalnovia.commonutil;

/**
 * Process-wide helpers that the programs need before their settings are read.
 */
public class Util
{
    /**
     * The root of the local ETL tree, from the environment variable ETL_ROOT.
     * 
     * @return the value of ETL_ROOT, or null when it is not set
     */
    public static String getEtlRoot()
    {
        return System.getenv("ETL_ROOT");
    }
}
