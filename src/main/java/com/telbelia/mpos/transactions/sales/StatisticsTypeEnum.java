/*
 * Lists the statistics categories, each tied to an optional payment method and to string resources
 * for a description and a title. ALL has no payment method and separate description and title
 * strings, while the others use one string for both. Declaration order is also the sort order of
 * the selection list, and ordinals are what the selection fragment saves.
 */
package com.telbelia.mpos.transactions.sales;

import com.telbelia.mpos.payment.PaymentMethodEnum;

import securetrading.mpos.trust.R;

public enum StatisticsTypeEnum {
    ALL(null, R.string.all_financial, R.string.financial),
    CASH(PaymentMethodEnum.CASH, R.string.cash),
    CARD(PaymentMethodEnum.CARD, R.string.payment_cards),
    MCM(PaymentMethodEnum.MCM, R.string.mc_mobile);

    private final PaymentMethodEnum paymentMethodEnum;
    private final int descId;
    private final int titleId;

    /**
     * Uses one resource for both the description and the title.
     */
    StatisticsTypeEnum(PaymentMethodEnum pme, int resId) {
        this(pme, resId, resId);
    }

    StatisticsTypeEnum(PaymentMethodEnum paymentMethodEnum, int descId, int titleId) {
        this.paymentMethodEnum = paymentMethodEnum;
        this.descId = descId;
        this.titleId = titleId;
    }

    /**
     * A linear search by identity; passing null returns ALL, since ALL is the only constant with
     * no payment method.
     */
    public static StatisticsTypeEnum fromPaymentMethod(PaymentMethodEnum pme) {
        for (StatisticsTypeEnum type : values()) {
            if (type.paymentMethodEnum == pme) {
                return type;
            }
        }
        throw new IllegalArgumentException("No StatisticsTypeEnum for PaymentMethodEnum " + pme);
    }

    public PaymentMethodEnum getPaymentMethod() {
        return paymentMethodEnum;
    }

    public int getDescId() {
        return descId;
    }

    public int getTitleId() {
        return titleId;
    }
}
