package com.jalnovia.commonutil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64-encoded credentials of the settings.
 */
public class EncryptUtil
{
    /**
     * @return the decoded text, or null for null
     */
    public static String decode(String encoded)
    {
        if (encoded == null)
        {
            return null;
        }
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
