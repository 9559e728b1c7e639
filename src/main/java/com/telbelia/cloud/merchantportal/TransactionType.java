package com.telbelia.cloud.merchantportal;

/**
 * Type of a sale or payment; travels by name.
 */
public enum TransactionType {
    SALE,
    REFUND,
    CLOSE_BATCH,
    REVERSE
}
