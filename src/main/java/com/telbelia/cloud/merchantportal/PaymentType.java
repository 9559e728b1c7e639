/*
 * Kinds of payment method a Payment can report.
 */
package com.telbelia.cloud.merchantportal;

public enum PaymentType {
    CARD,
    MCM,
    CASH,
    VOUCHER,
    SODEXO_NFC
}
