/*
 * Immutable record of one VAT-rate group on a receipt: the net, gross, taxable and VAT amounts
 * plus the rate, exposed through getters and copied through Parcel.
 */
package com.telbelia.mpos.allocation;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Represents Receipt VAT Amounts.
 *
 */
public class VatAmount implements Parcelable {
    private final BigDecimal netAmount;
    private final BigDecimal vatRate;
    private final BigDecimal vatAmount;
    private final BigDecimal grossAmount;
    private final BigDecimal taxable;

    /**
     * Arguments come in the order gross, net, rate, taxable, VAT, which differs from the parcel
     * field order, so positional calls must follow this signature.
     */
    public VatAmount(BigDecimal grossAmount, BigDecimal netAmount, BigDecimal vatRate, BigDecimal taxable, BigDecimal vatAmount) {
        this.grossAmount = grossAmount;
        this.netAmount = netAmount;
        this.vatRate = vatRate;
        this.taxable = taxable;
        this.vatAmount = vatAmount;
    }

    /**
     * Reads net, rate, VAT, gross, taxable, the order writeToParcel writes them; changing the
     * order on one side only would mix up the amounts.
     */
    public VatAmount(Parcel source) {
        this.netAmount = (BigDecimal) source.readSerializable();
        this.vatRate = (BigDecimal) source.readSerializable();
        this.vatAmount = (BigDecimal) source.readSerializable();
        this.grossAmount = (BigDecimal) source.readSerializable();
        this.taxable = (BigDecimal) source.readSerializable();
    }

    public BigDecimal getNetAmount() {
        return this.netAmount;
    }

    public BigDecimal getVatRate() {
        return this.vatRate;
    }

    public BigDecimal getTaxable() {
        return this.taxable;
    }

    public BigDecimal getVatAmount() {
        return this.vatAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BigDecimal getGrossAmount() {
        return this.grossAmount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.netAmount);
        dest.writeSerializable(this.vatRate);
        dest.writeSerializable(this.vatAmount);
        dest.writeSerializable(this.grossAmount);
        dest.writeSerializable(this.taxable);
    }

    public static final Parcelable.Creator<VatAmount> CREATOR = new Parcelable.Creator<VatAmount>() {
        @Override
        public VatAmount[] newArray(int i) {
            return new VatAmount[i];
        }

        @Override
        public VatAmount createFromParcel(Parcel parcel) {
            return new VatAmount(parcel);
        }
    };
}
