/*
 * Decides whether a finished card transaction should show a receipt, and which list and receipt
 * type to use; it also answers whether follow-up terminal requests are needed. getResponseCode
 * maps the transaction's stored response code to an ExternalDeviceResponseCode once and caches the
 * result in this instance. selectReceipt relies on that value and shows no receipt when a code is
 * present. The other methods are small predicates over transaction state, plus
 * scheduleTerminalInfoRequest, which queues a terminal-information transaction for the paired
 * device when none was recorded for it today.
 */
package com.telbelia.mpos.payment.card;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.TerminalInfoTransaction;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.TerminalRequestTime;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.ExternalDeviceResponseCode;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.List;

class ReceiptSelector {

    private static final String TAG = Log2.shortTagOf(ReceiptSelector.class);
    private ExternalDeviceResponseCode responseCode;
    private boolean responseCached;

    /**
     * A list counts as empty when it is null, has no elements, or holds any null receipt or any
     * receipt with empty full text, so one blank entry makes the whole list unusable.
     */
    private boolean isReceiptEmpty(List<TransactionReceipt> receipts) {
        if (receipts == null || receipts.size() == 0) {
            return true;
        }
        for (TransactionReceipt receipt : receipts) {
            if (receipt == null || StringUtils.isEmpty(receipt.getFullText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only SALE, REFUND, VOID and DUPLICATE_RECEIPT count as customer-facing. Every other type,
     * for example CLOSE_BATCH or SUBTOTAL, is treated as merchant-only.
     */
    private boolean isMerchantOnlyType(Transaction transaction) {
        switch (transaction.getTransactionType()) {
            case SALE:
            case REFUND:
            case VOID:
            case DUPLICATE_RECEIPT:
                return false;
            default:
                return true;
        }
    }

    /**
     * The first call with a non-null transaction fixes the result for the lifetime of this
     * selector, so later calls return it whatever transaction they pass. A null transaction is
     * logged and not cached.
     */
    public ExternalDeviceResponseCode getResponseCode(Transaction transaction) {
        if (responseCached) {
            return responseCode;
        }
        if (transaction != null) {
            if (transaction.getResponseCode() != null) {
                ExternalDeviceResponseCode findResponseCode = ExternalDeviceResponseCode.fromValue(transaction.getResponseCode());
                Log2.verbose(TAG, "ResponseCode of transaction is " + transaction.getResponseCode() + " -> " + findResponseCode);
                if (findResponseCode != null) {
                    // TECHNICAL_REVERSAL leaves responseCode null, so selectReceipt does not stop
                    // on it and the transaction is judged by its state instead.
                    if (findResponseCode == ExternalDeviceResponseCode.TECHNICAL_REVERSAL) {
                        Log2.verbose(TAG, "Hiding TECHNICAL_REVERSAL message (we will act as it is declined transaction");
                    } else {
                        responseCode = findResponseCode;
                    }
                }
            } else {
                Log2.verbose(TAG, "ResponseCode of transaction is " + transaction.getResponseCode());
            }
            responseCached = true;
            return responseCode;
        } else {
            Log2.error(TAG, "Transaction in method argument is null.");
            return null;
        }
    }

    ReceiptToShow selectReceipt(Transaction transaction,
                                ReceiptCollection receiptCollection) {
        // Any mapped response code, or an UNKNOWN or CONNECTION_ERROR state, means no receipt is
        // shown.
        if (getResponseCode(transaction) != null
            || transaction.getState() == XPayTransactionState.UNKNOWN
            || transaction.getState() == XPayTransactionState.CONNECTION_ERROR) {
            return null;
        }
        List<TransactionReceipt> receipts = receiptCollection.getReceipts();
        List<TransactionReceipt> currentReceipts = receiptCollection.getCurrentReceipts();
        // Branch order matters. A DUPLICATE_RECEIPT with no usable current receipts but usable
        // stored ones falls back to the stored ones as MERCHANT; if it has usable current receipts
        // it reaches the next branch and gets CUSTOMER_1. A SALE with current receipts gets
        // CUSTOMER_1, and a CLOSE_BATCH with stored receipts gets MERCHANT.
        if (transaction.getTransactionType() == XPayTransactionType.DUPLICATE_RECEIPT && isReceiptEmpty(currentReceipts) &&
            !isReceiptEmpty(receipts)) {
            return new ReceiptToShow(receipts, ReceiptTypeEnum.MERCHANT);
        } else if (!isReceiptEmpty(currentReceipts) && !isMerchantOnlyType(transaction)) {
            return new ReceiptToShow(currentReceipts, ReceiptTypeEnum.CUSTOMER_1);
        } else if (!isReceiptEmpty(receipts) && isMerchantOnlyType(transaction)) {
            return new ReceiptToShow(receipts, ReceiptTypeEnum.MERCHANT);
        } else {
            return null;
        }
    }

    boolean isRequestRequired(Transaction transaction, boolean forceAfterApproved) {
        // APPROVED always gives false and DECLINED gives true. UNKNOWN gives true only when
        // forceAfterApproved is set.
        return transaction.getState() != XPayTransactionState.APPROVED && (!isUnknownState(transaction) || forceAfterApproved);
    }

    boolean isUpdateRequired(TerminalUpdateProcessor terminalUpdateProcessor) {
        return terminalUpdateProcessor.getState() == TerminalUpdate.ASK_UPDATE
                || terminalUpdateProcessor.getState() == TerminalUpdate.DO_UPDATE;
    }

    boolean isTerminalRequested(Transaction transaction) {
        return transaction.isFailed();
    }

    void scheduleTerminalInfoRequest(Transaction transaction, boolean forced) {
        // Without force, only pending transactions whose state is not UNKNOWN continue.
        if (!forced) {
            if (transaction.getState() == XPayTransactionState.UNKNOWN
                    || !transaction.isPending()) {
                return;
            }
        }
        // Only SALE, REFUND and HANDSHAKE can trigger the request; other types leave the switch
        // with nothing scheduled.
        switch (transaction.getTransactionType()) {
            case SALE:
            case REFUND:
            case HANDSHAKE:
                String address = AppPreferences.getInstance().getIcmpDeviceAddress();
                if (address == null) {
                    Log2.warn(TAG, "Cannot schedule XPayTransactionTerminalInfoRequest. MAC address of activated payment terminal is NULL.");
                    return;
                }
                TerminalRequestTime current = AppPreferences.getInstance().getTerminalInformationTime(address);
                // Schedules when no time was recorded for this device address, or when the
                // recorded one was not created today.
                if (current == null || !current.isCreatedToday()) {
                    SmartPosApp.getInstance().scheduleAction(1, new TerminalInfoTransaction(address), 30000);
                    break;
                }
                break;
        }
    }

    boolean isUnknownState(Transaction transaction) {
        return transaction.getState() == XPayTransactionState.UNKNOWN;
    }
}
