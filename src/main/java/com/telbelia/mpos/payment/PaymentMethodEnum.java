/*
 * Describes each payment method by a numeric value, button and tab strings, reversal and API
 * flags, and the classes that round amounts, check availability, run the payment and filter the
 * overview. The factory methods instantiate these classes by reflection on every call, so each
 * class needs an accessible no-argument constructor. Instantiation failures are logged and
 * rethrown as UnsupportedOperationException. Only CASH rounds by currency denominations; CARD and
 * MCM leave amounts as they are.
 */
package com.telbelia.mpos.payment;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public enum PaymentMethodEnum {
    /**
     * Pay by payment card
     */
    CARD(0,
            R.string.btn_title_pay_by_card,
            R.string.payment_cards,
            AmountRounder.NoOpAmountRounder.class,
            PaymentAvailability.CoreReadyCheck.class,
            CardPaymentHandler.class,
            OverviewFilter.PrintableItemFilter.class,
            true,
            false,
            true
    ),
    /**
     * Pay by MasterCard Mobile
     */
    MCM(1,
            R.string.btn_title_pay_by_mcm,
            R.string.mc_mobile,
            AmountRounder.NoOpAmountRounder.class,
            PaymentAvailability.AppReadyCheck.class,
            MasterpassPaymentHandler.class,
            OverviewFilter.SettingsStatusFilter.class,
            false,
            true,
            true
    ),
    /**
     * Pay in CASH
     */
    CASH(2,
            R.string.btn_title_pay_by_cash,
            R.string.cash,
            AmountRounder.CurrencyAmountRounder.class,
            PaymentAvailability.SettingCheck.class,
            CashPaymentHandler.class,
            OverviewFilter.SettingEnabledFilter.class,
            false,
            false,
            false
    );

    private static final String logTag = Log2.shortTagOf(PaymentMethodEnum.class);

    private final Class<? extends AmountRounder> amountRounderClass;
    private final Class<? extends PaymentAvailability> checkerClass;
    private final Class<? extends PaymentHandler> paymentExecutorClass;
    private final Class<? extends OverviewFilter> transactionProceedCheckerClass;
    public final int paymentButtonStringId;
    public final int transactionsListTabStringId;
    public final boolean isReversible;
    public final boolean isReversibleInBackground;
    public final boolean supportsPaymentViaApi;
    /**
     * Numeric value given to each constant; no method of this enum reads it.
     */
    private final int value;

    PaymentMethodEnum(int value,
                      int paymentButtonStringId,
                      int transactionsListTabStringId,
                      Class<? extends AmountRounder> amountRounderClass,
                      Class<? extends PaymentAvailability> checkerClass,
                      Class<? extends PaymentHandler> paymentExecutorClass,
                      Class<? extends OverviewFilter> transactionProceedCheckerClass,
                      boolean isReversible,
                      boolean isReversibleInBackground,
                      boolean supportsPaymentViaApi) {
        this.value = value;
        this.paymentButtonStringId = paymentButtonStringId;
        this.transactionsListTabStringId = transactionsListTabStringId;
        this.amountRounderClass = amountRounderClass;
        this.checkerClass = checkerClass;
        this.paymentExecutorClass = paymentExecutorClass;
        this.transactionProceedCheckerClass = transactionProceedCheckerClass;
        this.isReversible = isReversible;
        this.isReversibleInBackground = isReversibleInBackground;
        this.supportsPaymentViaApi = supportsPaymentViaApi;
    }


    public PaymentAvailability createChecker() {
        try {
            // Class.newInstance needs an accessible no-argument constructor; an exception thrown
            // by the constructor itself passes through, not caught by these two catch blocks.
            return checkerClass.newInstance();
        } catch (InstantiationException e) {
            Log2.error(logTag, "Unable to create new instance of " + checkerClass.getName(), e);
            throw new UnsupportedOperationException(e);
        } catch (IllegalAccessException e) {
            Log2.error(logTag, "Unable to create new instance of " + checkerClass.getName(), e);
            throw new UnsupportedOperationException(e);
        }
    }

    public BigDecimal round(BigDecimal amount, XPayCurrency currency) {
        try {
            // A new rounder is created for each call and used once; for CASH this also builds a
            // new denomination set each time.
            return amountRounderClass.newInstance().round(amount, currency);
        } catch (InstantiationException e) {
            Log2.error(logTag, "Unable to create new instance of " + amountRounderClass.getName(), e);
            throw new UnsupportedOperationException(e);
        } catch (IllegalAccessException e) {
            Log2.error(logTag, "Unable to create new instance of " + amountRounderClass.getName(), e);
            throw new UnsupportedOperationException(e);
        }
    }

    public PaymentHandler createPaymentExecutor() {
        try {
            // Each call returns a separate handler instance, so callers get no shared handler.
            return paymentExecutorClass.newInstance();
        } catch (InstantiationException e) {
            Log2.error(logTag, "Unable to create new instance of " + paymentExecutorClass.getName(), e);
            throw new UnsupportedOperationException(e);
        } catch (IllegalAccessException e) {
            Log2.error(logTag, "Unable to create new instance of " + paymentExecutorClass.getName(), e);
            throw new UnsupportedOperationException(e);
        }
    }

    public OverviewFilter createTransactionProceedChecker() {
        try {
            // Same reflective pattern as createChecker, applied to the overview filter class; a
            // new filter is made on every call.
            return transactionProceedCheckerClass.newInstance();
        } catch (InstantiationException e) {
            Log2.error(logTag, "Unable to create new instance of " + transactionProceedCheckerClass.getName(), e);
            throw new UnsupportedOperationException(e);
        } catch (IllegalAccessException e) {
            Log2.error(logTag, "Unable to create new instance of " + transactionProceedCheckerClass.getName(), e);
            throw new UnsupportedOperationException(e);
        }
    }
}
