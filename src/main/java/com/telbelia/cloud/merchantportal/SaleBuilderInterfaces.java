/*
 * Defines the step types of a staged builder for Sale. Each interface exposes one setter whose
 * return type is the next interface, forcing a single call order from setAppId through
 * setTotalAmount. Two steps offer a choice or a loop: coordinates may be set or skipped, and VAT
 * summaries and article items each return their own interface so they can repeat until the done
 * method moves on. The last step returns the empty payment builder interface, linking sale
 * construction to payment construction.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;

public interface SaleBuilderInterfaces {

    /**
     * Entry point of the chain; a caller holding this type can only call setAppId.
     */
    interface SaleBuilder {
        SaleBuilderBranchId setAppId(String appId);
    }

    interface SaleBuilderBranchId {
        SaleBuilderDescriptions setBranchId(String branchId);
    }

    interface SaleBuilderDescriptions {
        SaleBuilderPosId setDescriptions(String description);
    }

    interface SaleBuilderPosId {
        SaleBuilderReferenceNumber setPosId(String posId);
    }

    interface SaleBuilderReferenceNumber {
        SaleBuilderUid setReferenceNumber(String referenceNumber);
    }

    interface SaleBuilderUid {
        SaleBuilderPosCreationDate setUid(String uid);
    }

    interface SaleBuilderPosCreationDate {
        SaleBuilderCurrency setPosCreationDate(Long saleCreationDate);
    }

    interface SaleBuilderCurrency {
        SaleBuilderReceiptNumber setCurrency(Currency currency);
    }

    interface SaleBuilderReceiptNumber {
        SaleBuilderCashierId setReceiptNumber(Integer receiptNumber);
    }

    interface SaleBuilderCashierId {
        SaleBuilderSalesState setCashierId(Integer cashierId);
    }

    interface SaleBuilderSalesState {
        SaleBuilderSalesType setSalesState(SalesState salesState);
    }

    interface SaleBuilderSalesType {
        SaleBuilderReceipt setSalesType(TransactionType transactionType);
    }

    interface SaleBuilderReceipt {
        SaleBuilderDiscountRate setReceipt(Receipt receipt);
    }

    interface SaleBuilderDiscountRate {
        SaleBuilderDiscountValue setDiscountRate(Long discountRate);
    }

    interface SaleBuilderDiscountValue {
        SaleBuilderFinalAmount setDiscountValue(Amount discountValue);
    }

    interface SaleBuilderFinalAmount {
        SaleBuilderTotalAmount setFinalAmount(Amount finalAmount);
    }

    interface SaleBuilderTotalAmount {
        SaleBuilderGpsCoordinates setTotalAmount(Amount totalAmount);
    }

    /**
     * Both methods lead to the same next step, so coordinates are optional but must be decided
     * before any VAT summary.
     */
    interface SaleBuilderGpsCoordinates {
        SaleBuilderVatSummary setCoordinates(double latitude, double longitude);
        SaleBuilderVatSummary withoutCoordinates();
    }

    /**
     * addArticleItem returns this same type, allowing zero or more items before
     * doneWithArticleItems leaves the sale chain.
     */
    interface SaleBuilderArticleItem {
        SaleBuilderArticleItem addArticleItem(ArticleItem articleItem);
        PaymentsBuilderInterfaces.PaymentBuilderEmpty doneWithArticleItems();
    }

    /**
     * Loops like the article step; VAT summaries always come before article items in the chain.
     */
    interface SaleBuilderVatSummary {
        SaleBuilderVatSummary addVatSummary(VatSummary vatSummary);
        SaleBuilderArticleItem doneWithVatSummary();
    }
}
