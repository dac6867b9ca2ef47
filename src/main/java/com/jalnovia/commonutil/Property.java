package com.jalnovia.commonutil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The settings of a run: &lt;dir&gt;/config.properties, read from the classpath.
 */
public class Property
{
    private static final Properties properties = new Properties();

    /**
     * Loads &lt;dir&gt;/config.properties from the classpath; the first one found wins.
     * 
     * @param dir
     *            the classpath folder holding config.properties
     * @throws IOException
     *             when the file is absent or cannot be read
     */
    public static synchronized void init(String dir) throws IOException
    {
        String name = dir + "/config.properties";
        InputStream in = Property.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
        {
            throw new FileNotFoundException(name + " not found on the classpath");
        }
        try
        {
            properties.clear();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @param key
     * @return the value of the key, or null when it is absent
     */
    public static String getValue(String key)
    {
        return properties.getProperty(key);
    }
}
