/*
 * Builds the calendar spans used by the statistics from the current time in the default zone. Each
 * span runs from the start of its first day to the start of the day after it, and carries a string
 * resource label.
 */
package com.telbelia.mpos.transactions.sales;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import securetrading.mpos.trust.R;

class StatisticsIntervals {

    static Interval today() {
        return dayInterval(new DateTime(), R.string.today);
    }

    /**
     * Example: 14:30 on a day gives 00:00 that day to 00:00 the next day, in the zone of day.
     */
    private static Interval dayInterval(DateTime day, int labelRes) {
        LocalDate today = day.toLocalDate();
        LocalDate tomorrow = day.plusDays(1).toLocalDate();
        DateTime from = today.toDateTimeAtStartOfDay(day.getZone());
        DateTime toDate = tomorrow.toDateTimeAtStartOfDay(day.getZone());
        return new Interval(from.toDate(), toDate.toDate(), labelRes);
    }

    static Interval yesterday() {
        return dayInterval(new DateTime().minusDays(1), R.string.yesterday);
    }

    /**
     * withDayOfWeek uses ISO numbering, so the span runs from Monday 00:00 to the following Monday
     * 00:00.
     */
    private static Interval weekInterval(DateTime instant, int labelRes) {
        DateTime first = instant.withDayOfWeek(1).withTimeAtStartOfDay();
        DateTime last = instant.withDayOfWeek(7).plusDays(1).withTimeAtStartOfDay();
        return new Interval(first.toDate(), last.toDate(), labelRes);
    }

    static Interval thisWeek() {
        return weekInterval(new DateTime(), R.string.this_week);
    }

    /**
     * Example: any instant in February of a non-leap year gives February 1 00:00 to March 1 00:00.
     */
    private static Interval monthInterval(DateTime instant, int labelRes) {
        DateTime first = instant.dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        DateTime last = instant.dayOfMonth().withMaximumValue().plusDays(1).withTimeAtStartOfDay();
        return new Interval(first.toDate(), last.toDate(), labelRes);
    }

    static Interval lastWeek() {
        return weekInterval(new DateTime().minusWeeks(1), R.string.last_week);
    }

    static Interval thisMonth() {
        return monthInterval(new DateTime(), R.string.this_month);
    }

    static Interval lastMonth() {
        return monthInterval(new DateTime().minusMonths(1), R.string.last_month);
    }

    /**
     * Runs from January 1 00:00 to January 1 00:00 of the next year.
     */
    static Interval thisYear() {
        DateTime today = new DateTime();
        DateTime firstDayOfThisYear = today.dayOfYear().withMinimumValue().withTimeAtStartOfDay();
        DateTime firstDayOfNextYear = today.dayOfYear().withMaximumValue().plusDays(1).withTimeAtStartOfDay();
        return new Interval(firstDayOfThisYear.toDate(), firstDayOfNextYear.toDate(), R.string.year);
    }
}
