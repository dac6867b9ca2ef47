package com.jalnovia.commonutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Extracts zip files.
 */
public class ZipUtil
{
    private static Logger logger = Logger.getLogger(ZipUtil.class);

    /**
     * Extracts every entry of the zip into the zip's own folder; an entry whose path leads
     * out of that folder is skipped.
     * 
     * @param zipFile
     * @param deleteZip
     *            true to delete the zip once it is extracted; false keeps it
     * @return the files extracted: those before a read error, none when it is not a zip
     */
    public static List<File> unZipFile(File zipFile, boolean deleteZip)
    {
        // The target is the zip's own folder. getAbsoluteFile gives a bare file name a parent.
        File dir = zipFile.getAbsoluteFile().getParentFile();
        List<File> extracted = new ArrayList<File>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
        {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
            {
                File target = new File(dir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as ../x that lands
                // outside dir is caught here.
                if (!target.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath()))
                {
                    logger.warn("Skip " + entry.getName() + " of " + zipFile.getName() + ": outside " + dir);
                    continue;
                }
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here, since a zip need not hold entries for its
                // directories.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target))
                {
                    // Copies only the current entry's bytes; getNextEntry moves on to the next
                    // entry.
                    in.transferTo(out);
                }
                extracted.add(target);
                logger.info("Unzip " + entry.getName() + " from " + zipFile.getName());
            }
        }
        catch (IOException e)
        {
            logger.error("Failed to unzip " + zipFile.getName() + ": " + e.getMessage());
            // On a read error the zip is kept, and the files already extracted stay on disk and
            // are returned.
            return extracted;
        }
        // Reached only when every entry was read.
        if (deleteZip)
        {
            zipFile.delete();
        }
        return extracted;
    }
}
