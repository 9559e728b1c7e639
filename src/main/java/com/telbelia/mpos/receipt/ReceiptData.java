/*
 * Collects a receipt's display strings in one Bundle, together with a visibility flag for each
 * section, so a receipt can be built with chained setters, passed through a Parcel and rendered
 * later. Most text setters store their value and then record VISIBLE or GONE for it, depending on
 * whether the text is empty. Getters and the is...Visible methods read the same Bundle back. Items
 * and VAT rows are appended as parcelable lists, and raw customer receipts as a string list that
 * clearValues can keep. render hands this object and the line width to ReceiptBuilder, and the
 * Parcel methods write and read lineWidth and the Bundle in the same order.
 */
package com.telbelia.mpos.receipt;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.telbelia.mpos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO Holding receipt data and visibility flags.
 */
public class ReceiptData implements Parcelable {

    /**
     * Not used by the setters; it is passed to ReceiptBuilder by render and carried through the
     * Parcel ahead of the Bundle.
     */
    private final int lineWidth;

    /**
     * Holds every text value under its key and every visibility flag under key plus "V", so
     * clearing it resets text and visibility together.
     */
    @SuppressWarnings("WeakerAccess")
    final Bundle values = new Bundle();

    /**
     * Each key names a text entry and, through visibilityKey, its visibility entry;
     * RECEIPT_ITEMS_LAYOUT holds no text, only a visibility flag.
     */
    public static final String RECEIPT_HEADER = "receiptHeader";
    public static final String TRANSACTION_OPERATION_TYPE = "transactionOperationType";
    public static final String TRANSACTION_DATE = "transactionDate";
    public static final String REFUNDED_TRANSACTION_NUM = "refundedTransactionNumber"; // Number of refunded transaction.
    public static final String RECEIPT_ITEMS_LAYOUT = "receiptItemsLayout";
    public static final String ITEMS = "items";
    public static final String VATS = "vats";
    public static final String SUBTOTAL_AMOUNT = "subtotalAmount";
    public static final String SUBTOTAL_AFTER_DISCOUNT_AMOUNT = "subtotalAfterDiscountAmount";
    public static final String DISCOUNT = "discount";                               // Amount discounted in currency or percent
    public static final String DISCOUNT_BASE = "discount_base";
    public static final String ROUNDING_AMOUNT = "roundingAmount";                  // Amount rounded, positive or negative.
    public static final String TOTAL_PRICE = "totalPrice";
    public static final String RECEIVED_AMOUNT = "receivedAmount";
    public static final String RECEIVED_AMOUNT_METHOD = "receivedAmountMethod";     // For "Paid by..." or "Refunded by..."
    public static final String RETURN_AMOUNT = "returnAmount";
    public static final String VARIABLE_SYMBOL = "variable_symbol";
    public static final String TRANSACTION_NUM = "transactionNumber";
    public static final String APPROVAL_CODE = "approvalCode";
    public static final String RESPONSE_DESC = "responseDesc";
    public static final String STAN = "stan";
    public static final String BATCH_ID = "batchId";
    public static final String RECEIPT_FOOTER = "receiptFooter";
    public static final String PAYMENT_DESCRIPTION = "paymentDescription";
    /**
     * No text is stored under this key; addItem only sets its visibility.
     */
    private static final String ARTICLES_TOTAL_SEPARATOR = "articlesTotalSeparator";
    /**
     * Stored as a boolean; isVatTaxPayer reads false when it was never set or after clearValues.
     */
    private static final String VAT_TAXPAYER = "vatTaxPayer";

    /**
     * Dynamic key for attribute visibility.
     */
    private static String visibilityKey(String key) {
        // For example "totalPrice" gets its flag under "totalPriceV".
        return key + "V";
    }

    public ReceiptData(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    private ReceiptData(Parcel in) {
        this(in.readInt());
        // readBundle is given this class's loader because the Bundle holds ReceiptItem and
        // ReceiptVat parcelables that must be rebuilt; lineWidth has to be read first to match
        // writeToParcel.
        values.putAll(in.readBundle(getClass().getClassLoader()));
    }

    /**
     * Stores View.VISIBLE or View.GONE as an int rather than a boolean, so the values can be
     * applied directly as view visibility.
     */
    private ReceiptData setVisible(String attribute, boolean visible) {
        values.putInt(visibilityKey(attribute), visible
                ? View.VISIBLE
                : View.GONE);
        return this;
    }

    private int getVisibility(String attribute) {
        // An attribute that was never set counts as GONE, so sections stay hidden until a setter
        // shows them.
        return values.getInt(visibilityKey(attribute), View.GONE);
    }

    private ReceiptData updateVisibility(String attribute) {
        // Visibility follows the stored text: empty text per StringUtils.isEmpty means GONE,
        // anything else means VISIBLE.
        return setVisible(attribute, !StringUtils.isEmpty(values.getCharSequence(attribute)));
    }

    private CharSequence getText(String attribute) {
        return values.getCharSequence(attribute);
    }

    private CharSequence[] getTextArray(String attribute) {
        return values.getCharSequenceArray(attribute);
    }

    public ReceiptData setReceiptHeader(CharSequence text) {
        values.putCharSequence(RECEIPT_HEADER, text);
        return updateVisibility(RECEIPT_HEADER);
    }

    public ReceiptData setTransactionDate(CharSequence text) {
        values.putCharSequence(TRANSACTION_DATE, text);
        return updateVisibility(TRANSACTION_DATE);
    }

    /**
     * Unlike most setters this leaves visibility untouched; the label is shown or hidden
     * elsewhere.
     */
    public ReceiptData setReceivedAmountMethod(CharSequence text) {
        values.putCharSequence(RECEIVED_AMOUNT_METHOD, text);
        return this;
    }

    public ReceiptData setSubtotalAmount(CharSequence text) {
        values.putCharSequence(SUBTOTAL_AMOUNT, text);
        updateVisibility(SUBTOTAL_AMOUNT);
        // Overwrites the items-layout flag with the total's visibility, even if addItem had set it
        // to VISIBLE; until setOperationTypeAndTotal stores a non-empty total, this hides the
        // layout.
        return setVisible(RECEIPT_ITEMS_LAYOUT, getVisibility(TOTAL_PRICE) == View.VISIBLE);
    }

    public ReceiptData setSubtotalAfterDiscountAmount(CharSequence text) {
        values.putCharSequence(SUBTOTAL_AFTER_DISCOUNT_AMOUNT, text);
        return updateVisibility(SUBTOTAL_AFTER_DISCOUNT_AMOUNT);
    }

    public ReceiptData setDiscountBase(CharSequence text) {
        values.putCharSequence(DISCOUNT_BASE, text);
        return updateVisibility(DISCOUNT_BASE);
    }

    public ReceiptData setDiscount(CharSequence text) {
        values.putCharSequence(DISCOUNT, text);
        return updateVisibility(DISCOUNT);
    }

    public ReceiptData setRoundingAmount(CharSequence text) {
        values.putCharSequence(ROUNDING_AMOUNT, text);
        updateVisibility(ROUNDING_AMOUNT);
        // Same rule as setSubtotalAmount: the items layout follows the total's visibility.
        return setVisible(RECEIPT_ITEMS_LAYOUT, getVisibility(TOTAL_PRICE) == View.VISIBLE);
    }

    public ReceiptData setOperationTypeAndTotal(CharSequence operationType, CharSequence totalPrice) {
        values.putCharSequence(TRANSACTION_OPERATION_TYPE, operationType);
        values.putCharSequence(TOTAL_PRICE, totalPrice);
        updateVisibility(TOTAL_PRICE);
        // The total is stored before its visibility is computed, so the items layout ends up
        // visible exactly when this total text is non-empty.
        return setVisible(RECEIPT_ITEMS_LAYOUT, getVisibility(TOTAL_PRICE) == View.VISIBLE);
    }

    public ReceiptData setReceivedAmount(CharSequence text) {
        values.putCharSequence(RECEIVED_AMOUNT, text);
        return updateVisibility(RECEIVED_AMOUNT);
    }

    public ReceiptData setReturnAmount(CharSequence text) {
        values.putCharSequence(RETURN_AMOUNT, text);
        updateVisibility(RETURN_AMOUNT);
        // Again resets the items-layout flag from the total's visibility.
        return setVisible(RECEIPT_ITEMS_LAYOUT, getVisibility(TOTAL_PRICE) == View.VISIBLE);
    }

    public ReceiptData setReceiptFooter(CharSequence text) {
        values.putCharSequence(RECEIPT_FOOTER, text);
        return updateVisibility(RECEIPT_FOOTER);
    }

    public ReceiptData setVariableSymbol(CharSequence variableSymbol) {
        values.putCharSequence(VARIABLE_SYMBOL, variableSymbol);
        return updateVisibility(VARIABLE_SYMBOL);
    }

    public ReceiptData addItem(String text, CharSequence unitPrice, CharSequence quantity, CharSequence vatRate, CharSequence amount, CharSequence unit) {
        ReceiptItem item = new ReceiptItem(text, unitPrice, quantity, vatRate, amount, unit);
        // Appends to the existing list, so items keep their insertion order; the list is created
        // on the first call and put back each time.
        ArrayList<ReceiptItem> list = values.getParcelableArrayList(ITEMS);
        if(list == null) {
            list = new ArrayList<>();
        }
        list.add(item);
        values.putParcelableArrayList(ITEMS, list);
        setVisible(ITEMS, true);
        setVisible(ARTICLES_TOTAL_SEPARATOR, true);
        // Adding any item also shows the items section, the separator after the articles and the
        // items layout, whatever their earlier state.
        return setVisible(RECEIPT_ITEMS_LAYOUT, true);
    }

    public ReceiptData addVat(CharSequence vatRate, CharSequence taxa, CharSequence vat, CharSequence total) {
        ReceiptVat newItem = new ReceiptVat(vatRate, taxa, vat, total);
        // Works like addItem: VAT rows accumulate in call order in one list under VATS.
        ArrayList<ReceiptVat> list = values.getParcelableArrayList(VATS);
        if(list == null) {
            list = new ArrayList<>();
        }
        list.add(newItem);
        values.putParcelableArrayList(VATS, list);
        setVisible(VATS, true);
        return setVisible(RECEIPT_ITEMS_LAYOUT, true);
    }

    public ReceiptData setTransactionNumber(CharSequence text) {
        values.putCharSequence(TRANSACTION_NUM, text);
        return updateVisibility(TRANSACTION_NUM);
    }

    public ReceiptData setRefundedTransactionNumber(CharSequence text) {
        values.putCharSequence(REFUNDED_TRANSACTION_NUM, text);
        return updateVisibility(REFUNDED_TRANSACTION_NUM);
    }

    public ReceiptData setPaymentDescription(CharSequence text){
        values.putCharSequence(PAYMENT_DESCRIPTION, text);
        return updateVisibility(PAYMENT_DESCRIPTION);
    }

    public ReceiptData setVatTaxPayer(boolean vatTaxPayer){
        values.putBoolean(VAT_TAXPAYER, vatTaxPayer);
        return this;
    }

    /**
     * Clear all values and optionally keep customer receipt(s).
     */
    public ReceiptData clearValues(boolean includingCustomer) {
        // May be null when none were added; the null is then put back, which getCustomerReceipts
        // handles by returning an empty list.
        ArrayList<String> customers = values.getStringArrayList("customerReceipts");
        values.clear();
        if(!includingCustomer) {
            values.putStringArrayList("customerReceipts", customers);
        }
        return this;
    }

    public CharSequence getReceiptHeader() {
        return getText(RECEIPT_HEADER);
    }

    public CharSequence getTransactionDate() {
        return getText(TRANSACTION_DATE);
    }

    public CharSequence getReceivedAmountMethod() {
        return getText(RECEIVED_AMOUNT_METHOD);
    }

    public CharSequence getDiscountBase(){
        return getText(DISCOUNT_BASE);
    }

    public CharSequence getSubtotalAfterDiscountAmount() {
        return getText(SUBTOTAL_AFTER_DISCOUNT_AMOUNT);
    }

    public CharSequence getSubtotalAmount() {
        return getText(SUBTOTAL_AMOUNT);
    }

    public CharSequence getVariableSymbol() {
        return getText(VARIABLE_SYMBOL);
    }

    public CharSequence getDiscount() {
        return getText(DISCOUNT);
    }

    public CharSequence getRefundedTransactionNumber() {
        return getText(REFUNDED_TRANSACTION_NUM);
    }

    public CharSequence getRoundingAmount() {
        return getText(ROUNDING_AMOUNT);
    }

    public CharSequence getPaymentDescription() {
        return getText(PAYMENT_DESCRIPTION);
    }

    public CharSequence getTransactionNumber() {
        return getText(TRANSACTION_NUM);
    }

    public CharSequence getTransactionOperationType() {
        return getText(TRANSACTION_OPERATION_TYPE);
    }

    public boolean isVatTaxPayer(){
        return values.getBoolean(VAT_TAXPAYER);
    }

    public CharSequence getTotalPrice() {
        return values.getCharSequence(TOTAL_PRICE);
    }

    public CharSequence getReceivedAmount() {
        return getText(RECEIVED_AMOUNT);
    }

    public CharSequence getReturnAmount() {
        return getText(RETURN_AMOUNT);
    }

    public CharSequence getReceiptFooter() {
        return values.getCharSequence(RECEIPT_FOOTER);
    }

    public List<ReceiptItem> getItems() {
        return values.getParcelableArrayList(ITEMS);
    }

    public List<ReceiptVat> getVats() {
        return values.getParcelableArrayList(VATS);
    }

    /**
     * Return raw customer receipts.
     * @return Empty list if there are no receipts.
     */
    public ArrayList<String> getCustomerReceipts() {
        // Falls back to a fresh empty list so callers never get null.
        ArrayList<String> customerReceipts = values.getStringArrayList("customerReceipts");
        return customerReceipts == null
                ? new ArrayList<String>()
                : customerReceipts;
    }

    boolean isReceiptHeaderVisible() {
        return getVisibility(RECEIPT_HEADER) == View.VISIBLE;
    }

    public boolean isTransactionDateVisible() {
        return getVisibility(TRANSACTION_DATE) == View.VISIBLE;
    }

    public boolean isTransactionNumberVisible() {
        return getVisibility(TRANSACTION_NUM) == View.VISIBLE;
    }

    public boolean isRefundedTransactionNumberVisible() {
        return getVisibility(REFUNDED_TRANSACTION_NUM) == View.VISIBLE;
    }

    boolean isPaymentDescriptionVisible() {
        return getVisibility(PAYMENT_DESCRIPTION) == View.VISIBLE;
    }

    public boolean isApprovalCodeVisible() {
        return getVisibility(APPROVAL_CODE) == View.VISIBLE;
    }

    public CharSequence getApprovalCode() {
        return getText(APPROVAL_CODE);
    }

    public boolean isResponseDescVisible() {
        return getVisibility(RESPONSE_DESC) == View.VISIBLE;
    }

    public CharSequence[] getResponseDesc() {
        return getTextArray(RESPONSE_DESC);
    }

    public boolean isStanVisible() {
        return getVisibility(STAN) == View.VISIBLE;
    }

    public CharSequence getStan() {
        return getText(STAN);
    }

    public boolean isBatchIdVisible() {
        return getVisibility(BATCH_ID) == View.VISIBLE;
    }

    public CharSequence getBatchId() {
        return getText(BATCH_ID);
    }

    public boolean isVatsVisible() {
        return getVisibility(VATS) == View.VISIBLE;
    }
    public boolean isRoundingAmountVisible() {
        return getVisibility(ROUNDING_AMOUNT) == View.VISIBLE;
    }

    public boolean isDiscountBaseVisible(){
        return getVisibility(DISCOUNT_BASE) == View.VISIBLE;
    }
    public boolean isDiscountVisible() {
        return getVisibility(DISCOUNT) == View.VISIBLE;
    }

    public boolean isVariableSymbolVisible() {
        return getVisibility(VARIABLE_SYMBOL) == View.VISIBLE;
    }

    public boolean isReturnAmountVisible() {
        return getVisibility(RETURN_AMOUNT) == View.VISIBLE;
    }

    public boolean isItemsVisible() {
        return getVisibility(ITEMS) == View.VISIBLE;
    }

    public boolean isReceiptFooterVisible() {
        return getVisibility(RECEIPT_FOOTER) == View.VISIBLE;
    }

    public boolean isReceiptItemsLayoutVisible() {
        return getVisibility(RECEIPT_ITEMS_LAYOUT) == View.VISIBLE;
    }

    /**
     * The formatted text of receipt.
     */
    public String render(Context context) {
        // The text is built fresh on each call from the current Bundle contents.
        return new ReceiptBuilder(context, this, lineWidth).toString();
    }

    public void addCustomerReceipt(String rawCustomerReceipt) {
        ArrayList<String> list = values.getStringArrayList("customerReceipts");
        if(list == null) {
            list = new ArrayList<>();
        }
        list.add(rawCustomerReceipt);
        // The list is put back under the same key so the first receipt creates the entry and later
        // ones append in order.
        values.putStringArrayList("customerReceipts", list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: lineWidth first, then the Bundle.
        dest.writeInt(lineWidth);
        dest.writeBundle(values);
    }

    public static final Creator<ReceiptData> CREATOR = new Creator<ReceiptData>() {
        @Override
        public ReceiptData createFromParcel(Parcel in) {
            return new ReceiptData(in);
        }

        @Override
        public ReceiptData[] newArray(int size) {
            return new ReceiptData[size];
        }
    };
}
