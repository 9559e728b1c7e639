package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.List;

/**
 * Representation of a sale. All note worth information about a sale
 */
public class Sale {

    /**
     * All fields are final and set once in the constructor. None is validated, so any of them may
     * be null.
     */
    private final String appId;
    private final String branchId;
    private final Integer cashierId;
    private final String description;
    private final String posId;
    private final String referenceNumber;
    private final String uid;
    /**
     * Two creation times, one from the server and one from the POS; equality needs both to match.
     */
    private final Long cloudCreationDate;
    private final Long posCreationDate;
    private final Long discountRate;
    private final Amount discountValue;
    private final Amount finalAmount;
    private final Amount totalAmount;
    private final Integer receiptNumber;
    /**
     * The lists are kept as passed, without a copy, so later changes by the caller show up in this
     * sale and in its hash code.
     */
    private final List<ArticleItem> articleItems;
    private final Currency currency;
    private final SalesState saleState;
    private final TransactionType saleType;
    private final Receipt receipt;
    private final List<VatSummary> vatSummaries;
    private final Double latitude;
    private final Double longitude;

    /**
     * @param appId The app ID of the sale.
     * @param branchId The branch ID of the sale.
     * @param cashierId The cashier ID of the sale.
     * @param description The description of the sale.
     * @param posId The POS ID of the sale.
     * @param referenceNumber The reference number of the sale.
     * @param uid The UID of the sale.
     * @param cloudCreationDate The cloud (server) timestamp representing when the sale was created.
     * @param posCreationDate The POS timestamp representing when the sale was created.
     * @param discountRate The rate of the discount
     * @param discountValue The discount value of the sale
     * @param finalAmount The final amount of the sale
     * @param totalAmount The total amount of the sale
     * @param receiptNumber The receipt number of the sale
     * @param articleItems A list of {@link ArticleItem}s.
     * @param currency The sale's currency.
     * @param saleState The state of the sale.
     * @param saleType The type of sale.
     * @param receipt The receipt of the sale.
     * @param vatSummaries A list of {@link VatSummary}s.
     * @param latitude The latitude of the location where the sale took place.
     * @param longitude The longitude of the location where the sale took place.
     */
    Sale(String appId,
         String branchId,
         Integer cashierId,
         String description,
         String posId,
         String referenceNumber,
         String uid,
         Long cloudCreationDate,
         Long posCreationDate,
         Long discountRate,
         Amount discountValue,
         Amount finalAmount,
         Amount totalAmount,
         Integer receiptNumber,
         List<ArticleItem> articleItems,
         Currency currency,
         SalesState saleState,
         TransactionType saleType,
         Receipt receipt,
         List<VatSummary> vatSummaries,
         Double latitude,
         Double longitude) {
        // Package-private, so sales are created only inside this package. Arguments are assigned
        // in declaration order with no checks.
        this.appId = appId;
        this.branchId = branchId;
        this.cashierId = cashierId;
        this.description = description;
        this.posId = posId;
        this.referenceNumber = referenceNumber;
        this.uid = uid;
        this.cloudCreationDate = cloudCreationDate;
        this.posCreationDate = posCreationDate;
        this.discountRate = discountRate;
        this.discountValue = discountValue;
        this.finalAmount = finalAmount;
        this.totalAmount = totalAmount;
        this.receiptNumber = receiptNumber;
        this.articleItems = articleItems;
        this.currency = currency;
        this.saleState = saleState;
        this.saleType = saleType;
        this.receipt = receipt;
        this.vatSummaries = vatSummaries;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Uses getClass, so a subclass instance never equals a Sale.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Sale sale = (Sale) o;
        // Covers all 22 fields, in an order different from their declaration. currency, saleState
        // and saleType are compared by identity; for Currency this matches because
        // Currency.getInstance returns one shared instance per currency code.
        return Objects.equals(appId, sale.appId) &&
            Objects.equals(branchId, sale.branchId) &&
            Objects.equals(description, sale.description) &&
            Objects.equals(posId, sale.posId) &&
            Objects.equals(referenceNumber, sale.referenceNumber) &&
            Objects.equals(uid, sale.uid) &&
            Objects.equals(cloudCreationDate, sale.cloudCreationDate) &&
            Objects.equals(posCreationDate, sale.posCreationDate) &&
            Objects.equals(discountRate, sale.discountRate) &&
            Objects.equals(finalAmount, sale.finalAmount) &&
            Objects.equals(totalAmount, sale.totalAmount) &&
            Objects.equals(discountValue, sale.discountValue) &&
            Objects.equals(receiptNumber, sale.receiptNumber) &&
            Objects.equals(cashierId, sale.cashierId) &&
            Objects.equals(articleItems, sale.articleItems) &&
            currency == sale.currency &&
            saleState == sale.saleState &&
            saleType == sale.saleType &&
            Objects.equals(receipt, sale.receipt) &&
            Objects.equals(latitude, sale.latitude) &&
            Objects.equals(longitude, sale.longitude) &&
            Objects.equals(vatSummaries, sale.vatSummaries);
    }

    /**
     * Must use only fields that equals compares; it currently uses exactly the same 22.
     */
    @Override
    public int hashCode() {
        return Objects.hash(appId, branchId, description, posId, referenceNumber, uid, cloudCreationDate, posCreationDate, discountRate,
            finalAmount, totalAmount, discountValue, receiptNumber, cashierId, articleItems, currency, saleState, saleType, receipt,
            vatSummaries, latitude, longitude);
    }

    /**
     * A null field prints as null, so a quoted string field then reads 'null', the same as the
     * text null. cashierId is quoted as well although it is a number.
     */
    @Override
    public String toString() {
        return "Sale{" +
               "appId='" + appId + '\'' +
               ", branchId='" + branchId + '\'' +
               ", cashierId='" + cashierId + '\'' +
               ", description='" + description + '\'' +
               ", posId='" + posId + '\'' +
               ", referenceNumber='" + referenceNumber + '\'' +
               ", uid='" + uid + '\'' +
               ", cloudCreationDate=" + cloudCreationDate +
               ", posCreationDate=" + posCreationDate +
               ", discountRate=" + discountRate +
               ", discountValue=" + discountValue +
               ", finalAmount=" + finalAmount +
               ", totalAmount=" + totalAmount +
               ", receiptNumber=" + receiptNumber +
               ", articleItems=" + articleItems +
               ", currency=" + currency +
               ", saleState=" + saleState +
               ", saleType=" + saleType +
               ", receipt=" + receipt +
               ", vatSummaries=" + vatSummaries +
               ", latitude=" + latitude +
               ", longitude=" + longitude +
               '}';
    }
}
