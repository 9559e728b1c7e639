/*
 * Immutable line item for an article, carrying identifiers, currency, unit, several price and VAT
 * amounts, a quantity and a rounding flag. The public constructor always sets the flag to false
 * and checks no argument for null. createRoundingItem is the only path that produces an item
 * flagged as rounding. equals and hashCode cover all twelve fields and use null-tolerant helpers,
 * because any field except the flag may be null.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.Objects;

public class ArticleItem {

    private final String anr;
    private final String ean;
    private final String name;
    private final Currency currency;
    private final MeasurementUnit measurementUnit;
    private final Amount priceWithVatAndRoundingTotal;
    private final Amount priceWithVatPerUnit;
    private final Amount priceWithVatTotal;
    private final Amount vatValueTotal;
    private final DecimalNumber quantity;
    private final DecimalNumber vatRate;
    private final boolean rounding;

    public ArticleItem(String anr, String ean, String name, Currency currency, MeasurementUnit measurementUnit,
                       Amount priceWithVatAndRoundingTotal, Amount priceWithVatPerUnit, Amount priceWithVatTotal,
                       Amount vatValueTotal, DecimalNumber quantity, DecimalNumber vatRate) {
        // Delegates to the private constructor with rounding fixed to false, so outside code
        // cannot mark an ordinary article as a rounding item.
        this(anr, ean, name, currency, measurementUnit, priceWithVatAndRoundingTotal, priceWithVatPerUnit, priceWithVatTotal, vatValueTotal, quantity, vatRate, false);
    }

    private ArticleItem(String anr, String ean, String name, Currency currency, MeasurementUnit measurementUnit,
                        Amount priceWithVatAndRoundingTotal, Amount priceWithVatPerUnit, Amount priceWithVatTotal,
                        Amount vatValueTotal, DecimalNumber quantity, DecimalNumber vatRate, boolean rounding) {
        this.anr = anr;
        this.ean = ean;
        this.name = name;
        this.currency = currency;
        this.measurementUnit = measurementUnit;
        this.priceWithVatAndRoundingTotal = priceWithVatAndRoundingTotal;
        this.priceWithVatPerUnit = priceWithVatPerUnit;
        this.priceWithVatTotal = priceWithVatTotal;
        this.vatValueTotal = vatValueTotal;
        this.quantity = quantity;
        this.vatRate = vatRate;
        this.rounding = rounding;
    }

    /**
     * Builds the single special item whose flag is true, taking its currency from the rounding
     * amount. The identifiers are "NONE", the name is "Rounding" and the unit is OTHER. The
     * rounding amount fills both priceWithVatAndRoundingTotal and priceWithVatPerUnit.
     * priceWithVatTotal and vatValueTotal are new Amount(0, 1) values in that currency, the
     * quantity is DecimalNumber(1, 1) and the VAT rate is DecimalNumber(0, 1). For example,
     * Amount(-3, 2, EUR) gives an item whose per-unit and rounding totals are that same -3/2 EUR
     * object, while both VAT-related totals are Amount(0, 1, EUR).
     */
    public static ArticleItem createRoundingItem(Amount rounding) {
        Objects.requireNonNull(rounding, "rounding == null");
        Currency currency = rounding.getCurrency();
        return new ArticleItem(
                "NONE", "NONE", "Rounding", currency, MeasurementUnit.OTHER,
                rounding, rounding, new Amount(0, 1, currency), new Amount(0, 1, currency),
                new DecimalNumber(1, 1), new DecimalNumber(0, 1), true);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        ArticleItem that = (ArticleItem) object;

        // Objects.equals handles null fields on either side. The boolean rounding flag is boxed
        // here, and it still takes part, so a rounding item never equals an ordinary item with the
        // same other values.
        return Objects.equals(anr, that.anr) &&
                Objects.equals(ean, that.ean) &&
                Objects.equals(name, that.name) &&
                Objects.equals(currency, that.currency) &&
                Objects.equals(measurementUnit, that.measurementUnit) &&
                Objects.equals(priceWithVatAndRoundingTotal, that.priceWithVatAndRoundingTotal) &&
                Objects.equals(priceWithVatPerUnit, that.priceWithVatPerUnit) &&
                Objects.equals(priceWithVatTotal, that.priceWithVatTotal) &&
                Objects.equals(vatValueTotal, that.vatValueTotal) &&
                Objects.equals(quantity, that.quantity) &&
                Objects.equals(vatRate, that.vatRate) &&
                Objects.equals(rounding, that.rounding);
    }

    @Override
    public int hashCode() {
        // Uses the same twelve fields as equals, keeping items that compare equal in the same hash
        // bucket.
        return Objects.hash(anr, ean, name, currency, measurementUnit, priceWithVatAndRoundingTotal, priceWithVatPerUnit, priceWithVatTotal, vatValueTotal, quantity, vatRate, rounding);
    }

    @Override
    public String toString() {
        return "ArticleItem{" +
                "anr='" + anr + '\'' +
                ", ean='" + ean + '\'' +
                ", name='" + name + '\'' +
                ", currency=" + currency +
                ", measurementUnit=" + measurementUnit +
                ", priceWithVatAndRoundingTotal=" + priceWithVatAndRoundingTotal +
                ", priceWithVatPerUnit=" + priceWithVatPerUnit +
                ", priceWithVatTotal=" + priceWithVatTotal +
                ", vatValueTotal=" + vatValueTotal +
                ", quantity=" + quantity +
                ", vatRate=" + vatRate +
                ", rounding=" + rounding +
                '}';
    }

}
