/*
 * Holds one receipt line's formatted strings and lays them out as a wrapped description followed
 * by a column row, with or without a VAT-rate column. It is parcelled as six strings written and
 * read in the same field order, so both sides must change together.
 */
package com.telbelia.mpos.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.printing.model.Alignment;
import com.telbelia.mpos.util.StringUtils;

/**
 * POJO holding a Receipt item.
 */
class ReceiptItem implements Parcelable {

    private final CharSequence text;
    private final CharSequence unitPrice;
    private final CharSequence quantity;
    private final CharSequence vatRate;
    private final CharSequence amount;
    private final CharSequence unit;

    public static final Creator<ReceiptItem> CREATOR = new Creator<ReceiptItem>() {
        @Override
        public ReceiptItem createFromParcel(Parcel in) {
            return new ReceiptItem(in);
        }

        @Override
        public ReceiptItem[] newArray(int size) {
            return new ReceiptItem[size];
        }
    };

    ReceiptItem(CharSequence text, CharSequence unitPrice, CharSequence quantity, CharSequence vatRate, CharSequence amount,
                CharSequence unit) {
        this.text = text;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.vatRate = vatRate;
        this.amount = amount;
        this.unit = unit;
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them; after a round trip
     * every field is a String, whatever CharSequence type was passed in.
     */
    private ReceiptItem(Parcel in) {
        this(in.readString(),       // text
                in.readString(),    // unitPrice
                in.readString(),    // quantity
                in.readString(),    // vatRate
                in.readString(),    // amount
                in.readString());   // unit
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(StringUtils.toStringSafe(text, true));
        dest.writeString(StringUtils.toStringSafe(unitPrice, true));
        dest.writeString(StringUtils.toStringSafe(quantity, true));
        dest.writeString(StringUtils.toStringSafe(vatRate, true));
        dest.writeString(StringUtils.toStringSafe(amount, true));
        dest.writeString(StringUtils.toStringSafe(unit, true));
    }

    /**
     * Return formatted item rows.
     * @param columnWidths The width of columns.
     * @return The row text
     */
    public CharSequence formatLines(int[] columnWidths, int lineWidth, boolean vatTaxPayer) {
        // The description is wrapped and left-aligned to lineWidth; empty text yields an empty
        // string, leaving only the newline before the row.
        CharSequence desc = TextLayout.alignLines(StringUtils.toStringSafe(text, false), lineWidth, Alignment.LEFT);
        // keepDecimalChars keeps only digits, both minus signs and the locale's decimal separator.
        // With a '.' separator, quantity "2 kg", unit "kg" and price "1.50 €" give the first
        // column "2kg×1.50". VAT payers get the rate as an extra middle column before the amount.
        return vatTaxPayer
                ?
                desc + "\n"
                        + TextLayout.formatRow(columnWidths, lineWidth,
                        TextLayout.keepDecimalChars(quantity) + unit + "×" + TextLayout.keepDecimalChars(unitPrice),
                        TextLayout.keepAmountChars(vatRate),
                        TextLayout.keepDecimalChars(amount))
                :
                desc + "\n"
                        + TextLayout.formatRow(columnWidths, lineWidth,
                        TextLayout.keepDecimalChars(quantity) + unit + "×" + TextLayout.keepDecimalChars(unitPrice),
                        TextLayout.keepDecimalChars(amount));
    }
}
