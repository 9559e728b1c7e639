package com.telbelia.cloud.merchantportal;

/**
 * Result of a payment; travels by name.
 */
public enum TransactionState {
    APPROVED,
    DECLINED,
    UNKNOWN
}
