/*
 * Mutable set of filter values: date range, field names, transaction state and types, payment
 * method (CARD unless set) and currency. The copy constructor lets a caller change the copy's
 * dates or fields array without touching the source's.
 */
package com.telbelia.mpos.model;

import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Arrays;
import java.util.Date;

public class StatisticFilter {

    public Date dateFrom;

    public Date dateTo;

    public String[] fields;

    public XPayTransactionState state;

    public XPayTransactionType[] types;

    public PaymentMethodEnum method = PaymentMethodEnum.CARD;

    public XPayCurrency currency;

    public StatisticFilter() {
    }

    public StatisticFilter(StatisticFilter statisticFilter) {
        dateFrom = statisticFilter.dateFrom == null ? null : new Date(statisticFilter.dateFrom.getTime());
        dateTo = statisticFilter.dateTo == null ? null : new Date(statisticFilter.dateTo.getTime());
        fields = statisticFilter.fields != null ? Arrays.copyOf(statisticFilter.fields, statisticFilter.fields.length) : null;
        state = statisticFilter.state;
        // Only the reference is copied here, so the types array stays shared with the source,
        // unlike fields above; state, method and currency are copied as single references too.
        types = statisticFilter.types;
        method = statisticFilter.method;
        currency = statisticFilter.currency;
    }

    public String formatDate(Date date) {
        // A null date renders as "[not set]", otherwise as yyyy-MM-dd, so toString never prints a
        // raw null date.
        if (date == null) {
            return "[not set]";
        }
        return DisplayFormatter.formatDate(date, "yyyy-MM-dd");
    }

    @Override
    public String toString() {
        return "StatisticFilter{" +
                "dateFrom=" + formatDate(dateFrom) +
                ", dateTo=" + formatDate(dateTo) +
                ", fields=" + Arrays.toString(fields) +
                ", state=" + state +
                ", type=" + Arrays.toString(types) +
                ", method=" + method +
                ", currency=" + currency +
                '}';
    }
}
