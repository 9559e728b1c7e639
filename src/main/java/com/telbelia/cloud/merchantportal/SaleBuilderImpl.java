/*
 * Collects the fields of a Sale through a fixed chain of setter calls. Each setter returns the
 * builder typed as the interface for the next step, so callers can only set values in the order
 * the interfaces define. The chain runs from setAppId through identifiers, dates, amounts and
 * optional coordinates, then accepts any number of VAT summaries and article items, and finally
 * hands control to the payments builder through doneWithArticleItems. One instance implements
 * every step interface, so all values accumulate in its fields until build() passes them to the
 * Sale constructor.
 */
package com.telbelia.cloud.merchantportal;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

class SaleBuilderImpl implements
        SaleBuilderInterfaces.SaleBuilder,
        SaleBuilderInterfaces.SaleBuilderArticleItem,
        SaleBuilderInterfaces.SaleBuilderBranchId,
        SaleBuilderInterfaces.SaleBuilderCashierId,
        SaleBuilderInterfaces.SaleBuilderCurrency,
        SaleBuilderInterfaces.SaleBuilderDescriptions,
        SaleBuilderInterfaces.SaleBuilderDiscountRate,
        SaleBuilderInterfaces.SaleBuilderDiscountValue,
        SaleBuilderInterfaces.SaleBuilderFinalAmount,
        SaleBuilderInterfaces.SaleBuilderGpsCoordinates,
        SaleBuilderInterfaces.SaleBuilderPosCreationDate,
        SaleBuilderInterfaces.SaleBuilderPosId,
        SaleBuilderInterfaces.SaleBuilderReceipt,
        SaleBuilderInterfaces.SaleBuilderReceiptNumber,
        SaleBuilderInterfaces.SaleBuilderReferenceNumber,
        SaleBuilderInterfaces.SaleBuilderSalesState,
        SaleBuilderInterfaces.SaleBuilderSalesType,
        SaleBuilderInterfaces.SaleBuilderTotalAmount,
        SaleBuilderInterfaces.SaleBuilderUid,
        SaleBuilderInterfaces.SaleBuilderVatSummary {

    /**
     * Supplied at construction and returned by doneWithArticleItems, so the fluent chain continues
     * into payment steps on that object.
     */
    private final PaymentsBuilderImpl paymentsBuilder;

    private Amount finalAmount;
    private Amount totalAmount;
    private Amount discountValue;
    private Currency currency;
    /**
     * Boxed so an absent position stays null: withoutCoordinates leaves both fields untouched and
     * build passes them as they are.
     */
    private Double longitude;
    private Double latitude;
    private Integer cashierId;
    private Integer receiptNumber;
    private Long discountRate;
    private Long posCreationDate;
    private SalesState saleState;

    private String branchId;
    private String uid;
    private String referenceNumber;
    private String posId;
    private String appId;
    private String description;

    /**
     * Both lists are created lazily on the first add, so a sale built with no article items or VAT
     * summaries passes null rather than an empty list.
     */
    private List<ArticleItem> articleItems;
    private List<VatSummary> vatSummaries;
    private Receipt receipt;
    private TransactionType transactionType;

    /**
     * The payments builder given here is the object the chain hands back at its end.
     */
    SaleBuilderImpl(PaymentsBuilderImpl paymentsBuilder) {
        this.paymentsBuilder = paymentsBuilder;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderBranchId setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderDescriptions setBranchId(String branchId) {
        this.branchId = branchId;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderPosId setDescriptions(String description) {
        this.description = description;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderReferenceNumber setPosId(String posId) {
        this.posId = posId;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderUid setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderPosCreationDate setUid(String uid) {
        this.uid = uid;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderCurrency setPosCreationDate(Long saleCreationDate) {
        this.posCreationDate = saleCreationDate;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderReceiptNumber setCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderCashierId setReceiptNumber(Integer receiptNumber) {
        this.receiptNumber = receiptNumber;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderSalesState setCashierId(Integer cashierId) {
        this.cashierId = cashierId;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderSalesType setSalesState(SalesState saleState) {
        this.saleState = saleState;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderReceipt setSalesType(TransactionType transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderDiscountRate setReceipt(Receipt receipt) {
        this.receipt = receipt;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderDiscountValue setDiscountRate(Long discountRate) {
        this.discountRate = discountRate;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderFinalAmount setDiscountValue(Amount discountValue) {
        this.discountValue = discountValue;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderTotalAmount setFinalAmount(Amount finalAmount) {
        this.finalAmount = finalAmount;
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderGpsCoordinates setTotalAmount(Amount totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    /**
     * Parameters arrive as latitude then longitude; the two assignments run in the other order,
     * but each value goes to its matching field.
     */
    @Override
    public SaleBuilderInterfaces.SaleBuilderVatSummary setCoordinates(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        return this;
    }

    /**
     * Skips coordinates; both fields keep their previous value, which is null on a fresh builder.
     */
    @Override
    public SaleBuilderInterfaces.SaleBuilderVatSummary withoutCoordinates() {
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderVatSummary addVatSummary(VatSummary vatSummary) {
        // The first call creates the list and later calls append, so duplicates are kept in call
        // order.
        if (vatSummaries == null) {
            vatSummaries = new ArrayList<>();
        }
        vatSummaries.add(vatSummary);
        return this;
    }

    /**
     * May be called without any addVatSummary, in which case vatSummaries stays null.
     */
    @Override
    public SaleBuilderInterfaces.SaleBuilderArticleItem doneWithVatSummary() {
        return this;
    }

    @Override
    public SaleBuilderInterfaces.SaleBuilderArticleItem addArticleItem(ArticleItem articleItem) {
        // Same lazy creation as the VAT list: items are appended in call order, duplicates
        // included.
        if (articleItems == null) {
            articleItems = new ArrayList<>();
        }
        articleItems.add(articleItem);
        return this;
    }

    /**
     * Returns the payments builder rather than this, so after this step no sale field can be set
     * through the chain.
     */
    @Override
    public PaymentsBuilderInterfaces.PaymentBuilderEmpty doneWithArticleItems() {
        return paymentsBuilder;
    }

    /**
     * Not part of any step interface, so only code in this package can call it. Every field is
     * passed as it currently stands, including null for skipped coordinates or empty lists, and a
     * literal null goes in the eighth argument position.
     */
    Sale build() {
        return new Sale(appId, branchId, cashierId, description, posId, referenceNumber, uid, null, posCreationDate, discountRate,
                discountValue, finalAmount, totalAmount, receiptNumber, articleItems, currency, saleState, transactionType, receipt, vatSummaries, latitude,
                longitude);
    }
}
