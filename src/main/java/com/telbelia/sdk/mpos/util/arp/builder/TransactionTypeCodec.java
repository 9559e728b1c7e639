package com.telbelia.sdk.mpos.util.arp.builder;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.fid.TransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.TransactionTypeMapper;

public class TransactionTypeCodec {

    /**
     * Parses ARP transaction type code which is one character long (or two characters when it starts with 's')
     * to XPayTransactionType object.
     */
    public static XPayTransactionType parseXPayTransactionType(String arpTransactionType) throws ArpException {
        return XPayTransactionType.fromTransactionType(parseTransactionType(arpTransactionType));
    }

    /**
     * Returns fid code for given transaction type.
     */
    public static String formatTransactionType(TransactionType transactionType) {

        String typeCode = transactionType.name();
        if (transactionType == TransactionType.QUESTION) {
            typeCode = "?";
        } else if (transactionType == TransactionType.RECONCILABLE_REFUND) {
            typeCode = "^";
        }
        return typeCode;
    }

    /**
     * Parses ARP transaction type code which is one character long (or two characters when it starts with 's')
     * to TransactionType object. ArpException is thrown if the code cannot be parsed.
     */
    public static TransactionType parseTransactionType(String arpTransactionType) throws ArpException {
        TransactionType transactionType = null;
        if (arpTransactionType.charAt(0) == 's') {
            if (arpTransactionType.length() != 2) {
                throw new ArpException("Parse error of fid 'X' at value " + arpTransactionType);
            }
            transactionType = TransactionTypeMapper.parseTransactionType(arpTransactionType.charAt(0), arpTransactionType.charAt(1));
        } else {
            transactionType = TransactionTypeMapper.parseTransactionType(arpTransactionType.charAt(0), 0);
        }
        return transactionType;
    }
}
