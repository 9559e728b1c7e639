/*
 * Payment kinds, each with a fixed integer code kept in value.
 */
package com.telbelia.mpos.model.receipt;

public enum DocumentPaymentType {
  CASH(0x00),
  CASH_RETURN(0x01),
  CARD(0x02),
  VOUCHER(0x03),
  CHEQUE(0x04),
  INVOICE(0x05),
  OTHER_CASHLESS(0x06);

  public final int value;

  DocumentPaymentType(int value) {
    this.value = value;
  }
}
