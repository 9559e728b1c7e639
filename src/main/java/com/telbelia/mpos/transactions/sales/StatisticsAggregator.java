/*
 * Builds per-currency sums and counts of approved transactions for one statistics type over the
 * current year. execute queries SALE, VOID and REFUND records, then processTransactions walks them
 * once. For each record it passes the previous transaction of the same payment method to
 * accumulate, which updates the caller-owned CurrencyTotals in place. A void is booked against
 * that previous transaction, so the iteration order and the seeding done by
 * PaymentMethodTransactions decide how each void counts.
 */
package com.telbelia.mpos.transactions.sales;

import android.util.SparseArray;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.CurrencyTotals;
import com.telbelia.mpos.model.StatisticFilter;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.j256.ormlite.dao.CloseableIterator;

import java.math.BigDecimal;
import java.util.HashMap;

class StatisticsAggregator extends SalesTask {
    private final CurrencyTotals paymentTotals;
    private final StatisticsTypeEnum statisticsType;

    StatisticsAggregator(TransactionProvider transactionProvider, CurrencyTotals paymentTotals, StatisticsTypeEnum statisticsType) {
        super(transactionProvider);
        this.paymentTotals = paymentTotals;
        this.statisticsType = statisticsType;
    }

    /**
     * Restricts the query to the given interval, to approved records, and to the payment method of
     * the statistics type; only the listed columns are requested.
     */
    private StatisticFilter buildQuery(StatisticsTypeEnum type, Interval forInterval) {
        StatisticFilter filter = new StatisticFilter();
        filter.dateFrom = forInterval.start;
        filter.dateTo = forInterval.end;
        filter.fields = new String[]{
                "amount", "tipAmount", "currencyCode", "date", "transactionType", "paymentMethod"
        };
        filter.state = XPayTransactionState.APPROVED;
        filter.method = type.getPaymentMethod();

        filter.types = new XPayTransactionType[]{XPayTransactionType.SALE, XPayTransactionType.VOID,
                XPayTransactionType.REFUND};

        return filter;
    }

    /**
     * Turns a null tip into zero so the tip arithmetic below never sees null.
     */
    private BigDecimal orZero(BigDecimal value) {

        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Adds one record to up to four groups of fields: today or yesterday, this week or last week,
     * this month or last month, and a last group with no date check. In each group the first
     * counter moves for sales, the second for refunds and the third for records with a tip. The
     * amount goes to one of two maps chosen by isSale, and the tip goes to a third map. intervals
     * must follow the order of allIntervals.
     */
    private void accumulate(Transaction trx, Transaction opposite, CurrencyTotals paymentTotals,
                            Interval[] intervals) {
        Interval today = intervals[0];
        Interval yesterday = intervals[1];
        Interval thisWeek = intervals[2];
        Interval lastWeek = intervals[3];
        Interval thisMonth = intervals[4];
        Interval lastMonth = intervals[5];

        XPayTransactionType type = trx.getTransactionType();

        // A void's amount and tip are negated, so adding them takes back what the matched
        // transaction added.
        BigDecimal amount = type == XPayTransactionType.VOID ? trx.getAmount().negate() : trx.getAmount();
        BigDecimal tip = orZero(trx.getTipAmountOrZero());

        if (type == XPayTransactionType.VOID) tip = tip.negate();

        final boolean isSale;
        final boolean isVoid;

        // isSale picks which counter and which amount map a record touches; isVoid turns each +1
        // into -1.
        if (type == XPayTransactionType.SALE) {
            isSale = true;
            isVoid = false;
        } else if (type == XPayTransactionType.REFUND) {
            isSale = false;
            isVoid = false;
        } else {
            // void transaction...

            if (opposite == null) {
                // A void with no earlier transaction of its payment method to match is left out of
                // every total.
                return;
            }
            // .. so we have to take the matching transaction in consideration to figure out whether to decrease
            // or increase the various counts
            isSale = opposite.getTransactionType() == XPayTransactionType.SALE;
            isVoid = true;
        }

        final boolean hasTip = trx.hasTip();
        final XPayCurrency currencyCode = trx.getCurrencyCode();

        // A record without a currency stops the whole run; execute still closes the iterator in
        // its finally block.
        if (currencyCode == null) throw new NullPointerException("currencyCode == null for trx " + trx);

        final boolean isToday = isInInterval(trx, today);

        // Example: a 10.00 sale with a 1.00 tip dated today adds 1 to salesTotal and
        // creationCount, 10.00 to salesByCurrency and 1.00 to cashbackByCurrency. A later void
        // matched to it subtracts 10.00 and 1 from salesTotal.
        if (isToday) {
            paymentTotals.salesTotal += isSale ? (isVoid ? -1 : 1) : 0;
            paymentTotals.cashbackCount += isSale ? 0 : (isVoid ? -1 : 1);
            paymentTotals.creationCount += hasTip ? (isVoid ? -1 : 1) : 0;
            paymentTotals.addAmount(isSale ? paymentTotals.salesByCurrency
                    : paymentTotals.depositsByCurrency, currencyCode, amount);
            if (hasTip) {
                paymentTotals.addAmount(paymentTotals.cashbackByCurrency, currencyCode, tip);
            }
        } else if (isInInterval(trx, yesterday)) {
            paymentTotals.refundTotal += isSale ? (isVoid ? -1 : 1) : 0;
            paymentTotals.feeCount += isSale ? 0 : (isVoid ? -1 : 1);
            paymentTotals.refundCount += hasTip ? (isVoid ? -1 : 1) : 0;
            paymentTotals.addAmount(isSale ? paymentTotals.refundsByCurrency : paymentTotals.withdrawalsByCurrency,
                    currencyCode, amount);
            if (hasTip) {
                paymentTotals.addAmount(paymentTotals.feesByCurrency, currencyCode, tip);
            }
        }
        // Reusing isToday skips the week lookup for today's records; the else branch keeps this
        // week and last week exclusive.
        if (isToday || isInInterval(trx, thisWeek)) {
            paymentTotals.voidTotal += isSale ? (isVoid ? -1 : 1) : 0;
            paymentTotals.surchargeCount += isSale ? 0 : (isVoid ? -1 : 1);
            paymentTotals.voidCount += hasTip ? (isVoid ? -1 : 1) : 0;
            paymentTotals.addAmount(isSale ? paymentTotals.voidsByCurrency : paymentTotals.transfersByCurrency,
                    currencyCode, amount);
            if (hasTip) {
                paymentTotals.addAmount(paymentTotals.surchargesByCurrency, currencyCode, tip);
            }
        } else if (isInInterval(trx, lastWeek)) {
            paymentTotals.cancelTotal += isSale ? (isVoid ? -1 : 1) : 0;
            paymentTotals.discountCount += isSale ? 0 : (isVoid ? -1 : 1);
            paymentTotals.cancelCount += hasTip ? (isVoid ? -1 : 1) : 0;
            paymentTotals.addAmount(isSale ? paymentTotals.cancellationsByCurrency
                    : paymentTotals.settlementsByCurrency, currencyCode, amount);
            if (hasTip) {
                paymentTotals.addAmount(paymentTotals.discountsByCurrency, currencyCode, tip);
            }
        }
        if (isToday || isInInterval(trx, thisMonth)) {
            paymentTotals.preauthTotal += isSale ? (isVoid ? -1 : 1) : 0;
            paymentTotals.adjustmentCount += isSale ? 0 : (isVoid ? -1 : 1);
            paymentTotals.preauthCount += hasTip ? (isVoid ? -1 : 1) : 0;
            paymentTotals.addAmount(isSale ? paymentTotals.preauthsByCurrency : paymentTotals.declinesByCurrency,
                    currencyCode, amount);
            if (hasTip) {
                paymentTotals.addAmount(paymentTotals.adjustmentsByCurrency, currencyCode, tip);
            }
        } else if (isInInterval(trx, lastMonth)) {
            paymentTotals.completionTotal += isSale ? (isVoid ? -1 : 1) : 0;
            paymentTotals.reversalCount += isSale ? 0 : (isVoid ? -1 : 1);
            paymentTotals.completionCount += hasTip ? (isVoid ? -1 : 1) : 0;
            paymentTotals.addAmount(isSale ? paymentTotals.completionsByCurrency : paymentTotals.approvalsByCurrency,
                    currencyCode, amount);
            if (hasTip) {
                paymentTotals.addAmount(paymentTotals.reversalsByCurrency, currencyCode, tip);
            }
        }

        // No date check applies here. Because execute queries only the current year, this group
        // sums every counted record of the year.
        paymentTotals.tipTotal += isSale ? (isVoid ? -1 : 1) : 0;
        paymentTotals.chargebackCount += isSale ? 0 : (isVoid ? -1 : 1);
        paymentTotals.tipCount += hasTip ? (isVoid ? -1 : 1) : 0;
        paymentTotals.addAmount(isSale ? paymentTotals.tipsByCurrency : paymentTotals.balancesByCurrency,
                currencyCode, amount);
        if (hasTip) {
            paymentTotals.addAmount(paymentTotals.chargebacksByCurrency, currencyCode, tip);
        }
    }

    /**
     * The opposite is looked up before the record is stored, so a record is never matched with
     * itself. Afterwards the record becomes the match for the next record of its payment method.
     * Example: for sale A followed by void B, B counts as a voided sale.
     */
    private void processTransactions(CloseableIterator<Transaction> trxIter, PaymentMethodTransactions paymentMethodTrx) {
        Interval[] intervals = allIntervals();
        while (trxIter.hasNext()) {
            final Transaction trx = trxIter.next();
            final Transaction opposite = paymentMethodTrx.get(trx);

            accumulate(trx, opposite, paymentTotals, intervals);
            paymentMethodTrx.add(trx);
        }
    }

    /**
     * Both bounds are inclusive; the comparison uses epoch milliseconds.
     */
    private boolean isInInterval(Transaction trx, Interval interval) {
        long millis = trx.getDate().getTime();

        return interval.start.getTime() <= millis && millis <= interval.end.getTime();
    }

    /**
     * accumulate reads positions 0 to 5 as today, yesterday, this week, last week, this month and
     * last month.
     */
    private Interval[] allIntervals() {
        return new Interval[]{
                StatisticsIntervals.today(), StatisticsIntervals.yesterday(), StatisticsIntervals.thisWeek(),
                StatisticsIntervals.lastWeek(), StatisticsIntervals.thisMonth(), StatisticsIntervals.lastMonth(),
                StatisticsIntervals.thisYear()
        };
    }


    /**
     * A null iterator leaves paymentTotals untouched. The finally block closes the iterator even
     * when seeding or accumulate throws.
     */
    @Override
    public void execute() {
        StatisticFilter filter = buildQuery(statisticsType, StatisticsIntervals.thisYear());
        CloseableIterator<Transaction> trxIter = getRepository().iterateFiltered(filter);

        if (trxIter == null) return;

        try {

            PaymentMethodTransactions paymentMethodTrx = new PaymentMethodTransactions(getRepository(), filter);

            processTransactions(trxIter, paymentMethodTrx);
        } finally {
            trxIter.closeQuietly();
        }
    }

    /**
     * Cheap map from {@link PaymentMethodEnum} to {@link Transaction}
     */
    private static class PaymentMethodTransactions extends SparseArray<Transaction> {

        /**
         * Seeds one entry per reversible payment method with what findLastBefore returns for the
         * query narrowed to that method, so the first void of that method in the walk can already
         * have a match.
         */
        PaymentMethodTransactions(TransactionProvider helper, StatisticFilter filter) {
            for (PaymentMethodEnum pme : PaymentMethodEnum.values()) {
                if (pme.isReversible) {
                    Transaction trx = helper.findLastBefore(withPaymentMethod(filter, pme));

                    if (trx != null) add(trx);
                }
            }
        }

        /**
         * Sets the method on a separate StatisticFilter object, so the shared filter's own method
         * field is not assigned here.
         */
        private StatisticFilter withPaymentMethod(StatisticFilter filter, PaymentMethodEnum pme) {
            StatisticFilter copy = new StatisticFilter(filter);
            copy.method = pme;
            return copy;
        }

        /**
         * Keyed by payment method ordinal, so a later record of the same method replaces the
         * earlier one.
         */
        public void add(Transaction trx) {
            super.put(trx.getPaymentMethod().ordinal(), trx);
        }

        /**
         * Returns null when no record of that payment method has been stored.
         */
        public Transaction get(Transaction trx) {
            return super.get(trx.getPaymentMethod().ordinal());
        }
    }
}
