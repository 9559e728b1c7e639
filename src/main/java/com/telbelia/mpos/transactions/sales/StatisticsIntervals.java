package com.telbelia.mpos.transactions.sales;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import securetrading.mpos.trust.R;

/**
 * Each factory reads the current clock, so calls made on either side of a day, week or month
 * boundary return different ranges.
 */
class StatisticsIntervals {

    static Interval today() {
        return dayInterval(new DateTime(), R.string.today);
    }

    /**
     * labelRes travels with the interval and later becomes the lowercased subtitle text.
     */
    private static Interval dayInterval(DateTime day, int labelRes) {
        LocalDate today = day.d();
        LocalDate tomorrow = day.a(1).d();
        DateTime from = today.a(day.m());
        DateTime toDate = tomorrow.a(day.m());
        return new Interval(from.n(), toDate.n(), labelRes);
    }

    static Interval yesterday() {
        return dayInterval(new DateTime().d(1), R.string.yesterday);
    }

    private static Interval weekInterval(DateTime instant, int labelRes) {
        DateTime first = instant.e(1).c();
        DateTime last = instant.e(7).a(1).c();
        return new Interval(first.n(), last.n(), labelRes);
    }

    static Interval thisWeek() {
        return weekInterval(new DateTime(), R.string.this_week);
    }

    private static Interval monthInterval(DateTime instant, int labelRes) {
        DateTime first = instant.f().e().c();
        DateTime last = instant.f().d().a(1).c();
        return new Interval(first.n(), last.n(), labelRes);
    }

    static Interval lastWeek() {
        return weekInterval(new DateTime().c(1), R.string.last_week);
    }

    static Interval thisMonth() {
        return monthInterval(new DateTime(), R.string.this_month);
    }

    static Interval lastMonth() {
        return monthInterval(new DateTime().b(1), R.string.last_month);
    }

    /**
     * This range also bounds the aggregator's database query, so transactions outside it never
     * reach any bucket.
     */
    static Interval thisYear() {
        DateTime today = new DateTime();
        DateTime firstDayOfThisYear = today.e().e().c();
        DateTime firstDayOfNextYear = today.e().d().a(1).c();
        return new Interval(firstDayOfThisYear.n(), firstDayOfNextYear.n(), R.string.year);
    }
}
