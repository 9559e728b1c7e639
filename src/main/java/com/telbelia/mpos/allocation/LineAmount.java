/*
 * Captures one receipt line: the item, its quantity, the unit price taken from the item and the
 * line total as price times quantity. When VAT is included it also holds the rate and the VAT
 * contained in that total. All values are fixed at construction and cross a Parcel in the same
 * field order on write and on read.
 */
package com.telbelia.mpos.allocation;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.inventory.GoodsItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Represents cash receipt line containing item, number of item, breakdown of amounts including Vat Amounts if included.
 *
 */
public class LineAmount implements Parcelable {

    public final GoodsItem item;
    public final BigDecimal quantity;
    public final BigDecimal unitPrice;
    public final BigDecimal vatRate;
    public final BigDecimal vatAmount;
    public final BigDecimal total;

    public LineAmount(Parcel source) {
        item = source.readParcelable(GoodsItem.class.getClassLoader());
        quantity = (BigDecimal) source.readSerializable();
        unitPrice = (BigDecimal) source.readSerializable();
        vatRate = (BigDecimal) source.readSerializable();
        vatAmount = (BigDecimal) source.readSerializable();
        total = (BigDecimal) source.readSerializable();
    }

    /**
     * With vatIncluded false both VAT fields stay null. With it true, an item that has no VAT item
     * or no VAT value gets a rate and amount of zero rather than null.
     */
    public LineAmount(GoodsItem item, BigDecimal quantity, boolean vatIncluded) {
        this.item = item;
        this.quantity = quantity;
        this.unitPrice = item.getPrice();
        // For example, price 2.50 and quantity 3 give a total of 7.50; a null price or quantity
        // makes multiply throw.
        this.total = item.getPrice().multiply(quantity);
        if (vatIncluded) {
            if (item.getVatItem() == null || item.getVatItem().getValue() == null) {
                vatRate = BigDecimal.ZERO;
                vatAmount = BigDecimal.ZERO;
            } else {
                vatRate = item.getVatItem().getValue();
                vatAmount = calculateVat(total, vatRate);
            }
        } else {
            vatRate = null;
            vatAmount = null;
        }
    }

    /**
     * Only the quotient is rounded, to 10 significant digits with HALF_UP, before it is multiplied
     * by the rate. For example, a total of 121 at rate 21 gives 121 / 121 = 1, and 1 times 21 =
     * 21.
     */
    private BigDecimal calculateVat(BigDecimal price, BigDecimal vatRate) {
        // VAT part of a gross price: price * vatRate / (100 + vatRate)
        return price.divide(AmountCalculator.HUNDRED.add(vatRate), new MathContext(10, RoundingMode.HALF_UP))
                .multiply(vatRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor: item, quantity,
        // unit price, rate, VAT amount, total.
        dest.writeParcelable(this.item, flags);
        dest.writeSerializable(this.quantity);
        dest.writeSerializable(this.unitPrice);
        dest.writeSerializable(this.vatRate);
        dest.writeSerializable(this.vatAmount);
        dest.writeSerializable(this.total);
    }

    public static final Parcelable.Creator<LineAmount> CREATOR = new Parcelable.Creator<LineAmount>() {
        @Override
        public LineAmount[] newArray(int i) {
            return new LineAmount[i];
        }

        @Override
        public LineAmount createFromParcel(Parcel parcel) {
            return new LineAmount(parcel);
        }
    };
}
