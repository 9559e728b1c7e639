/*
 * Copies a transaction, the shop's header and footer lines and precomputed cash amounts into a
 * ReceiptData as formatted display strings. fillReceipt sets the header and date first. Then, only
 * when the transaction has a document header with items, it adds the document numbers, the
 * description and one item row per document item, plus one VAT row per VatAmount for VAT payers.
 * Discount, rounding, payment-method label, subtotal, total and footer follow in that order. The
 * order matters because several ReceiptData setters recompute the items-layout visibility from the
 * total. Helper methods pick localized labels and join line lists into trimmed multi-line text.
 */
package com.telbelia.mpos.receipt;

import android.content.Context;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.receipt.DocumentItem;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills in receipt data to ReceiptData instance.
 */
public class ReceiptFormatter {

    private static final String LOG_TAG = Log2.shortTagOf(ReceiptFormatter.class);

    /**
     * Fill receipt data into given instance of ReceiptData.
     */
    public static void fillReceipt(Context context, ReceiptData receiptData, ShopItem shopIdentity, Transaction transaction,
                                   CashReceiptAmounts cashReceiptAmounts) {
        receiptData.setReceiptHeader(joinLines(shopIdentity.getTopLines()));
        receiptData.setTransactionDate(DisplayFormatter.formatDateAndTime(transaction.getDate(), DateFormat.SHORT));
        // Numbers, description, items and VAT rows are only filled when there is a document header
        // with an item list; otherwise those sections keep their default GONE visibility.
        if (transaction.getDocumentHeader() != null && transaction.getDocumentHeader().getItems() != null) {
            //set the transaction number
            receiptData.setTransactionNumber(String.valueOf(transaction.getDocumentHeader().getDocumentNumber()));
            //set the reference number of the refunded transaction
            if (transaction.getDocumentHeader().getOriginalDocumentNumber() != null) {
                receiptData.setRefundedTransactionNumber(
                        transaction.getDocumentHeader().getOriginalDocumentNumber().toString());
            }
            if(!StringUtils.isEmpty(transaction.getVariableSymbol())) {
                receiptData.setVariableSymbol(transaction.getVariableSymbol());
            }

            final boolean vatTaxPayer = AppPreferences.getInstance().isVatTaxpayer();
            receiptData.setVatTaxPayer(vatTaxPayer);

            // The map exists only for VAT payers; every access below is inside a vatTaxPayer
            // branch, so the null is never dereferenced.
            Map<BigDecimal, List<DocumentItem>> vatItems = vatTaxPayer ? new HashMap<BigDecimal, List<DocumentItem>>() : null;
            //set the description of the payment
            if(!StringUtils.isEmpty(transaction.getDescriptions())) {
                receiptData.setPaymentDescription(transaction.getDescriptions());
            }

            for (DocumentItem documentItem : transaction.getDocumentHeader().getItems()) {
                // Quantity is formatted with the unit's scale and followed by the unit text;
                // ReceiptItem later strips non-numeric characters from it and appends the separate
                // unit text.
                String unit = DisplayFormatter.formatDecimal(documentItem.getQuantity(), documentItem.getMeasurementUnitScale())
                                + " " + documentItem.getMeasurementUnitText();
                String price = DisplayFormatter.formatAmount(documentItem.getPriceWithVat());
                final String vatRate;
                if(vatTaxPayer) {
                    // An item without a VAT index falls back to VatItem.DEFAULT's rate, so every
                    // item lands in some rate group.
                    final BigDecimal vatRateValue = documentItem.getVatIndex() == null
                            ? VatItem.DEFAULT.getValue()
                            : documentItem.getVatIndex();
                    vatRate = DisplayFormatter.formatPercent(vatRateValue);
                    List<DocumentItem> items = vatItems.get(vatRateValue);
                    if(items == null) {
                        items = new ArrayList<>();
                        vatItems.put(vatRateValue, items);
                    }
                    items.add(documentItem);
                } else {
                    vatRate = null;
                }
                String total = DisplayFormatter.formatAmount(documentItem.getTotalPrice());
                String unitText = documentItem.getMeasurementUnitText();
                receiptData.addItem(documentItem.getText(), price, unit, vatRate, total, unitText);
            }
            if(vatTaxPayer) {
                List<VatAmount> vatAmounts = cashReceiptAmounts.getVatAmounts();
                // Sorts the VatAmount list in place, ascending by gross amount, so VAT rows are
                // added in that order.
                Collections.sort(vatAmounts, new Comparator<VatAmount>() {
                    @Override
                    public int compare(VatAmount lhs, VatAmount rhs) {
                        return lhs.getGrossAmount().compareTo(rhs.getGrossAmount());
                    }
                });
                for (VatAmount vatAmount : vatAmounts) {
                    receiptData.addVat(
                            DisplayFormatter.formatAmountOrInteger(vatAmount.getGrossAmount()),
                            DisplayFormatter.formatAmount(vatAmount.getNetAmount()),
                            DisplayFormatter.formatAmount(vatAmount.getVatRate()),
                            DisplayFormatter.formatAmount(vatAmount.getVatAmount())
                    );
                }
            }
        }

        Discount discount = cashReceiptAmounts.getDiscount();
        // A missing discount or one with value zero adds no discount lines at all, including no
        // subtotal after discount or discount base.
        if (discount != null && discount.getValue().compareTo(BigDecimal.ZERO) != 0) {
            // A relative discount is shown as a percent with zero fraction digits followed by two
            // spaces (the char array of two '\0' becomes two blanks); an absolute one is shown as
            // a price in the transaction currency.
            receiptData.setDiscount(discount.getType() == Discount.Type.RELATIVE
                    ? DisplayFormatter.formatPercentWithDigits(discount.getValue(), 0)
                    + new String(new char[2]).replace('\0', ' ')
                    : DisplayFormatter.formatPrice(discount.getValue(), transaction.getCurrencyCode()));
            receiptData.setSubtotalAfterDiscountAmount(
                    DisplayFormatter.formatPrice(cashReceiptAmounts.getSubtotalAfterDiscount(), transaction.getCurrencyCode()));
            // The discount base is shown only when it differs from the subtotal, so a discount
            // applied to the whole subtotal shows no base line.
            if(cashReceiptAmounts.getBaseDiscount().compareTo(cashReceiptAmounts.getSubtotal()) != 0) {
                receiptData.setDiscountBase(
                        DisplayFormatter.formatPrice(cashReceiptAmounts.getBaseDiscount(), transaction.getCurrencyCode()));
            }
        }
        // Null or zero rounding adds no rounding line; a negative value is still shown.
        if (cashReceiptAmounts.getRounding() != null && cashReceiptAmounts.getRounding().compareTo(BigDecimal.ZERO) != 0) {
            receiptData.setRoundingAmount(
                    DisplayFormatter.formatPrice(cashReceiptAmounts.getRounding(), transaction.getCurrencyCode()));
        }

        // Refunds and payments use different label sets; any method other than CASH, CARD or MCM
        // throws IllegalArgumentException and fillReceipt stops there.
        receiptData.setReceivedAmountMethod(transaction.isRefund()
                ? getRefundedByLabel(context, transaction.getPaymentMethod())
                : getPaidByLabel(context, transaction.getPaymentMethod()));
        // This call resets the items-layout flag from the total's visibility before the total is
        // set; the next line sets it again, so its result is what counts.
        receiptData.setSubtotalAmount(DisplayFormatter.formatPrice(cashReceiptAmounts.getSubtotal(), transaction.getCurrencyCode()));
        // The total is the absolute VAT total, so a refund prints a positive amount under the "to
        // refund" label; a non-empty total makes the items layout visible.
        receiptData.setOperationTypeAndTotal(getRefundOrPayLabel(context, transaction),
                DisplayFormatter.formatPrice(cashReceiptAmounts.getVatTotal().abs(), transaction.getCurrencyCode()));
        receiptData.setReceiptFooter(joinLines(shopIdentity.getBottomLines()));
    }

    private static CharSequence getRefundedByLabel(Context context, PaymentMethodEnum paymentMethod) {
        switch (paymentMethod) {
            case CASH:
                return context.getString(R.string.refunded_in_cash);
            case CARD:
                return context.getString(R.string.refunded_by_card);
            case MCM:
                return context.getString(R.string.refunded_by_masterpass);
            default:
                throw new IllegalArgumentException("Not supported refund method " + paymentMethod);
        }
    }

    private static CharSequence getRefundOrPayLabel(Context context, Transaction transaction) {
        return context.getString(transaction.isRefund() ? R.string.to_refund : R.string.to_pay);
    }

    private static CharSequence getPaidByLabel(Context context, PaymentMethodEnum paymentMethod) {
        switch (paymentMethod) {
            case CASH:
                return context.getString(R.string.paid_in_cash);
            case CARD:
                return context.getString(R.string.paid_by_card);
            case MCM:
                return context.getString(R.string.paid_by_masterpass);
            default:
                throw new IllegalArgumentException("Not supported payment method " + paymentMethod);
        }
    }

    private static CharSequence joinLines(List<String> lines) {
        // Works on a copy so trimming never changes the shop's own line list.
        lines = new ArrayList<>(lines);
        trimBlankLines(lines);
        StringBuilder b = new StringBuilder();
        for (String line : lines) {
            // Lines are separated by '\n' with no trailing newline; for example "", "Shop", "",
            // "Street", "" gives "Shop", an empty line, "Street".
            b.append(b.length() == 0 ? "" : '\n');
            b.append(StringUtils.toStringSafe(line, false));
        }
        return b;
    }

    /**
     * Trim blank lines from top and bottom.
     */
    private static void trimBlankLines(List<String> lines) {
        // Drops leading blank lines; if every line is blank the list ends up empty.
        while (!lines.isEmpty() && StringUtils.isEmpty(lines.get(0))) {
            lines.remove(0);
        }
        // The counter only limits the iterations to the list size; each pass checks and removes
        // the current last line. On an empty list i starts at -1, so get is never called.
        for (int i = lines.size() - 1; i >= 0 && StringUtils.isEmpty(lines.get(lines.size() - 1)); i--) {
            lines.remove(lines.size() - 1);
        }
    }
}
