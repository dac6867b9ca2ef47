package com.jalnovia.commonutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Gunzips a file beside itself.
 */
public class GZIPUtil
{
    private static Logger logger = Logger.getLogger(GZIPUtil.class);

    /**
     * Writes the file without its .gz suffix beside it.
     * 
     * @return true on success, false when it is not valid gzip or cannot be written
     */
    public static boolean uncompressGZIPFile(File gzFile)
    {
        String name = gzFile.getPath();
        File target = new File(name.substring(0, name.length() - ".gz".length()));
        try (InputStream in = new GZIPInputStream(new FileInputStream(gzFile));
                OutputStream out = new FileOutputStream(target))
        {
            in.transferTo(out);
            return true;
        }
        catch (IOException e)
        {
            logger.error("Failed to uncompress " + gzFile.getName() + ": " + e.getMessage());
            target.delete();
            return false;
        }
    }
}
