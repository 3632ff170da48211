/*
 * Checks HRTCParser's static helpers on edge inputs: findStringElement cuts out the text between a
 * start and an end marker or gives the caller's default, and stringToInt and stringToLong parse a
 * number or give the default.
 */
package com.huawei.rtc;

import static org.junit.Assert.assertEquals;

import com.huawei.rtc.utils.HRTCParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HRTCParserTest {
    @Test
    public void elementsAreFoundByTextOrGiveTheDefault() {
        String xml = "<rtc><a>1</a><b>2</b><a>3</a></rtc>";
        // Only the first match counts; the later <a> holding 3 is never returned.
        assertEquals("1", HRTCParser.findStringElement(xml, "<a>", "</a>", "none"));
        assertEquals("2", HRTCParser.findStringElement(xml, "b>", "</b>", "none"));
        assertEquals("", HRTCParser.findStringElement("<c></c>", "<c>", "</c>", "none"));
        assertEquals("none", HRTCParser.findStringElement(xml, "<c>", "</c>", "none"));
        assertEquals("none", HRTCParser.findStringElement("<a>1", "<a>", "</a>", "none"));
        // An end marker that appears only before the start marker does not close it, so the
        // default comes back.
        assertEquals("none", HRTCParser.findStringElement("</a><a>1", "<a>", "</a>", "none"));
        assertEquals("none", HRTCParser.findStringElement(null, "<a>", "</a>", "none"));
    }

    @Test
    public void badNumbersGiveTheDefault() {
        assertEquals(-7, HRTCParser.stringToInt("-7", 0));
        assertEquals(5, HRTCParser.stringToInt(null, 5));
        assertEquals(5, HRTCParser.stringToInt("", 5));
        assertEquals(5, HRTCParser.stringToInt("12x", 5));
        // A leading space and a value past the int range both count as bad input, yet the same
        // value parses as a long just below.
        assertEquals(5, HRTCParser.stringToInt(" 12", 5));
        assertEquals(5, HRTCParser.stringToInt("3000000000", 5));
        assertEquals(3000000000L, HRTCParser.stringToLong("3000000000", 5L));
        assertEquals(5L, HRTCParser.stringToLong(null, 5L));
        assertEquals(5L, HRTCParser.stringToLong("", 5L));
        assertEquals(5L, HRTCParser.stringToLong("1.5", 5L));
    }
}
