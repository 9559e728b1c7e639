/*
 * Builds and prepares Transaction objects and their receipt document headers. createTransaction
 * fills a new transaction from a request and the settings. One of the init methods then sets
 * state, payment method, device id and reversal flag for cash, MCM or card. buildReceiptHeader and
 * copyReceiptHeader attach a SALE DocumentHeader numbered from NextDocumentNumbers, with contents
 * computed from amounts or copied from an earlier header. Database failures while drawing numbers
 * surface as the checked DocumentHeaderException.
 */
package com.telbelia.mpos.util;

import android.content.Context;

import com.telbelia.mpos.cloud.model.DatabaseException;
import com.telbelia.mpos.cloud.model.NextDocumentNumbers;
import com.telbelia.mpos.allocation.AmountCalculator;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.allocation.LineAmount;
import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.receipt.DocumentItem;
import com.telbelia.mpos.model.receipt.DocumentType;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TransactionFactory {

    /**
     * Document and balance numbers come from nextNumbers, and a DatabaseException from either call
     * becomes DocumentHeaderException. The date is the current time and the gross total is the
     * transaction's total amount.
     */
    private static DocumentHeader createHeader(Transaction transaction, NextDocumentNumbers nextNumbers) throws DocumentHeaderException {

        try {
            DocumentHeader header = new DocumentHeader();
            header.setDocumentType(DocumentType.SALE);
            header.setDocumentNumber(nextNumbers.nextDocumentNumber());
            header.setFinBalanceNumber(nextNumbers.nextFinBalanceNumber());
            header.setDocumentDate(new Date());
            header.setTotalPriceWithVat(transaction.getTotalAmount());

            return header;

        } catch (DatabaseException e) {
            throw new DocumentHeaderException(e);
        }
    }

    /**
     * Cash starts in CREATED, not marked for reversal, with the configured terminal id as the
     * device id.
     */
    public static Transaction initCashTransaction(Context context, Transaction transaction) {
        transaction.setState(XPayTransactionState.CREATED);
        transaction.setPaymentMethod(PaymentMethodEnum.CASH);
        transaction.setDeviceId(DirectApiSettings.getInstance().getTerminalId(context));
        transaction.setReversal(false);
        return transaction;
    }

    /**
     * Unlike cash, MCM is marked for reversal and also carries a payment id, order number and
     * secret token.
     */
    public static Transaction initMcmTransaction(Context context, Transaction transaction, Long paymentId, String orderNumber) {
        transaction.setState(XPayTransactionState.CREATED);
        transaction.setPaymentMethod(PaymentMethodEnum.MCM);
        transaction.setDeviceId(DirectApiSettings.getInstance().getTerminalId(context));
        transaction.setReversal(true);
        transaction.setPaymentId(paymentId);
        transaction.setOrderNumber(orderNumber);
        transaction.setSecretToken(DirectApiSettings.getInstance().getSecretToken(context));
        return transaction;
    }

    /**
     * State, payment method and device id are not set here; the init methods fill them. A null
     * type defaults to SALE.
     */
    public static Transaction createTransaction(Context context, TransactionRequest request, BigDecimal amount,
                                                XPayTransactionType transactionType, String variableSymbol) {
        Transaction transaction = new Transaction();
        transaction.setMerchantId(DirectApiSettings.getInstance().getMerchantId(context));
        transaction.setAcquirerCode(DirectApiSettings.getInstance().getAcquirerCode(context));
        transaction.setCurrencyCode(request.getCurrency());
        transaction.setDescriptions(request.description);
        transaction.setItemsDetail(request.itemsDetail);
        transaction.setDiscount(request.getDiscount());

        transaction.setAmount(amount);
        transaction.setDate(new Date());
        if (transactionType == null) {
            transactionType = XPayTransactionType.SALE;
        }
        transaction.setTransactionType(transactionType);

        transaction.setVariableSymbol(variableSymbol);
        return transaction;
    }

    /**
     * Card starts INPROCESS rather than CREATED and takes its device id from the active external
     * device, not from DirectApiSettings.
     */
    public static Transaction initCardTransaction(Transaction transaction) {
        transaction.setState(XPayTransactionState.INPROCESS);
        transaction.setPaymentMethod(PaymentMethodEnum.CARD);
        transaction.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        transaction.setReversal(false);
        return transaction;
    }

    /**
     * Computes amounts and orders lines by VAT rate. It then fills either items or a selected VAT
     * value, plus a gross-to-taxable VAT table, and stores the header on the transaction, which is
     * also returned.
     */
    public static Transaction buildReceiptHeader(Transaction transaction, NextDocumentNumbers nextNumbers, AmountCalculator calculator,
                                                 AmountCalculator.Builder builder, BigInteger originalDocumentNumber) throws DocumentHeaderException {
        DocumentHeader header = createHeader(transaction, nextNumbers);
        CashReceiptAmounts amounts = calculator.buildAmounts(builder);
        header.setTotalVat(amounts.getTotal());
        Collection<DocumentItem> items = header.getItems();
        List<LineAmount> lineAmounts = amounts.getLineAmounts();

        //sort line items ascending by vat ratio
        Collections.sort(lineAmounts, new Comparator<LineAmount>() {
            @Override
            public int compare(LineAmount lhs, LineAmount rhs) {
                // A null rate counts as zero, so lines without VAT sort first; Collections.sort is
                // stable, so equal rates keep their order.
                BigDecimal lhsRate = lhs.vatRate == null ? BigDecimal.ZERO : lhs.vatRate;
                BigDecimal rhsRate = rhs.vatRate == null ? BigDecimal.ZERO : rhs.vatRate;
                return lhsRate.compareTo(rhsRate);
            }
        });

        // Three cases: VAT amounts with per-line VATs add items; VAT amounts without them add no
        // items and store the first gross amount as the selected value; no VAT amounts add items
        // and leave the VAT table unset.
        if (amounts.hasVatAmounts()) {
            if (amounts.hasLineAmountsWithVats()) {
                addLineItems(items, lineAmounts, header);
            } else {
                BigDecimal cartAmount = amounts.getVatAmounts().get(0).getGrossAmount();
                header.setSelectedVatValue(cartAmount);
            }
            // Keyed by gross amount, with the taxable amount as the value.
            HashMap<BigDecimal, BigDecimal> vatTable = new HashMap<>();
            for (VatAmount vat : amounts.getVatAmounts()) {
                vatTable.put(vat.getGrossAmount(), vat.getTaxable());
            }
            header.setVatTable(vatTable);
        } else {
            addLineItems(items, lineAmounts, header);
        }

        header.setOriginalDocumentNumber(originalDocumentNumber);

        transaction.setDocumentHeader(header);
        return transaction;
    }

    /**
     * With a null source header the transaction comes back untouched and no numbers are drawn.
     * Otherwise a fresh header gets new numbers, the current date and the transaction's total,
     * while total VAT, common attributes and items come from the source.
     */
    public static Transaction copyReceiptHeader(Transaction transaction, NextDocumentNumbers nextNumbers, DocumentHeader fromHeader)
            throws DocumentHeaderException {
        if (fromHeader != null) {

            DocumentHeader header = createHeader(transaction, nextNumbers);
            header.setTotalVat(fromHeader.getTotalVat());
            header.getCommonAttributes().putAll(fromHeader.getCommonAttributes());

            Collection<DocumentItem> items = header.getItems();

            for (DocumentItem item : fromHeader.getItems()) {
                // Items are copied rather than shared, and each copy is pointed at the new header.
                DocumentItem copy = new DocumentItem(item);
                copy.setDocumentHeader(header);
                items.add(copy);
            }

            transaction.setDocumentHeader(header);
        }
        return transaction;
    }

    /**
     * Adds one item per line amount, in list order, each with its rate, its VAT amount and a back
     * link to the header.
     */
    private static void addLineItems(Collection<DocumentItem> items, List<LineAmount> lineAmounts, DocumentHeader header) {
        for (LineAmount lineAmount : lineAmounts) {
            DocumentItem item = new DocumentItem(lineAmount.item, lineAmount.quantity);
            item.setVatIndex(lineAmount.vatRate);
            item.setTotalVat(lineAmount.vatAmount);
            item.setDocumentHeader(header);
            items.add(item);
        }
    }

    /**
     * Checked wrapper for DatabaseException; its constructor is package-private, so only code in
     * this package creates it.
     */
    public static class DocumentHeaderException extends Exception {
        DocumentHeaderException(DatabaseException cause) {
            super(cause);
        }
    }
}
