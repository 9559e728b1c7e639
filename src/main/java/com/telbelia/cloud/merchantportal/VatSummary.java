/*
 * Immutable value for one VAT rate's totals: three Amounts and the rate as a DecimalNumber.
 * Equality and hash cover all four fields, so two summaries with equal amounts but different rates
 * are not equal. Nothing here checks that the amount without VAT plus the VAT gives the amount
 * with VAT; the values are kept as given.
 */
package com.telbelia.cloud.merchantportal;

/**
 * One VAT rate line of a sale: the amounts without VAT, the VAT included and the amount with VAT.
 */
public class VatSummary {
    /**
     * Any field may be null: equals, hashCode and toString all tolerate that through Objects and
     * string concatenation.
     */
    private final Amount totalExVat;
    private final Amount vatIncluded;
    private final Amount totalInclVat;
    private final DecimalNumber vatRate;

    public VatSummary(Amount totalExVat, Amount vatIncluded, Amount totalInclVat, DecimalNumber vatRate) {
        this.totalExVat = totalExVat;
        this.vatIncluded = vatIncluded;
        this.totalInclVat = totalInclVat;
        this.vatRate = vatRate;
    }

    public Amount getTotalExVat() {
        return totalExVat;
    }

    public Amount getVatIncluded() {
        return vatIncluded;
    }

    public Amount getTotalInclVat() {
        return totalInclVat;
    }

    public DecimalNumber getVatRate() {
        return vatRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VatSummary that = (VatSummary) o;
        // Compares field by field in the same order as the hash, so equal summaries always hash
        // alike.
        return Objects.equals(totalExVat, that.totalExVat) && Objects.equals(vatIncluded, that.vatIncluded) &&
                Objects.equals(totalInclVat, that.totalInclVat) && Objects.equals(vatRate, that.vatRate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(totalExVat, vatIncluded, totalInclVat, vatRate);
    }

    @Override
    public String toString() {
        return "VatSummary{" + "totalExVat=" + totalExVat + ", vatIncluded=" + vatIncluded +
                ", totalInclVat=" + totalInclVat + ", vatRate=" + vatRate + '}';
    }
}
