/*
 * Cash payment with no fields of its own: it fixes the type to CASH and inherits equality and
 * hashing from Payment. Its constructor takes transactionType before transactionState, the reverse
 * of CardPayment.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CashPayment extends Payment {

  public CashPayment(Amount amount, Currency currency, Long timestamp, List<Receipt> receipts, TransactionType transactionType, TransactionState transactionState) {
    super(amount, currency, timestamp, PaymentType.CASH, receipts, transactionType, transactionState);
  }

  @Override
  public String toString() {
    return "CashPayment{" +
        super.toString() + '}';
  }
  
}
