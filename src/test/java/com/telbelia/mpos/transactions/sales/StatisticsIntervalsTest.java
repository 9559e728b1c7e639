/*
 * Checks the ranges StatisticsIntervals returns against ranges built with Joda-Time from local
 * midnight, and checks that an Interval survives a Parcel. Each expected range ends where the next
 * begins; for example, yesterday ends at today's midnight and today ends at tomorrow's.
 */
package com.telbelia.mpos.transactions.sales;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The date ranges the sales statistics are summed over. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsIntervalsTest {

    /**
     * Builds the expected Interval with label 0. Equality with the factory results therefore needs
     * the factories to use 0 too, or an equals that ignores the label.
     */
    private static Interval range(DateTime from, DateTime to) {
        return new Interval(from.toDate(), to.toDate(), 0);
    }

    @Test
    public void daysAndWeeksStartAtMidnightAndFollowEachOther() {
        DateTime today = new DateTime().withTimeAtStartOfDay();
        assertEquals(range(today, today.plusDays(1)), StatisticsIntervals.today());
        assertEquals(range(today.minusDays(1), today), StatisticsIntervals.yesterday());

        // withDayOfWeek(MONDAY) gives the Monday of the current ISO week, so on a Sunday it is six
        // days back.
        DateTime monday = today.withDayOfWeek(DateTimeConstants.MONDAY);
        assertEquals(range(monday, monday.plusWeeks(1)), StatisticsIntervals.thisWeek());
        assertEquals(range(monday.minusWeeks(1), monday), StatisticsIntervals.lastWeek());
    }

    @Test
    public void monthsAndTheYearCoverWholeCalendarUnits() {
        // Taking the start of day before withDayOfMonth(1) keeps the time at midnight. The month's
        // end is then one plusMonths(1) later, whatever the month's length.
        DateTime firstOfMonth = new DateTime().withTimeAtStartOfDay().withDayOfMonth(1);
        assertEquals(range(firstOfMonth, firstOfMonth.plusMonths(1)), StatisticsIntervals.thisMonth());
        assertEquals(range(firstOfMonth.minusMonths(1), firstOfMonth), StatisticsIntervals.lastMonth());

        DateTime newYear = firstOfMonth.withMonthOfYear(1);
        assertEquals(range(newYear, newYear.plusYears(1)), StatisticsIntervals.thisYear());
    }

    @Test
    public void anIntervalSurvivesTheParcelItTravelsIn() {
        // The label 7 is checked on its own after equals, so it must survive the parcel as well.
        Interval interval = new Interval(new Date(1000L), new Date(5000L), 7);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        interval.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Interval read = Interval.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(interval, read);
        assertEquals(7, read.getLabelRes());
    }
}
