package com.telbelia.sdk.mpos;

/**
 * State of a transaction: terminal results (APPROVED, DECLINED, UNKNOWN, CONNECTION_ERROR),
 * REVERSAL, and the Masterpass states (EXPIRED, ASSIGNED, CREATED, INPROCESS). The ordinal is
 * stored, and toString() is the name the server sends.
 */
public enum XPayTransactionState {
    APPROVED, DECLINED, REVERSAL, CONNECTION_ERROR, UNKNOWN, EXPIRED, ASSIGNED, CREATED, INPROCESS
}
