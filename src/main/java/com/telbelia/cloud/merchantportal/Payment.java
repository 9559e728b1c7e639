/*
 * An abstract base for payment records holding amount, currency, transaction date, payment type,
 * receipts, transaction type and state in final fields. Subclasses pass a fixed payment type
 * through the package-private constructor and extend equals, hashCode and toString with their own
 * fields. Equality needs the same concrete class and calls each field's methods directly, so all
 * seven fields are expected to be non-null; a null one makes equals or hashCode throw
 * NullPointerException.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.List;

public abstract class Payment {
    private final Amount amount;
    private final Currency currency;
    private final Long transactionDate;
    private final PaymentType paymentType;
    private final List<Receipt> receipts;
    private final TransactionType transactionType;
    private final TransactionState transactionState;

    Payment(
        Amount amount,
        Currency currency,
        Long transactionDate,
        PaymentType paymentType,
        List<Receipt> receipts,
        TransactionType transactionType,
        TransactionState transactionState
    ) {
        this.amount = amount;
        this.currency = currency;
        this.transactionDate = transactionDate;
        this.paymentType = paymentType;
        // The list is stored as passed, so later changes to it by the caller show up in equals,
        // hashCode and toString.
        this.receipts = receipts;
        this.transactionType = transactionType;
        this.transactionState = transactionState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Payment payment = (Payment) o;
        // Enum fields are compared by identity, and the receipts lists element by element in
        // order.
        return amount.equals(payment.amount) &&
               currency.equals(payment.currency) &&
               transactionDate.equals(payment.transactionDate) &&
               paymentType == payment.paymentType &&
               receipts.equals(payment.receipts) &&
               transactionType == payment.transactionType &&
               transactionState == payment.transactionState;
    }

    @Override
    public int hashCode() {
        // Example with two fields: hashes 5 and 7 give 31 * 5 + 7 = 162, and each further field
        // repeats the step.
        int result = amount.hashCode();
        result = 31 * result + currency.hashCode();
        result = 31 * result + transactionDate.hashCode();
        result = 31 * result + paymentType.hashCode();
        result = 31 * result + receipts.hashCode();
        result = 31 * result + transactionType.hashCode();
        result = 31 * result + transactionState.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Payment{" +
               "amount=" + amount +
               ", currency=" + currency +
               ", transactionDate=" + transactionDate +
               ", paymentType=" + paymentType +
               ", receipts=" + receipts +
               ", transactionType=" + transactionType +
               ", transactionState=" + transactionState +
               '}';
    }
}
