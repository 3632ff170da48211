/*
 * Stateless static helpers: findStringElement pulls a text value out by tag search, and the
 * stringTo methods turn that text into numbers, with the caller's default returned at every point
 * of failure.
 */
package com.huawei.rtc.utils;

/**
 * Minimal helpers for reading values out of the XML strings native code sends. No real XML
 * parsing is done: elements are located by plain text search.
 */
public class HRTCParser {
    /**
     * Returns the text between the first beginTag and the first endTag after it. Tags are matched
     * as plain text, so a tag without its leading "<" also works. Returns defaultValue when xml is
     * null or either tag is not found.
     */
    public static String findStringElement(String xml, String beginTag, String endTag,
        String defaultValue) {
        if (null == xml) {
            return defaultValue;
        }
        int begin = xml.indexOf(beginTag);
        if (-1 == begin) {
            return defaultValue;
        }
        begin += beginTag.length();
        // Searching from begin skips any endTag that comes before the element. For "<n>42</n>"
        // with "<n>" and "</n>": begin is 0 + 3 = 3, end is 5, and the result is "42". Nested tags
        // of the same name end at the first endTag.
        int end = xml.indexOf(endTag, begin);
        if (-1 == end) {
            return defaultValue;
        }
        // Adjacent tags give an empty string, not defaultValue.
        return xml.substring(begin, end);
    }

    /**
     * Parses text as a decimal int. Null, empty or unparsable text gives defaultValue.
     */
    public static int stringToInt(String text, int defaultValue) {
        if (null == text || text.isEmpty()) {
            return defaultValue;
        }
        try {
            // parseInt accepts a leading sign but not spaces, so " 7" falls back to the default;
            // values beyond int range, such as "2147483648", also fall back.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses text as a decimal long. Null, empty or unparsable text gives defaultValue.
     */
    public static long stringToLong(String text, long defaultValue) {
        if (null == text || text.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
