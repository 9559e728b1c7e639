/*
 * Transaction response message that stores the given FID list itself under type TRANSACTION_RES.
 */
package com.telbelia.sdk.mpos.model.arp.message;

import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.util.List;

/**
 * TransactionResponseMessage response message type
 */
public class TransactionResponseMessage extends ArpMessage {

    public TransactionResponseMessage(List<ArpFid> fields) {
        super(MessageType.TRANSACTION_RES, fields);
    }

}
