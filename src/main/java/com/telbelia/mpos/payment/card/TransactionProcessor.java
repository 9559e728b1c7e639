/*
 * Runs the follow-up work for a finished card transaction, chosen by its type. A close batch marks
 * the device's batch as closed and, if the terminal update state is still INIT, moves it to
 * ASK_UPDATE or DO_UPDATE depending on the resolved update action. A sale or refund generates a
 * cash receipt through the shared ReceiptCollection when the feature is on. A handshake may switch
 * the active device id and then passes the first receipt on to ReceiptCollection. Any other type
 * does nothing.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.receipt.ReceiptData;
import com.telbelia.mpos.ui.helper.CloseBathUpdateHelper;
import com.telbelia.mpos.util.CloseBatchTracker;
import com.telbelia.mpos.util.ReceiptHelper;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

class TransactionProcessor {
    private static final String logTag = Log2.shortTagOf(TransactionProcessor.class);

    private final ReceiptCollection receiptCollection;
    private final TerminalUpdateProcessor terminalUpdateProcessor;
    /**
     * When true, cash receipts are never generated, whatever the resource flag says.
     */
    private final boolean skipCashReceipt;

    TransactionProcessor(ReceiptCollection receiptCollection, TerminalUpdateProcessor terminalUpdateProcessor,
                         boolean skipCashReceipt) {
        this.receiptCollection = receiptCollection;
        this.terminalUpdateProcessor = terminalUpdateProcessor;
        this.skipCashReceipt = skipCashReceipt;
    }

    private boolean isCashReceiptEnabled(Context context) {
        return !skipCashReceipt && context.getResources().getBoolean(R.bool.feature_cash_receipt_support);
    }

    public void processTransaction(Transaction transaction, String terminalId, Context context,
                                   ReceiptData receiptReportReceiptFormatterData, CashReceiptAmounts amounts,
                                   TransactionProvider transactionProvider) throws ReceiptHelper.MerchantNotFoundException {
        if (transaction.getTransactionType() == XPayTransactionType.CLOSE_BATCH) {
            Log2.verbose(logTag, "Processing CLOSE_BATCH transaction");
            // The stored device address is used both to mark the close batch and to look up the
            // update action, so both refer to the same device.
            String deviceAddress = AppPreferences.getInstance().getIcmpDeviceAddress();
            CloseBatchTracker.getInstance().markCloseBatch(deviceAddress);
            CloseBathUpdateHelper.UpdateAction updateAction  = CloseBathUpdateHelper.resolveUpdateAction(deviceAddress);
            Log2.verbose(logTag, "CloseBatch update action is set to '" + updateAction + "'. TerminalUpdateProcessor's state is '" + terminalUpdateProcessor.getState() + "'");
            // Only INIT is advanced, so a later close batch does not override an update that was
            // already asked for, is running or is done. An action other than ASK or UPDATE leaves
            // INIT unchanged.
            if (terminalUpdateProcessor.getState() == TerminalUpdate.INIT) {
                 if (updateAction == CloseBathUpdateHelper.UpdateAction.ASK) {
                    terminalUpdateProcessor.setState(TerminalUpdate.ASK_UPDATE);
                } else if (updateAction == CloseBathUpdateHelper.UpdateAction.UPDATE) {
                     terminalUpdateProcessor.setState(TerminalUpdate.DO_UPDATE);
                }
            }
        } else if (transaction.getTransactionType() == XPayTransactionType.SALE || transaction.getTransactionType() == XPayTransactionType.REFUND) {
            boolean cashReceiptRequired = isCashReceiptEnabled(context);

            Log2.verbose(logTag, "Processing " + transaction.getTransactionType() + " transaction." + (cashReceiptRequired ? " Cash receipt should be generated." : ""));
            if (cashReceiptRequired) {
                ShopItemProvider shopItemProvider = new ShopItemProvider(context);
                // The first shop item from the provider supplies the item data for the cash
                // receipt.
                ShopItem shopItem = shopItemProvider.getFirst();
                receiptCollection.generateCashReceipt(context, receiptReportReceiptFormatterData, shopItem, transaction, amounts, transactionProvider);
            }
        } else if (transaction.getTransactionType() == XPayTransactionType.HANDSHAKE) {
            Log2.verbose(logTag, "Processing TEST transaction. Event's terminalId is '" + terminalId + "'. Transaction's terminalId is '" + transaction.getDeviceId() + "'");
            // The active device is replaced only when the event gives a non-empty id that differs
            // from the transaction's, and the stored external device type is kept. Example: with
            // event id T2 and transaction id T1, T2 becomes both the active device and the
            // transaction's id.
            if (!StringUtils.isEmpty(terminalId) && !terminalId.equals(transaction.getDeviceId())) {
                // update active device id
                AppPreferences.getInstance().saveActiveExternalDevice(terminalId, AppPreferences.getInstance().getExternalDeviceType());
                transaction.setDeviceId(terminalId);
            }
            receiptCollection.printFirstReceipt(transaction);
        }
    }

}
