/*
 * Checks, for each PrunerInterval constant, how it truncates a date to the start of its interval
 * and which time to live it carries. The input is one fixed local date and time.
 */
package com.vallenix.insight.data.pruner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenix.insight.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class PrunerIntervalTest {

    @Test
    public void eachIntervalStartsAtItsBoundaryAndKeepsItsFirstSampleLongerThanTheOneBelow() {
        Calendar calendar = Calendar.getInstance();
        // This set call leaves the current milliseconds in place, which the truncation zeroes
        // anyway.
        calendar.set(2026, Calendar.DECEMBER, 10, 13, 47, 21);
        Date date = calendar.getTime();

        assertEquals(at(2026, Calendar.DECEMBER, 10, 13), PrunerInterval.HOUR.calculateStartOfInterval(date));
        assertEquals(at(2026, Calendar.DECEMBER, 10, 0), PrunerInterval.DAY.calculateStartOfInterval(date));
        // The week's start depends on the locale's first day of the week, so the test checks
        // properties instead of a fixed date. The result must fall on that day at midnight, not
        // after the input, and less than seven days before it.
        Calendar week = Calendar.getInstance();
        week.setTime(PrunerInterval.WEEK.calculateStartOfInterval(date));
        assertEquals(week.getFirstDayOfWeek(), week.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, week.get(Calendar.HOUR_OF_DAY));
        assertTrue(!week.getTime().after(date) && date.getTime() - week.getTimeInMillis() < 7 * 24 * 3600 * 1000L);
        assertEquals(at(2026, Calendar.DECEMBER, 1, 0), PrunerInterval.MONTH.calculateStartOfInterval(date));
        // A null date gives null.
        assertNull(PrunerInterval.MONTH.calculateStartOfInterval(null));

        // Each interval keeps its first sample one step longer than the interval below: hour for a
        // day, day for a week, week for a month, month for the maximum.
        assertEquals(DateHelper.SECONDS_IN_DAY, PrunerInterval.HOUR.getTimeToLiveInSeconds());
        assertEquals(DateHelper.SECONDS_IN_WEEK, PrunerInterval.DAY.getTimeToLiveInSeconds());
        assertEquals(DateHelper.SECONDS_IN_MONTH, PrunerInterval.WEEK.getTimeToLiveInSeconds());
        assertEquals(PrunerConstants.MAX_TIME_TO_LIVE_SECONDS, PrunerInterval.MONTH.getTimeToLiveInSeconds());
    }

    /**
     * Clears the calendar first so every unset field, milliseconds included, is zero. The built
     * date can then equal the truncated results.
     */
    private static Date at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0, 0);
        return calendar.getTime();
    }
}
