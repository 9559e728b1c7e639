package com.telbelia.cloud.merchantportal;

/**
 * Type of receipt
 */
public enum ReceiptType {
    /**
     * Stored in each Receipt and part of its equality.
     */
    CUSTOMER,
    MERCHANT
}
