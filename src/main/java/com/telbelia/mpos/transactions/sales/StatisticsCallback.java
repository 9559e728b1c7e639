/*
 * Receives computed totals together with the statistics type they belong to.
 */
package com.telbelia.mpos.transactions.sales;

import com.telbelia.mpos.model.CurrencyTotals;

public interface StatisticsCallback {
    void onStatisticsLoaded(CurrencyTotals paymentTotals, StatisticsTypeEnum type);
}
