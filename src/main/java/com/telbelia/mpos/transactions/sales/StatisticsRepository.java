/*
 * Gives one shared entry point for computing statistics. It lazily creates a single
 * TransactionProvider from the application context and runs each calculator synchronously on the
 * calling thread, with a newly created result object.
 */
package com.telbelia.mpos.transactions.sales;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.CurrencyTotals;
import com.telbelia.sdk.mpos.util.Log2;

class StatisticsRepository {

    private static final String tag = Log2.shortTagOf(StatisticsRepository.class);

    private static StatisticsRepository instance = null;

    private TransactionProvider helper;

    public static StatisticsRepository getInstance() {
        if (instance == null) {
            instance = new StatisticsRepository();
        }
        return instance;
    }

    private TransactionProvider getHelper() {
        if (helper == null) {
            helper = new TransactionProvider(SmartPosApp.getContext());
        }
        return helper;
    }

    /**
     * Each call starts from a new CurrencyTotals, so results from earlier calls are never added
     * into it.
     */
    public CurrencyTotals computeTotals(StatisticsTypeEnum type) {

        CurrencyTotals paymentTotals = new CurrencyTotals();

        new StatisticsAggregator(getHelper(), paymentTotals, type).execute();

        return paymentTotals;
    }

    /**
     * @param interval  the time interval we're interested in
     * @param statistic the statistic type
     * @return the populated {@link VatStatistics}
     */
    public VatStatistics computeVatStatistics(Interval interval, StatisticsTypeEnum statistic) {
        // The calculator fills statistics in place, so the caller's thread waits for the whole
        // computation; VatStatisticsFragment calls this from doInBackground.
        VatStatistics statistics = new VatStatistics();
        new VatStatisticsCalculator(getHelper(), statistics, interval, statistic).execute();
        return statistics;
    }
}
