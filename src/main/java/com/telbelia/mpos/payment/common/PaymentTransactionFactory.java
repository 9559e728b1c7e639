/*
 * Copies a transaction and gives the copy a new document header. The source header is copied with
 * next numbers drawn from the header provider, and the new header is stored through that same
 * provider before the copy is returned. A DocumentHeaderException from copyReceiptHeader
 * propagates before create is reached.
 */
package com.telbelia.mpos.payment.common;

import com.telbelia.mpos.cloud.model.NextDocumentNumbers;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.util.TransactionFactory;

public class PaymentTransactionFactory {
    public static Transaction copyWithHeader(Transaction transaction, DocumentHeaderProvider documentHeaderProvider) throws TransactionFactory.DocumentHeaderException {

        Transaction receiptTransaction = TerminalTransactionFactory.getInstance().copyTransaction(transaction);
        Transaction receiptTransactionWithHeader = TransactionFactory.copyReceiptHeader(receiptTransaction, new NextDocumentNumbers(documentHeaderProvider),
                                                                                        transaction.getDocumentHeader());

        // Save the new header
        documentHeaderProvider.create(receiptTransactionWithHeader.getDocumentHeader());

        return receiptTransactionWithHeader;
    }
}
