/*
 * Checks SafeCast's conversions of plist values, each falling back to the default it is given when
 * the input cannot be converted.
 */
package com.talreria.core.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The conversions that every plist factory rests on. */
@RunWith(RobolectricTestRunner.class)
public class SafeCastTest {
    @Test
    public void plistValuesConvertAndBadValuesFallBackToTheDefault() {
        Date date = SafeCast.toDate("2020-02-03T04:05:06Z");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        assertEquals(2020, c.get(Calendar.YEAR));
        // Calendar uses the default time zone, so hour 4 matches the string's UTC hour only when
        // that zone is UTC.
        assertEquals(4, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(new Date(7), SafeCast.toDate("not a date", 7));
        // A Double is truncated, 3.9 to 3, but the string "3.9" falls back to the default 5, and
        // "yes" does not read as true.
        assertEquals(3, SafeCast.toInt(3.9));
        assertEquals(5, SafeCast.toInt("3.9", 5));
        assertEquals(false, SafeCast.toBool("yes", true));
        assertEquals("12", SafeCast.toString(12L));
    }
}
