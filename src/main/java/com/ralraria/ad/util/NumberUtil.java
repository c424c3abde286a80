package com.ralraria.ad.util;

/**
 * Reads numbers from ad configuration values, which arrive as numbers or as text.
 */
public class NumberUtil
{
    /**
     * A Number gives its float value, text is parsed, and anything else (null, or text that is no
     * number) gives 0.
     */
    public static float toFloat(Object obj)
    {
        if (obj instanceof Number) {
            return ((Number)obj).floatValue();
        }
        if (obj instanceof String) {
            try
            {
                return Float.parseFloat((String)obj);
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return 0;
    }
}
