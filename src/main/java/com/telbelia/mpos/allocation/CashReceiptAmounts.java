/*
 * Holds the computed breakdown of one receipt: subtotal, discount, subtotal after discount,
 * rounding, VAT total, total and base discount, plus a list of line amounts and a list of amounts
 * per VAT rate. The calculator fills it through package-level setters and add methods. The public
 * getters return zero for any unset amount and Discount.NONE for an unset discount. For Parcel
 * transfer each amount is written as a plain string, with an empty string for null, and the two
 * typed lists follow.
 */
package com.telbelia.mpos.allocation;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains breakdown of receipt amounts together with amounts split by Vat Rates
 *
 */
public class CashReceiptAmounts implements Parcelable {

    /**
     * Both lists are final and their getters return them directly, so callers see the live
     * contents and can change them; the parcel constructor fills them in place.
     */
    private final List<VatAmount> vatAmounts = new ArrayList<>();
    private final List<LineAmount> lineAmounts = new ArrayList<>();

    private BigDecimal subtotal;
    private Discount discount;
    private BigDecimal subtotalAfterDiscount;
    private BigDecimal rounding;
    private BigDecimal vatTotal;
    private BigDecimal total;

    private BigDecimal baseDiscount;

    public CashReceiptAmounts() {

    }

    /**
     * Must read in exactly the order writeToParcel writes: an amount string, the discount
     * parcelable, five more amount strings, then line amounts, then VAT amounts. An empty string
     * stands for a null field, which stays null so the getters report zero.
     */
    private CashReceiptAmounts(Parcel source) {

        String value = source.readString();
        if (!StringUtils.isEmpty(value)) {
            this.subtotal = new BigDecimal(value);
        }
        this.discount = source.readParcelable(Discount.class.getClassLoader());
        value = source.readString();
        if (!StringUtils.isEmpty(value)) {
            this.subtotalAfterDiscount = new BigDecimal(value);
        }
        value = source.readString();
        if (!StringUtils.isEmpty(value)) {
            this.rounding = new BigDecimal(value);
        }
        value = source.readString();
        if (!StringUtils.isEmpty(value)) {
            this.vatTotal = new BigDecimal(value);
        }
        value = source.readString();
        if (!StringUtils.isEmpty(value)) {
            this.total = new BigDecimal(value);
        }
        value = source.readString();
        if (!StringUtils.isEmpty(value)) {
            this.baseDiscount = new BigDecimal(value);
        }

        // Line amounts are read before VAT amounts to mirror writeToParcel; swapping the two reads
        // would give each list the other's records.
        source.readTypedList(lineAmounts, LineAmount.CREATOR);
        source.readTypedList(vatAmounts, VatAmount.CREATOR);
    }

    CashReceiptAmounts addLineAmount(LineAmount lineAmount) {
        this.lineAmounts.add(lineAmount);
        return this;
    }

    CashReceiptAmounts addVatAmount(VatAmount vatAmount) {
        this.vatAmounts.add(vatAmount);
        return this;
    }

    public CashReceiptAmounts setDiscount(Discount discount) {
        this.discount = discount;
        return this;
    }

    CashReceiptAmounts setBaseDiscount(BigDecimal baseDiscount) {
        this.baseDiscount = baseDiscount;
        return this;
    }

    public BigDecimal getBaseDiscount() {
        return baseDiscount == null ? BigDecimal.ZERO : baseDiscount;
    }

    public CashReceiptAmounts setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
        return this;
    }

    public BigDecimal getSubtotal() {
        return subtotal == null ? BigDecimal.ZERO : subtotal;
    }

    CashReceiptAmounts setSubtotalAfterDiscount(BigDecimal subtotalAfterDiscount) {
        this.subtotalAfterDiscount = subtotalAfterDiscount;
        return this;
    }

    public Discount getDiscount() {
        return discount == null ? Discount.NONE : discount;
    }

    public BigDecimal getSubtotalAfterDiscount() {
        return subtotalAfterDiscount == null ? BigDecimal.ZERO : subtotalAfterDiscount;
    }

    /**
     * Stores the value only when its magnitude is at least 0.01. A smaller value such as 0.004, or
     * zero, leaves the earlier rounding in place; that is null by default, so getRounding then
     * gives zero. A null argument throws NullPointerException from abs().
     */
    public CashReceiptAmounts setRounding(BigDecimal rounding) {
        if ((new BigDecimal("0.01")).compareTo(rounding.abs()) <= 0) {
            this.rounding = rounding;
        }
        return this;
    }

    CashReceiptAmounts setVatTotal(BigDecimal vatTotal) {
        this.vatTotal = vatTotal;
        return this;
    }

    public BigDecimal getRounding() {
        return rounding == null ? BigDecimal.ZERO : rounding;
    }

    CashReceiptAmounts setTotal(BigDecimal total) {
        this.total = total;
        return this;
    }

    public BigDecimal getVatTotal() {
        return vatTotal == null ? BigDecimal.ZERO : vatTotal;
    }

    public BigDecimal getTotal() {
        return total == null ? BigDecimal.ZERO : total;
    }

    /**
     * The part of the amount to pay that carries no VAT: the payment-method rounding.
     */
    public BigDecimal getAmountWithoutVat() {
        return getRounding();
    }

    /**
     * The part of the amount to pay that VAT is computed from.
     */
    public BigDecimal getVatLiableAmount() {
        // Computed as getVatTotal() minus getRounding(), with each defaulting to zero; for
        // example, a VAT total of 10.00 and a rounding of 0.02 give 9.98.
        return getVatTotal().subtract(getAmountWithoutVat());
    }

    public List<VatAmount> getVatAmounts() {
        return vatAmounts;
    }

    public List<LineAmount> getLineAmounts() {
        return lineAmounts;
    }

    public boolean hasVatAmounts() {
        return !vatAmounts.isEmpty();
    }

    /**
     * Throws IllegalStateException when no VAT amount was added, so callers must check
     * hasVatAmounts first; otherwise it reports whether any line amount exists.
     */
    public boolean hasLineAmountsWithVats() {
        if (!hasVatAmounts()) {
            throw new IllegalStateException("CashReceiptAmounts have no vats");
        }
        return !lineAmounts.isEmpty();
    }

    /**
     * Adds the VAT of each rate entry to a running sum that starts at zero, so an empty list gives
     * 0; a null VAT amount on any entry makes add throw.
     */
    BigDecimal sumVatAmounts() {
        BigDecimal sum = BigDecimal.ZERO;
        for (VatAmount amount : vatAmounts) {
            sum = sum.add(amount.getVatAmount());
        }
        return sum;
    }

    public boolean hasLineAmounts() {
        return this.lineAmounts.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toPlainString writes no exponent, so the BigDecimal(String) call in the parcel
        // constructor reads back the same value.
        dest.writeString(this.subtotal == null ? "" : this.subtotal.toPlainString());
        dest.writeParcelable(this.discount, flags);
        dest.writeString(this.subtotalAfterDiscount == null ? "" : this.subtotalAfterDiscount.toPlainString());
        dest.writeString(this.rounding == null ? "" : this.rounding.toPlainString());
        dest.writeString(this.vatTotal == null ? "" : this.vatTotal.toPlainString());
        dest.writeString(this.total == null ? "" : this.total.toPlainString());
        dest.writeString(this.baseDiscount == null ? "" : this.baseDiscount.toPlainString());
        dest.writeTypedList(this.lineAmounts);
        dest.writeTypedList(this.vatAmounts);
    }

    /**
     * The Parcelable contract requires this; it rebuilds instances through the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<CashReceiptAmounts> CREATOR = new Parcelable.Creator<CashReceiptAmounts>() {
        @Override
        public CashReceiptAmounts[] newArray(int i) {
            return new CashReceiptAmounts[i];
        }

        @Override
        public CashReceiptAmounts createFromParcel(Parcel parcel) {
            return new CashReceiptAmounts(parcel);
        }
    };
}
