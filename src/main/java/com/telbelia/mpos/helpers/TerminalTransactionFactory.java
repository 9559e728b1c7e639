/*
 * Builds Transaction objects for the external payment terminal: field-by-field copies, VOID
 * reversals of an earlier payment, and five service requests that differ only in their transaction
 * type. Every method stamps its result with the active terminal's device id, read from
 * AppPreferences at call time, and with a new Date. Nothing from an earlier call is reused. The
 * factory keeps no state besides its lazily created singleton, and each method returns a fresh
 * Transaction.
 */
package com.telbelia.mpos.helpers;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Date;

/**
 * Builds Transaction objects. Each one gets the active external terminal's device id and the
 * current time as its date.
 */
public class TerminalTransactionFactory {

    private static final String logTag = Log2.shortTagOf(TerminalTransactionFactory.class);
    private static TerminalTransactionFactory instance = null;

    public static TerminalTransactionFactory getInstance() {

        // Created on the first call; every later call returns that same instance.
        if (instance == null) {
            instance = new TerminalTransactionFactory();
        }

        return instance;
    }

    /**
     * Date and device id are fresh, not copied. The original's date is not carried over, only its
     * getOriginalTrxDate value.
     */
    public Transaction copyTransaction(Transaction original) {
        // Fields are copied one by one from the original; any field not set here keeps whatever a
        // new Transaction starts with.
        Transaction copiedTransaction = new Transaction();
        copiedTransaction.setMerchantId(original.getMerchantId());
        copiedTransaction.setAcquirerCode(original.getAcquirerCode());
        copiedTransaction.setAmount(original.getAmount());
        // The tip is read through getTipAmountOrZero, the same getter createReversal uses.
        copiedTransaction.setTipAmount(original.getTipAmountOrZero());
        copiedTransaction.setCurrencyCode(original.getCurrencyCode());
        copiedTransaction.setItemsDetail(original.getItemsDetail());
        copiedTransaction.setDescriptions(original.getDescriptions());
        // The device id comes from the currently active terminal, not from the original, so a copy
        // made after switching terminals targets the new one.
        copiedTransaction.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        // The copy is marked as not a reversal, whatever the original's flag says.
        copiedTransaction.setReversal(false);
        copiedTransaction.setPaymentMethod(original.getPaymentMethod());
        copiedTransaction.setPaymentId(original.getPaymentId());
        copiedTransaction.setDate(new Date());
        copiedTransaction.setOriginalTrxDate(original.getOriginalTrxDate());
        copiedTransaction.setTransactionType(original.getTransactionType());
        copiedTransaction.setTrack2(original.getTrack2());
        copiedTransaction.setBatchId(original.getBatchId());
        copiedTransaction.setVariableSymbol(original.getVariableSymbol());
        return copiedTransaction;
    }

    /**
     * Carries no amount or currency. Payment method is fixed to CARD.
     */
    public Transaction createUpdateTerminalTransaction() {
        Transaction hsTrans = new Transaction();
        hsTrans.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        // Service requests always declare CARD as the payment method and set no amount.
        hsTrans.setPaymentMethod(PaymentMethodEnum.CARD);
        hsTrans.setDate(new Date());
        hsTrans.setTransactionType(XPayTransactionType.UPDATE_TERMINAL);
        return hsTrans;
    }

    /**
     * Throws IllegalArgumentException for a non-reversible payment method. A null method throws
     * NullPointerException.
     */
    public Transaction createReversal(Transaction input) {

        // The method is read once and used both for the check and for the reversal itself.
        PaymentMethodEnum inputMethod = input.getPaymentMethod();

        if (!inputMethod.isReversible) {
            throw new IllegalArgumentException("Unsupported reversal method " + inputMethod);
        }

        // Unlike copyTransaction, merchant id, acquirer code, items and descriptions are not
        // carried over.
        Transaction reversal = new Transaction();
        reversal.setAmount(input.getAmount());
        reversal.setTipAmount(input.getTipAmountOrZero());
        reversal.setCurrencyCode(input.getCurrencyCode());
        reversal.setItemsDetail(null);
        reversal.setDescriptions(null);
        reversal.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        // The flag stays false; what marks this transaction as a reversal is the VOID type set
        // below.
        reversal.setReversal(false);
        reversal.setPaymentMethod(inputMethod);
        reversal.setPaymentId(input.getPaymentId());
        reversal.setTrack2(input.getTrack2());
        // set date to now
        reversal.setDate(new Date());
        // Links the VOID to the input's own date, while the reversal itself is dated now.
        reversal.setOriginalTrxDate(input.getDate());
        reversal.setBatchId(input.getBatchId());
        // The type is VOID regardless of the input's own transaction type.
        reversal.setTransactionType(XPayTransactionType.VOID);
        reversal.setVariableSymbol(input.getVariableSymbol());
        return reversal;
    }

    /**
     * Same shape as createUpdateTerminalTransaction; only the HANDSHAKE type differs.
     */
    public Transaction createHandshake() {
        Transaction hsTrans = new Transaction();
        hsTrans.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        hsTrans.setPaymentMethod(PaymentMethodEnum.CARD);
        hsTrans.setDate(new Date());
        hsTrans.setTransactionType(XPayTransactionType.HANDSHAKE);
        return hsTrans;
    }

    /**
     * Same fields as the other service requests, typed CLOSE_BATCH; no batch id is set.
     */
    public Transaction createCloseBatch() {
        Transaction closeBatch = new Transaction();
        closeBatch.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        closeBatch.setPaymentMethod(PaymentMethodEnum.CARD);
        closeBatch.setDate(new Date());
        closeBatch.setTransactionType(XPayTransactionType.CLOSE_BATCH);
        return closeBatch;
    }

    /**
     * Carries no reference to the receipt it duplicates, only the DUPLICATE_RECEIPT type.
     */
    public Transaction createDuplicateReceipt() {
        Transaction duplicate = new Transaction();
        duplicate.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        duplicate.setPaymentMethod(PaymentMethodEnum.CARD);
        duplicate.setDate(new Date());
        duplicate.setTransactionType(XPayTransactionType.DUPLICATE_RECEIPT);
        return duplicate;
    }

    /**
     * Same fields as the handshake, with SUBTOTAL as the type and no amount.
     */
    public Transaction createSubtotal() {
        Transaction subtotal = new Transaction();
        subtotal.setDeviceId(AppPreferences.getInstance().getActiveExternalDeviceTerminalId());
        subtotal.setPaymentMethod(PaymentMethodEnum.CARD);
        subtotal.setDate(new Date());
        subtotal.setTransactionType(XPayTransactionType.SUBTOTAL);
        return subtotal;
    }

}
