/*
 * Renders ReceiptData as one fixed-width plain-text receipt, taking labels from Android string
 * resources. The constructor fixes the width and builds the dash and double rule lines once.
 * toString clears the shared ReceiptBuffer, then writes each section its visibility flag allows:
 * header, transaction details, items table, subtotals, total and payment details, VAT table and
 * response text. After those come every customer receipt and the footer. All text passes through
 * ReceiptBuffer.appendWrapped, which left-aligns any line longer than the width to that width.
 */
package com.telbelia.mpos.receipt;

import android.content.Context;

import com.telbelia.mpos.printing.model.Alignment;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

class ReceiptBuilder {

    private final ReceiptBuffer buffer;

    private final Context context;
    private final ReceiptData receiptData;
    private final int width;

    private final String dashLine;
    private final String doubleLine;

    ReceiptBuilder(Context context, ReceiptData data, int width) {

        // The width must be positive: it sizes the rule lines and the buffer, and it is the last
        // column start.
        if (width <= 0) {
            throw new IllegalArgumentException("Receipt width must be positive. Was " + width);
        }

        this.context = context;

        this.width = width;
        // A new char array is filled with '\0', so replacing that character gives width copies of
        // the rule character; width 5 gives "-----".
        this.dashLine = new String(new char[this.width]).replace('\0', '-');
        this.doubleLine = new String(new char[this.width]).replace('\0', '=');

        this.receiptData = data;
        this.buffer = new ReceiptBuffer(this.width);
    }

    /**
     * Puts the first column start at 2 and the last at the width, and spaces the ones between by
     * the integer share of that span. Width 32 with three headings gives offset (32 - 2) / 2 = 15
     * and starts [2, 17, 32]; four headings give offset 10 and [2, 12, 22, 32]. Two headings give
     * [2, width] because the loop does not run.
     */
    private int[] columnStarts(CharSequence... columns) {
        int[] starts = new int[columns.length];
        starts[0] = 2;
        starts[starts.length -1] = this.width;

        int offset = (starts[starts.length-1] - starts[0]) / (columns.length-1);
        for (int i = 1; i < starts.length-1; ++i) {
            starts[i] = starts[0] + (offset * i);
        }

        return starts;
    }

    @Override
    public String toString() {
        boolean printed;
        // Clears text from an earlier call, so each call renders the receipt from scratch instead
        // of appending to the previous output.
        buffer.builder.setLength(0);

        // header
        if (receiptData.isReceiptHeaderVisible()) {
            CharSequence header = receiptData.getReceiptHeader();
            if (header.length() > 0) {
                // Empty header lines are skipped, and a blank line follows the header only when
                // the header has text.
                for (String line : TextLayout.splitLines(header)) {
                    if (!StringUtils.isEmpty(line)) {
                        buffer.appendWrapped(TextLayout.alignLines(line, this.width, Alignment.CENTER)).appendChar('\n');
                    }
                }
                buffer.appendChar('\n');
            }
        }

        if (receiptData.isTransactionNumberVisible()) {
            CharSequence transactionNumber = receiptData.getTransactionNumber();
            String txnStr = context.getString(R.string.transaction_number) + ": " + transactionNumber.toString();
            buffer.appendWrapped(txnStr).appendChar('\n');
        }
        if (receiptData.isTransactionDateVisible()) {
            CharSequence dateTimeStr = context.getString(R.string.date) + ": " + receiptData.getTransactionDate();
            buffer.appendWrapped(dateTimeStr).appendChar('\n');
        }
        if (receiptData.isRefundedTransactionNumberVisible()) {
            CharSequence refundStr = context.getString(R.string.refunded_receipt_number_short) + ": " + receiptData.getRefundedTransactionNumber();
            buffer.appendWrapped(refundStr).appendChar('\n');
        }
        if (receiptData.isVariableSymbolVisible()) {
            CharSequence variableSymbol = receiptData.getVariableSymbol();
            CharSequence variableSymbolStr = context.getString(R.string.title_variable_symbol) + ": " + variableSymbol;
            variableSymbolStr = TextLayout.alignLines(variableSymbolStr, this.width, Alignment.LEFT);
            buffer.appendWrapped(variableSymbolStr).appendChar('\n');
        }

        if (receiptData.isReceiptItemsLayoutVisible()) {
            buffer.appendWrapped(this.dashLine).appendChar('\n');

            if (receiptData.isPaymentDescriptionVisible()) {
                buffer.appendWrapped(TextLayout.alignLines(receiptData.getPaymentDescription(), this.width, Alignment.LEFT));
                buffer.appendChar('\n').appendWrapped(this.dashLine).appendChar('\n');
            }

            // receiptItemList
            if (receiptData.isItemsVisible()) {

                CharSequence[] items;
                // VAT payers get a third VAT column; the same flag goes to formatLines so item
                // rows match the heading.
                if (receiptData.isVatTaxPayer()) {
                    items = new CharSequence[]{context.getString(R.string.item), context.getString(R.string.vat), context.getString(R.string.amount)};
                } else {
                    items = new CharSequence[]{context.getString(R.string.item), context.getString(R.string.amount)};
                }

                // The starts are computed once and used for the heading and every item row, so all
                // of them share the same columns.
                int[] columns = columnStarts(items);
                buffer.appendWrapped(TextLayout.formatRow(columns, this.width, (Object[]) items)).appendChar('\n');

                for (ReceiptItem item : receiptData.getItems()) {
                    buffer.appendWrapped(item.formatLines(columns, this.width, receiptData.isVatTaxPayer())).appendChar('\n');
                }
                buffer.appendWrapped(this.dashLine).appendChar('\n');
            }

            // optional subtotal
            if (receiptData.isRoundingAmountVisible() || receiptData.isDiscountVisible()) {
                buffer.appendWrapped(TextLayout.justifyPair(context.getString(R.string.subtotal), receiptData.getSubtotalAmount(), this.width)).appendChar('\n');
                // optional base discount subtotal
                if (receiptData.isDiscountBaseVisible()) {
                    buffer.appendWrapped(TextLayout.justifyPair(context.getString(R.string.subtotal_base_discount), receiptData.getDiscountBase(), this.width)).appendChar('\n');
                }
                // optional discount and subtotal after discount
                if (receiptData.isDiscountVisible()) {
                    buffer.appendWrapped(TextLayout.justifyPair(context.getString(R.string.title_discount), receiptData.getDiscount(), this.width)).appendChar('\n');
                    buffer.appendWrapped(TextLayout.justifyPair(context.getString(R.string.subtotal_after_discount), receiptData.getSubtotalAfterDiscountAmount(), this.width)).appendChar('\n');
                }
                // optional rounding
                if (receiptData.isRoundingAmountVisible()) {
                    buffer.appendWrapped(TextLayout.justifyPair(context.getString(R.string.round), receiptData.getRoundingAmount(), this.width)).appendChar('\n');
                }
            }

            // total
            buffer.appendWrapped(TextLayout.justifyPair(receiptData.getTransactionOperationType(), receiptData.getTotalPrice(), this.width));
            buffer.appendChar('\n');

            // payment method and its details
            String paidVia = receiptData.getReceivedAmountMethod().toString();

            // From here on each optional detail begins with its own '\n' and none ends with one,
            // so the newline written next in the VAT branch closes the last detail line.
            buffer.appendChar('\n').appendWrapped(TextLayout.justifyPair(paidVia, StringUtils.toStringSafe(receiptData.getReceivedAmount(), false), this.width));

            if (receiptData.isApprovalCodeVisible()) {
                CharSequence paymentNote = "" + receiptData.getApprovalCode();
                buffer.appendChar('\n').appendWrapped(paymentNote);
            }

            // optional STAN
            if (receiptData.isStanVisible()) {
                CharSequence stan = receiptData.getStan();
                CharSequence stanStr = context.getString(R.string.stan) + ": " + stan;
                buffer.appendChar('\n').appendWrapped(stanStr);
            }

            // optional batchId
            if (receiptData.isBatchIdVisible()) {
                CharSequence batchId = receiptData.getBatchId();
                CharSequence batchIdStr = context.getString(R.string.batchId) + ": " + batchId;
                buffer.appendChar('\n').appendWrapped(batchIdStr);
            }

            // optional change
            if (receiptData.isReturnAmountVisible()) {
                buffer.appendChar('\n').appendWrapped(TextLayout.justifyPair(context.getString(R.string.to_return), receiptData.getReturnAmount(), this.width));
            }

            // receipt with vats
            if (!receiptData.isVatsVisible()) {
                buffer.appendChar('\n');
            } else {
                buffer.appendChar('\n').appendWrapped(this.dashLine).appendChar('\n');

                // Four headings make columnStarts space the columns by a third of the span; each
                // ReceiptVat formats its row against these starts.
                CharSequence[] vats = new CharSequence[]{"%", context.getString(R.string.without_vat), context.getString(R.string.vat), context.getString(R.string.with_vat)};
                int[] cols = columnStarts(vats);
                buffer.appendWrapped(TextLayout.formatRow(cols, this.width, (Object[]) vats)).appendChar('\n');
                for (ReceiptVat v : receiptData.getVats()) {
                    buffer.appendWrapped(v.formatLines(cols, this.width)).appendChar('\n');
                }
            }
            // The double rule is written whether or not the VAT table was shown.
            buffer.appendWrapped(this.doubleLine).appendChar('\n');

            // receipt response
            if (receiptData.isResponseDescVisible()) {
                CharSequence[] responseLines = receiptData.getResponseDesc();
                for (CharSequence line : responseLines) {
                    line = TextLayout.alignLines(line, this.width, Alignment.CENTER);
                    buffer.appendWrapped(line).appendChar('\n');
                }
                buffer.appendWrapped(this.doubleLine).appendChar('\n');
            }

            buffer.appendChar('\n');
        }

        printed = false;
        // printed records whether a receipt was already written, so the dash separator goes only
        // between customer receipts and never before the first.
        for (String t : receiptData.getCustomerReceipts()) {
            if (printed) {
                buffer.appendWrapped(this.dashLine).appendChar('\n').appendChar('\n');
            }
            String[] lines = TextLayout.splitLines(t);
            // When the longest line fits, every line is passed to centerLine with that longest
            // length and the width; otherwise the text is appended whole and appendWrapped deals
            // with the over-width lines.
            int len = StringUtils.longest(lines).length();
            if (len <= this.width) {
                for (String line : lines) {
                    line = TextLayout.centerLine(line, len, this.width);
                    buffer.appendWrapped(line).appendChar('\n');
                }
            } else {
                buffer.appendWrapped(t);
            }
            buffer.appendChar('\n');
            printed = true;
        }

        // optional footer
        if (receiptData.isReceiptFooterVisible()) {
            // Footer lines are centered one by one with empty ones dropped, as in the header, but
            // no blank line follows them.
            CharSequence footer = receiptData.getReceiptFooter();
            if (footer.length() > 0) {
                for (String line : TextLayout.splitLines(footer)) {
                    if (!StringUtils.isEmpty(line)) {
                        buffer.appendWrapped(TextLayout.alignLines(line, this.width, Alignment.CENTER)).appendChar('\n');
                    }
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Collects the receipt text in a StringBuilder that the outer toString clears before each
     * render; it keeps the width to find over-width lines.
     */
    private static class ReceiptBuffer {

        private final int width;
        private final StringBuilder builder = new StringBuilder();

        ReceiptBuffer(int width) {
            this.width = width;
        }

        ReceiptBuffer appendChar(char c) {
            builder.append(c);
            return this;
        }

        ReceiptBuffer appendWrapped(Object str) {
            // Splits the input into lines and left-aligns any line longer than the width to that
            // width. It rejoins the lines with '\n' between them but not after the last, so
            // callers add the final newline.
            String[] lines = StringUtils.splitLines(str.toString());
            for (int i = 0; i < lines.length; ++i) {
                String s = lines[i];
                if (s.length() > this.width) {
                    s = TextLayout.alignLines(s, this.width, Alignment.LEFT);
                }
                if (i + 1 < lines.length) {
                    s += '\n';
                }
                builder.append(s);
            }

            return this;
        }

        public String toString() {
            return builder.toString();
        }
    }

}
