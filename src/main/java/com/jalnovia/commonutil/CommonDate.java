package com.jalnovia.commonutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting helpers.
 */
public class CommonDate
{
    /**
     * @return now, formatted with the pattern
     */
    public static String getFormatDate(String pattern)
    {
        return date2Str(new Date(), pattern);
    }

    public static String date2Str(Date date, String pattern)
    {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reformats a date from one pattern to another.
     * 
     * @return the date in toPattern, or null when it does not match fromPattern
     */
    public static String transDateFormat(String date, String fromPattern, String toPattern)
    {
        try
        {
            return date2Str(new SimpleDateFormat(fromPattern).parse(date), toPattern);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Adds an amount of a java.util.Calendar field to a date.
     * 
     * @param calendarField
     *            a java.util.Calendar field, e.g. 6 (DAY_OF_YEAR)
     */
    public static String getDateInterval(String date, String fromPattern, int calendarField, int amount, String toPattern)
            throws ParseException
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat(fromPattern).parse(date));
        calendar.add(calendarField, amount);
        return date2Str(calendar.getTime(), toPattern);
    }
}
