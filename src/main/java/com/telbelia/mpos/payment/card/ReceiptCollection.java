/*
 * Keeps the receipts produced during one card payment in two places. Merchant-type receipts
 * accumulate in a list, while the latest other receipt, or a generated cash receipt, is held as
 * the current one. Every receipt created here is also attached to its Transaction and persisted
 * through the TransactionProvider before it is kept in memory. Both are written to and restored
 * from a Parcel in the same order, list first and then current receipt, and clear() empties them
 * for reuse.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.receipt.ReceiptData;
import com.telbelia.mpos.receipt.ReceiptFormatter;
import com.telbelia.mpos.util.ReceiptHelper;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ReceiptCollection implements Parcelable {

    private static final String logTag = Log2.shortTagOf(ReceiptCollection.class);
    /**
     * Only MERCHANT and MERCHANT_2 receipts from addReceipt land here; getReceipts returns this
     * same list object.
     */
    private List<TransactionReceipt> receipts = new ArrayList<>();
    private TransactionReceipt currentReceipt;

    private TransactionReceipt createReceipt(CardResult result) {
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setText(result.text);
        receipt.setType(result.type);
        return receipt;
    }

    /**
     * Adds the receipt to the transaction before calling update, so the persisted record includes
     * it.
     */
    private void storeReceipt(TransactionReceipt receipt, Transaction transaction, TransactionProvider transactionProvider){
        transaction.addReceipt(receipt);
        transactionProvider.update(transaction);
    }

    public List<TransactionReceipt> getReceipts() {
        return receipts;
    }

    /**
     * First fills the report data from the shop item, transaction and amounts, then renders it
     * into the receipt text. The logo is loaded only when the receipt-logo preference is on and is
     * null otherwise. The cash receipt replaces currentReceipt but is not added to the merchant
     * list.
     */
    void generateCashReceipt(Context context, ReceiptData receiptReportReceiptFormatterData, ShopItem shopItem, Transaction transaction, CashReceiptAmounts amounts, TransactionProvider transactionProvider) {
        ReceiptFormatter.fillReceipt(context, receiptReportReceiptFormatterData, shopItem, transaction, amounts);
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        receipt.setText(receiptReportReceiptFormatterData.render(context));
        boolean printLogo = AppPreferences.getInstance().isReceiptLogo();
        receipt.setLogo(printLogo ? new ReceiptLogoProvider(context).getCurrent() : null);
        receipt.setTransaction(transaction);
        storeReceipt(receipt, transaction, transactionProvider);
        currentReceipt = receipt;
    }

    /**
     * Passes only the first receipt from the transaction's collection to
     * ReceiptHelper.storeMerchantName and then returns. A null or empty collection does nothing,
     * and nothing is printed in this method itself.
     */
    public void printFirstReceipt(Transaction transaction) throws ReceiptHelper.MerchantNotFoundException {
        Collection<TransactionReceipt> receipts = transaction.getReceipts();
        if (transaction.getReceipts() != null) {
            for (TransactionReceipt receipt : receipts) {
                ReceiptHelper.storeMerchantName(receipt);
                return;
            }
        }
    }

    public void addReceipt(CardResult cardResult, Transaction transaction, TransactionProvider transactionProvider, ReceiptData receiptReportReceiptFormatterData) {
        TransactionReceipt receipt = createReceipt(cardResult);
        storeReceipt(receipt,transaction,transactionProvider);
        int type = cardResult.type;
        // The raw type code is mapped with fromValue. For example, a MERCHANT_2 result goes to the
        // list, while a result of any other type becomes currentReceipt and its full text becomes
        // the report header.
        if (ReceiptTypeEnum.fromValue(type) == ReceiptTypeEnum.MERCHANT || ReceiptTypeEnum.fromValue(type) == ReceiptTypeEnum.MERCHANT_2) {
            receipts.add(receipt);
        } else {
            currentReceipt = receipt;
            receiptReportReceiptFormatterData.setReceiptHeader(receipt.getFullText());
        }
    }

    public List<TransactionReceipt> getCurrentReceipts() {
        // Always a one-element list, whose element is null before any current receipt is set or
        // after clear.
        return Collections.singletonList(currentReceipt);
    }

    public void clear() {
        receipts.clear();
        currentReceipt = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(receipts);
        dest.writeParcelable(currentReceipt, flags);
    }

    public static final Creator<ReceiptCollection> CREATOR = new Creator<ReceiptCollection>() {
        @Override
        public ReceiptCollection createFromParcel(Parcel source) {
            ReceiptCollection receiptHolder = new ReceiptCollection();
            // Reads in the same order writeToParcel wrote: the list, then the current receipt.
            source.readList(receiptHolder.receipts, getClass().getClassLoader());
            receiptHolder.currentReceipt = source.readParcelable(TransactionReceipt.class.getClassLoader());
            return receiptHolder;
        }

        @Override
        public ReceiptCollection[] newArray(int size) {
            return new ReceiptCollection[size];
        }
    };
}
