package com.jalnovia.commonutil;

/**
 * String checks.
 */
public class ValueCheck
{
    /**
     * @return true when the value is null or has no characters
     */
    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * @return true when the value is null or holds only white space
     */
    public static boolean isTrimEmpty(String value)
    {
        return value == null || value.trim().length() == 0;
    }

    /**
     * @return true when the value is null or holds only white space
     */
    public static boolean isTrimNullEmpty(String value)
    {
        return isTrimEmpty(value);
    }
}
