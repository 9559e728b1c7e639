/*
 * Event carrying a finished VAT statistics result with the interval and statistics type it was
 * computed for, so a subscriber can tell whether the result is its own.
 */
package com.telbelia.mpos.transactions.sales;

public class LoadVatStatisticsDone {

    final VatStatistics statistics;
    final Interval interval;
    final StatisticsTypeEnum type;

    public LoadVatStatisticsDone(VatStatistics statistics, Interval interval, StatisticsTypeEnum type) {
        this.statistics = statistics;
        this.interval = interval;
        this.type = type;
    }

    @Override
    public String toString() {
        return "LoadVatStatisticsDone{" +
                "statistics=" + statistics +
                ", interval=" + interval +
                ", type=" + type +
                "}";
    }
}
