/*
 * Pairs each public transaction type with a TransactionType constant and with a name, returned by
 * toString, that equals the constant's own name. No two constants share a TransactionType.
 * fromTransactionType compares by identity in declaration order, so it finds at most one match and
 * throws ArpException when there is none, null included.
 */
package com.telbelia.sdk.mpos;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.fid.TransactionType;

public enum XPayTransactionType {
    SALE("SALE", TransactionType.P), HANDSHAKE("HANDSHAKE", TransactionType.H), CLOSE_BATCH("CLOSE_BATCH", TransactionType.B), REFUND("REFUND", TransactionType.R),
    CASHBACK("CASHBACK", TransactionType.E), VOID("VOID", TransactionType.X), UPDATE_TERMINAL("UPDATE_TERMINAL", TransactionType.sU),
    DUPLICATE_RECEIPT("DUPLICATE_RECEIPT", TransactionType.sC), SUBTOTAL("SUBTOTAL", TransactionType.S), EMV_RECEIPT("EMV_RECEIPT", TransactionType.sE),
    DUPLICATE_RESPONSE("DUPLICATE_RESPONSE", TransactionType.sL), CHECK_TERMINAL_INFORMATION("CHECK_TERMINAL_INFORMATION", TransactionType.sT),
    PRINT_TEXT("PRINT_TEXT", TransactionType.$), TOPUP("TOPUP", TransactionType.r), ONBOARDING("ONBOARDING", TransactionType.h),
    RECONCILABLE_REFUND("RECONCILABLE_REFUND", TransactionType.RECONCILABLE_REFUND), VALUE_ADDED_SERVICE("VALUE_ADDED_SERVICE", TransactionType.q),
    STATUS_CHECK("STATUS_CHECK", TransactionType.f), COMPLETION("COMPLETION", TransactionType.Z), PREAUTHORIZATION("PREAUTHORIZATION", TransactionType.A),
    ABORT_REQUEST("ABORT_REQUEST", TransactionType.sa);

    private final String method;
    private final TransactionType transactionType;

    XPayTransactionType(String method, TransactionType transactionType) {
        this.method = method;
        this.transactionType = transactionType;
    }

    /**
     * Inverse of getTransactionType: for any constant t,
     * fromTransactionType(t.getTransactionType()) returns t.
     */
    public static XPayTransactionType fromTransactionType(TransactionType transactionType) throws ArpException {
        for (XPayTransactionType xPayTransactionType : values()) {
            if (xPayTransactionType.transactionType == transactionType) {
                return xPayTransactionType;
            }
        }
        throw new ArpException("Unknown TransactionTypeEnum for TransactionType '" + transactionType + "'");
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        // Returns the stored method string, for example "SALE" for SALE.
        return method;
    }

}
