/*
 * Declares the contract for turning a transaction, its payment method and its goods into receipt
 * amounts: callers fill a Builder through its chained setters and hand it to buildAmounts, which
 * returns a CashReceiptAmounts.
 */
package com.telbelia.mpos.allocation;

import android.os.Parcelable;

import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Mehtod for calculating Receipt Amounts
 *
 */
public interface AmountCalculator extends Parcelable {

    /**
     * Shared percent base; LineAmount adds it to the VAT rate when taking the VAT out of a gross
     * price.
     */
    BigDecimal HUNDRED = new BigDecimal(100);

    CashReceiptAmounts buildAmounts(final Builder builder);

    BigDecimal calculateVatPart(BigDecimal amount, BigDecimal vatRate);

    class Builder {
        /**
         * The fields are package-private with no getters, so only code in this package can read
         * what the setters stored; any field left unset stays null, or false for vatIncluded.
         */
        TransactionRequest transaction;
        PaymentMethodEnum paymentMethod;
        Set<GoodsItem> items;
        boolean vatIncluded;

        public Builder setTransaction(TransactionRequest transaction) {
            this.transaction = transaction;
            return this;
        }

        public Builder setPaymentMethod(PaymentMethodEnum paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        public Builder setItems(Set<GoodsItem> items) {
            this.items = items;
            return this;
        }

        public Builder setVatIncluded(boolean vatIncluded) {
            this.vatIncluded = vatIncluded;
            return this;
        }

    }
}
