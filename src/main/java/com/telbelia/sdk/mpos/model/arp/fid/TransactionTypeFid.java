/*
 * Builds the FID for a transaction type: it is tagged FidEnum.X, and its value is the type as
 * TransactionTypeCodec formats it.
 */
package com.telbelia.sdk.mpos.model.arp.fid;

import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.builder.TransactionTypeCodec;

/**
 * FID for transaction type
 */
public class TransactionTypeFid extends ArpFid {

    public TransactionTypeFid(TransactionType type) {
        super(FidEnum.X);
        setValue(TransactionTypeCodec.formatTransactionType(type));
    }
}
