package com.telbelia.mpos.transactions.sales;

/**
 * Callback that records or shows the VAT statistics of one interval and statistics type.
 */
public interface VatStatisticsListener {

    void recordStatistics(VatStatistics statistics, Interval interval, StatisticsTypeEnum statisticsType);
    void showVatStatistics(Interval interval, StatisticsTypeEnum statisticsType);
}
