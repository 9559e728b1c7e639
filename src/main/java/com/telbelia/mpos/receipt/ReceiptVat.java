/*
 * Holds one VAT-table row as four formatted strings, passes them through a Parcel in a fixed field
 * order, and lays them out as four columns with TextLayout.formatRow.
 */
package com.telbelia.mpos.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.StringUtils;

/**
 * VAT table item
 */
class ReceiptVat implements Parcelable {

    private final CharSequence vatRate;
    private final CharSequence taxableAmount;
    private final CharSequence vatAmount;
    private final CharSequence grossAmount;

    ReceiptVat(CharSequence vatRate, CharSequence taxableAmount, CharSequence vatAmount, CharSequence grossAmount) {
        this.vatRate = vatRate;
        this.taxableAmount = taxableAmount;
        this.vatAmount = vatAmount;
        this.grossAmount = grossAmount;
    }

    /**
     * Reads the four strings in exactly the order writeToParcel writes them; afterwards every
     * field is a String.
     */
    private ReceiptVat(Parcel in) {
        this(in.readString(),  // vatRate
             in.readString(),  // taxableAmount
             in.readString(),  // vatAmount
             in.readString()); // grossAmount
    }

    /**
     * Returns formatted table row text.
     */
    public String formatLines(int[] columnWidths, int lineWidth) {
        // keepAmountChars keeps only digits, '.', ',', '%' and the Unicode minus '−', so "21 %"
        // becomes "21%" and "12,40 EUR" becomes "12,40".
        return TextLayout.formatRow(columnWidths, lineWidth,
                TextLayout.keepAmountChars(vatRate),
                TextLayout.keepAmountChars(taxableAmount),
                TextLayout.keepAmountChars(vatAmount),
                TextLayout.keepAmountChars(grossAmount));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(StringUtils.toStringSafe(vatRate, true));
        dest.writeString(StringUtils.toStringSafe(taxableAmount, true));
        dest.writeString(StringUtils.toStringSafe(vatAmount, true));
        dest.writeString(StringUtils.toStringSafe(grossAmount, true));
    }

    public static final Creator<ReceiptVat> CREATOR = new Creator<ReceiptVat>() {
        @Override
        public ReceiptVat createFromParcel(Parcel in) {
            return new ReceiptVat(in);
        }

        @Override
        public ReceiptVat[] newArray(int size) {
            return new ReceiptVat[size];
        }
    };
}
