/*
 * Checks that formatCurrentTime gives year-month-day, a space, then hours, minutes and seconds,
 * zero-padded.
 */
package com.iflytek.util.date;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void formatsCurrentTime() {
        assertTrue(DateUtils.formatCurrentTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }
}
