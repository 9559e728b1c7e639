/*
 * Builds VAT statistics per currency for approved transactions of one payment method within one
 * interval, writing into a VatStatistics object the caller supplies. execute runs accumulate,
 * which builds a base filter and uses copies of it for two queries: sales plus refunds, and the
 * payment ids of voids in the same window. Transactions whose payment id appears among the voids
 * are skipped. Each remaining transaction with a VAT table goes through an AmountOperation chosen
 * by its type. Sales add to the running net amount, VAT total and per-rate entries, and refunds
 * subtract from them. The per-currency total written at the end is the summed amount minus the
 * summed VAT.
 */
package com.telbelia.mpos.transactions.sales;

import android.util.SparseArray;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.StatisticFilter;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.CloseableIterator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VatStatisticsCalculator extends SalesTask {

    private static final String logTag = Log2.shortTagOf(VatStatisticsCalculator.class);
    /**
     * Operation for SALE: adds the amount to the running net, adds each VAT amount to the running
     * VAT total and adds it to the statistics entry for that rate.
     */
    private static final AmountOperation ADDITION = new AmountOperation() {
        @Override
        BigDecimal combineAmount(BigDecimal base, BigDecimal operand) {
            return base.add(operand);
        }

        @Override
        void applyToStatistics(VatStatistics statistics, XPayCurrency currency, BigDecimal rate, BigDecimal vatAmount) {
            statistics.addEntry(currency, rate, vatAmount);
        }

        @Override
        BigDecimal combineTotal(BigDecimal total, BigDecimal vatAmount) {
            return total.add(vatAmount);
        }
    };
    /**
     * Operation for REFUND: mirrors ADDITION with subtraction, so a refund lowers the net, the VAT
     * total and the per-rate entries by its own amounts.
     */
    private static final AmountOperation SUBTRACTION = new AmountOperation() {
        @Override
        BigDecimal combineAmount(BigDecimal base, BigDecimal operand) {
            return base.subtract(operand);
        }

        @Override
        void applyToStatistics(VatStatistics statistics, XPayCurrency currency, BigDecimal rate, BigDecimal vatAmount) {
            statistics.subtractEntry(currency, rate, vatAmount);
        }

        @Override
        BigDecimal combineTotal(BigDecimal total, BigDecimal vatAmount) {
            return total.subtract(vatAmount);
        }
    };
    /**
     * Supplied by the caller and changed in place; results are read from it rather than returned.
     */
    private final VatStatistics statistics;
    private final Interval period;
    private final StatisticsTypeEnum statisticsType;

    /**
     * Holds the three sign-dependent steps, so the accumulation loop has no branching on
     * transaction type. combineAmount folds the transaction amount into the net, combineTotal
     * folds one VAT amount into the VAT total, and applyToStatistics updates the per-rate entry.
     */
    abstract static class AmountOperation {

        abstract BigDecimal combineAmount(BigDecimal base, BigDecimal operand);
        abstract void applyToStatistics(VatStatistics statistics, XPayCurrency currency, BigDecimal vatRate, BigDecimal vatAmount);
        abstract BigDecimal combineTotal(BigDecimal total, BigDecimal vatAmount);
    }

    /**
     * Keyed by XPayTransactionType ordinal and holding only SALE and REFUND. Any other type looks
     * up to null, which getOperation turns into an exception.
     */
    private static final SparseArray<AmountOperation> operationsByType;

    static {
        operationsByType = new SparseArray<>(2);
        operationsByType.put(XPayTransactionType.SALE.ordinal(), ADDITION);
        operationsByType.put(XPayTransactionType.REFUND.ordinal(), SUBTRACTION);
    }

    public VatStatisticsCalculator(TransactionProvider repository, VatStatistics statistics, Interval period, StatisticsTypeEnum statisticsType) {
        super(repository);
        this.statistics = statistics;
        this.period = period;
        this.statisticsType = statisticsType;
    }

    /**
     * Limits the loaded columns to the listed fields and restricts the query to SALE and REFUND.
     * It writes both settings into the filter it is given, so accumulate hands it its own
     * StatisticFilter built from the base filter.
     */
    private CloseableIterator<Transaction> querySales(StatisticFilter baseFilter) {
        baseFilter.fields = new String[] {"amount", "tipAmount", "currencyCode", "transactionType", "documentHeaderUid", "paymentIdCard"};
        return queryByTypes(baseFilter, XPayTransactionType.SALE, XPayTransactionType.REFUND);
    }

    /**
     * Overwrites the filter's types and returns an open iterator that the caller has to close.
     */
    private CloseableIterator<Transaction> queryByTypes(StatisticFilter baseFilter, XPayTransactionType... type) {
        baseFilter.types = type;
        return getRepository().iterateFiltered(baseFilter);
    }

    /**
     * Drains the iterator into a set, so a payment id voided twice is held once. Transactions
     * without a payment id are left out. The iterator is not closed here; findVoidPaymentIds
     * closes it.
     */
    private Set<String> collectPaymentIds(CloseableIterator<Transaction> query) {
        Set<String> paymentIds = new HashSet<>();
        while (query.hasNext()) {
            Transaction voidTx = query.next();
            if (voidTx.getPaymentIdCard() != null) {
                paymentIds.add(voidTx.getPaymentIdCard());
            }
        }
        return paymentIds;
    }

    /**
     * Example in one currency: a sale of 119.00 with VAT table {19: 19.00} and a refund of 11.90
     * with {19: 1.90}. The net becomes 119.00 - 11.90 = 107.10, the VAT total becomes 19.00 - 1.90
     * = 17.10, the rate-19 entry gets +19.00 then -1.90, and setTotal receives 107.10 - 17.10 =
     * 90.00.
     */
    private void accumulate(StatisticsTypeEnum type, Interval interval) {
        StatisticFilter baseFilter = buildFilter(type, interval);
        // The sales iterator is opened first; the void ids are read in full and their query closed
        // before the loop walks the sales.
        CloseableIterator<Transaction> iterator = querySales(new StatisticFilter(baseFilter));
        Set<String> voidPaymentIds = findVoidPaymentIds(new StatisticFilter(baseFilter));
        // With no voids, the per-transaction set lookup is skipped. A transaction without a
        // payment id is never skipped, because null ids are never collected.
        boolean filterVoids = voidPaymentIds.size() > 0;
        try {
            // Both arrays are indexed by currency ordinal. A null slot means no transaction with a
            // VAT table was seen in that currency.
            int currencyCount = XPayCurrency.values().length;
            BigDecimal[] totalNetByCurrency = new BigDecimal[currencyCount];
            BigDecimal[] totalVatByCurrency = new BigDecimal[XPayCurrency.values().length];

            while (iterator.hasNext()) {
                Transaction regularTx = iterator.next();
                // Skip transactions that were voided afterwards
                if (filterVoids && voidPaymentIds.contains(regularTx.getPaymentIdCard())) {
                    continue;
                }
                DocumentHeader header = regularTx.getDocumentHeader();
                // A transaction without a header or VAT table adds nothing, not even to the net
                // amount.
                if (header != null && header.getVatTable() != null) {
                    // Throws for any type other than SALE or REFUND; the query asks only for those
                    // two.
                    AmountOperation operation = getOperation(regularTx.getTransactionType());
                    int currencyIndex = regularTx.getCurrencyCode().ordinal();
                    BigDecimal totalNet = totalNetByCurrency[currencyIndex] == null ? BigDecimal.ZERO : totalNetByCurrency[currencyIndex];
                    totalNetByCurrency[currencyIndex] = operation.combineAmount(totalNet, regularTx.getAmount());
                    for (Map.Entry<BigDecimal, BigDecimal> vatEntry : header.getVatTable().entrySet()) {
                        // Each VAT amount is rounded to two decimals half-up before it is summed,
                        // for example 1.905 becomes 1.91. The totals are therefore sums of rounded
                        // values.
                        BigDecimal vatAmount = vatEntry.getValue().setScale(2, RoundingMode.HALF_UP);
                        BigDecimal total = totalVatByCurrency[currencyIndex] == null ? BigDecimal.ZERO : totalVatByCurrency[currencyIndex];
                        totalVatByCurrency[currencyIndex] = operation.combineTotal(total, vatAmount);
                        operation.applyToStatistics(statistics, regularTx.getCurrencyCode(), vatEntry.getKey(), vatAmount);
                    }
                }
            }
            // Amount without VAT per currency
            for (int i = 0; i < currencyCount; i++) {
                // Only currencies that had at least one transaction with a VAT table get a total
                // set.
                if (totalNetByCurrency[i] != null) {
                    statistics.setTotal(XPayCurrency.values()[i], totalNetByCurrency[i].subtract(totalVatByCurrency[i]));
                }
            }
        } finally {
            // Runs even when the loop throws, so the sales cursor is released.
            iterator.closeQuietly();
        }
    }

    /**
     * Shared by both queries, so the void ids come only from the same date range, APPROVED state
     * and payment method as the sales they exclude.
     */
    private StatisticFilter buildFilter(StatisticsTypeEnum type, Interval interval) {
        StatisticFilter baseFilter = new StatisticFilter();
        baseFilter.dateFrom = interval.start;
        baseFilter.dateTo = interval.end;
        baseFilter.state = XPayTransactionState.APPROVED;
        baseFilter.method = type.getPaymentMethod();
        return baseFilter;
    }

    private Set<String> findVoidPaymentIds(StatisticFilter baseFilter) {
        baseFilter.fields = new String[] {"paymentIdCard"};
        CloseableIterator<Transaction> query = queryByTypes(baseFilter, XPayTransactionType.VOID);
        // With no voids, the shared immutable empty set is returned.
        if (!query.hasNext()) {
            return Collections.emptySet();
        }
        try {
            return collectPaymentIds(query);
        } finally {
            query.closeQuietly();
        }
    }

    /**
     * Looks up the strategy by type ordinal and throws IllegalStateException for any type without
     * one.
     */
    public AmountOperation getOperation(XPayTransactionType type) {
        AmountOperation operation = operationsByType.get(type.ordinal());
        if (operation == null) {
            throw new IllegalStateException("Only PURCHASEs or REFUNDs should be processed");
        }
        return operation;
    }

    @Override
    public void execute() {
        accumulate(statisticsType, period);
    }

}
