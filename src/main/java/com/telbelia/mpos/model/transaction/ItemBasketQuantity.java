/*
 * Splits an item's basket quantity into the part added directly as an article and the part pushed
 * up from attached children. Their sum is the total that ItemBasket uses for pricing and
 * emptiness. A barcodeScanned flag records whether any update came from a scan; the setters can
 * set it but never clear it. The values travel in a Parcel as two plain decimal strings and one
 * byte.
 */
package com.telbelia.mpos.model.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class ItemBasketQuantity implements Parcelable {

    private BigDecimal quantityAsArticleItem = BigDecimal.ZERO;
    private BigDecimal quantityAsAttachedArticle = BigDecimal.ZERO;
    /**
     * Once true, stays true for the life of the object.
     */
    private boolean barcodeScanned;

    ItemBasketQuantity() {
    }

    private ItemBasketQuantity(Parcel p) {
        quantityAsArticleItem = new BigDecimal(p.readString());
        quantityAsAttachedArticle = new BigDecimal(p.readString());
        barcodeScanned = p.readByte() != 0;
    }

    /**
     * Shares the BigDecimal values, which are immutable, so later updates to either object leave
     * the other unchanged.
     */
    ItemBasketQuantity(ItemBasketQuantity itemQuantity) {
        this.quantityAsArticleItem = itemQuantity.quantityAsArticleItem;
        this.quantityAsAttachedArticle = itemQuantity.quantityAsAttachedArticle;
        this.barcodeScanned = itemQuantity.barcodeScanned;
    }

    /**
     * The attached part starts at zero.
     */
    ItemBasketQuantity(BigDecimal total, boolean barcodeScanned) {
        this.quantityAsArticleItem = total;
        this.barcodeScanned = barcodeScanned;
    }

    public BigDecimal getQuantityAsArticleItem() {
        return quantityAsArticleItem;
    }

    void setAttachedQuantity(BigDecimal quantityAsAttachedArticle, boolean barcodeScanned) {
        this.quantityAsAttachedArticle = quantityAsAttachedArticle;
        if (barcodeScanned) {
            this.barcodeScanned = true;
        }
    }

    BigDecimal getQuantityAsAttachedArticle() {
        return quantityAsAttachedArticle;
    }

    void setArticleQuantity(BigDecimal quantityAsArticleItem, boolean barcodeScanned) {
        this.quantityAsArticleItem = quantityAsArticleItem;
        if (barcodeScanned) {
            this.barcodeScanned = true;
        }
    }

    /**
     * 2 added directly plus 0.5 from a child gives 2.5.
     */
    public BigDecimal getTotal() {
        return quantityAsArticleItem.add(quantityAsAttachedArticle);
    }

    boolean isScannedArticleItem() {
        // A scan counts only while the directly added quantity is positive.
        return barcodeScanned && getQuantityAsArticleItem().compareTo(BigDecimal.ZERO) > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemBasketQuantity that = (ItemBasketQuantity) o;

        // BigDecimal.equals compares scale too, so quantities of 1.0 and 1.00 are unequal.
        return barcodeScanned == that.barcodeScanned && quantityAsArticleItem.equals(that.quantityAsArticleItem)
                && quantityAsAttachedArticle.equals(that.quantityAsAttachedArticle);

    }

    @Override
    public int hashCode() {
        int result = quantityAsArticleItem.hashCode();
        result = 31 * result + quantityAsAttachedArticle.hashCode();
        result = 31 * result + System.identityHashCode(barcodeScanned);
        return result;
    }

    @Override
    public String toString() {
        return "ItemBasketQuantity{" +
                "quantityAsArticleItem=" + quantityAsArticleItem +
                ", quantityAsAttachedArticle=" + quantityAsAttachedArticle +
                ", barcodeScanned=" + barcodeScanned +
                '}';
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // toPlainString avoids exponent notation; the Parcel constructor reads the two strings and
        // the byte back in this order.
        p.writeString(quantityAsArticleItem.toPlainString());
        p.writeString(quantityAsAttachedArticle.toPlainString());
        p.writeByte((byte) (barcodeScanned ? 1 : 0));
    }

    public static final Creator<ItemBasketQuantity> CREATOR = new Creator<ItemBasketQuantity>() {
        public ItemBasketQuantity createFromParcel(Parcel in) {
            return readQuantity(in);
        }

        public ItemBasketQuantity readQuantity(Parcel in) {
            return new ItemBasketQuantity(in);
        }

        public ItemBasketQuantity[] newArray(int size) {
            return newQuantityArray(size);
        }

        public ItemBasketQuantity[] newQuantityArray(int size) {
            return new ItemBasketQuantity[size];
        }
    };
}
