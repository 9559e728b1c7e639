/*
 * Pairs a list of transaction receipts with a ReceiptTypeEnum in two final, package-visible
 * fields; toString renders both.
 */
package com.telbelia.mpos.payment.card;

import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;

import java.util.List;

class ReceiptToShow {
    final List<TransactionReceipt> receipts;
    final ReceiptTypeEnum type;

    ReceiptToShow(List<TransactionReceipt> receipts, ReceiptTypeEnum type) {
        this.receipts = receipts;
        this.type = type;
    }

    @Override
    public String toString() {
        return "ReceiptToShow{" +
                "receipts=" + receipts +
                ", type=" + type +
                '}';
    }
}
