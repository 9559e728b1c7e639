/*
 * Immutable description of a sellable item. The constructor sets twelve final fields, getters
 * return them, and equality, hash and text form all cover the same twelve. The currency is not
 * stored separately but read from the price. The favourite flag is kept as a nullable Boolean,
 * while isFavourite reports it as a plain boolean.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;

public class InventoryItem {
    private final String anr;

    private final String category;

    private final String description;

    private final String ean;

    /**
     * Nullable, so null, false and true are three distinct values for equals and hashCode, even
     * though isFavourite treats null as false.
     */
    private final Boolean favourite;

    private final String imageId;

    private final MeasurementUnit measurementUnit;

    private final String name;

    private final Amount price;

    private final String shortCode;

    private final String uid;

    private final DecimalNumber vatRate;

    /**
     * Takes the eight String parameters first and the typed ones last, in an order unlike the
     * field order. Swapping two adjacent String arguments still compiles, so callers must match
     * each position carefully. No argument is checked for null.
     */
    public InventoryItem(String anr, String category, String description, String ean, String imageId, String name, String shortCode, String uid, Boolean favourite, MeasurementUnit measurementUnit, Amount price, DecimalNumber vatRate) {
        this.anr = anr;
        this.category = category;
        this.description = description;
        this.ean = ean;
        this.imageId = imageId;
        this.name = name;
        this.shortCode = shortCode;
        this.uid = uid;
        this.favourite = favourite;
        this.measurementUnit = measurementUnit;
        this.price = price;
        this.vatRate = vatRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InventoryItem that = (InventoryItem) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(price, that.price) &&
                measurementUnit == that.measurementUnit &&
                Objects.equals(anr, that.anr) &&
                Objects.equals(category, that.category) &&
                Objects.equals(description, that.description) &&
                Objects.equals(ean, that.ean) &&
                Objects.equals(imageId, that.imageId) &&
                Objects.equals(shortCode, that.shortCode) &&
                Objects.equals(uid, that.uid) &&
                Objects.equals(favourite, that.favourite) &&
                Objects.equals(vatRate, that.vatRate);
    }

    public String getAnr() {
        return anr;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Reads the currency from the price on every call; with a null price this throws
     * NullPointerException.
     */
    public Currency getCurrency() {
        return getPrice().getCurrency();
    }

    public String getDescription() {
        return description;
    }

    public String getEan() {
        return ean;
    }

    public String getImageId() {
        return imageId;
    }

    public MeasurementUnit getMeasurementUnit() {
        return measurementUnit;
    }

    public String getName() {
        return name;
    }

    public Amount getPrice() {
        return price;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getUid() {
        return uid;
    }

    public DecimalNumber getVatRate() {
        return vatRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, price, measurementUnit, anr, category, description, ean, imageId, shortCode, uid,
                favourite, vatRate);
    }

    /**
     * Boolean.TRUE.equals turns a null favourite into false without unboxing it.
     */
    public boolean isFavourite() {
        return Boolean.TRUE.equals(favourite);
    }

    @Override
    public String toString() {
        return "InventoryItem{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", measurementUnit=" + measurementUnit +
                ", vatRate=" + vatRate +
                ", anr='" + anr + '\'' +
                ", imageId='" + imageId + '\'' +
                ", favourite=" + favourite +
                ", description='" + description + '\'' +
                ", category='" + category + '\'' +
                ", shortCode='" + shortCode + '\'' +
                ", ean='" + ean + '\'' +
                '}';
    }
}
