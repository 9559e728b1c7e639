/*
 * Carries a finished transaction together with its allocated receipt amounts and turns them into
 * one merchant-portal Event. toEvent walks the portal's step builder in the order its interfaces
 * demand: sale header, discount, final and total amounts, coordinates, VAT summaries, article
 * items, then one cash, card or MCM payment with its receipts. The sale side uses signed amounts
 * and the allocation in paymentSummary. The payment side uses the transaction's own amount and
 * receipts.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.cloud.merchantportal.Amount;
import com.telbelia.cloud.merchantportal.ArticleItem;
import com.telbelia.cloud.merchantportal.DecimalNumber;
import com.telbelia.cloud.merchantportal.Event;
import com.telbelia.cloud.merchantportal.EventBuilder;
import com.telbelia.cloud.merchantportal.PaymentsBuilderInterfaces;
import com.telbelia.cloud.merchantportal.Receipt;
import com.telbelia.cloud.merchantportal.SaleBuilderInterfaces;
import com.telbelia.cloud.merchantportal.VatSummary;
import com.telbelia.mpos.allocation.AmountCalculator;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.allocation.LineAmount;
import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;

public class TransactionEventParcel implements Parcelable {

    public static final Creator<TransactionEventParcel> CREATOR = new Creator<TransactionEventParcel>() {
        @Override
        public TransactionEventParcel createFromParcel(Parcel in) {
            return new TransactionEventParcel(in);
        }

        @Override
        public TransactionEventParcel[] newArray(int size) {
            return new TransactionEventParcel[size];
        }
    };
    private final CashReceiptAmounts paymentSummary;
    private final Transaction transaction;

    protected TransactionEventParcel(Parcel in) {
        // Reads in the same order writeToParcel writes: the summary first, then the transaction.
        paymentSummary = in.readParcelable(CashReceiptAmounts.class.getClassLoader());
        transaction = in.readParcelable(Transaction.class.getClassLoader());
    }

    public TransactionEventParcel(Transaction transaction, CashReceiptAmounts paymentSummary) {
        this.transaction = transaction;
        this.paymentSummary = paymentSummary;
    }

    /**
     * A missing logo sends a null logo id. A CASH_RECEIPT gets a null portal type from
     * CloudMapper, and receipt types CloudMapper does not list throw.
     */
    private Receipt toCloudReceipt(TransactionReceipt receipt) {
        return new Receipt(receipt.getFooter(), receipt.getHeader(),
                receipt.getLogo() == null ? null : receipt.getLogo().getLogoId(), receipt.getText(),
                CloudMapper.toCloudReceiptType(receipt.getReceiptType()));
    }

    /**
     * Returns the first receipt of type CASH_RECEIPT, or null when there is none; this receipt
     * goes on the sale, not on the payment.
     */
    private TransactionReceipt findCashReceipt(Transaction transaction) {

        for (TransactionReceipt receipt : transaction.getReceipts()) {
            if (receipt.getReceiptType() == ReceiptTypeEnum.CASH_RECEIPT) {
                return receipt;
            }
        }
        return null;
    }

    public Event toEvent(Context context) {

        ShopItemProvider shopItemProvider = new ShopItemProvider(context);
        // The branch id of the event comes from the first stored shop item.
        ShopItem shopItem = shopItemProvider.getFirst();

        XPayCurrency currencyCode = transaction.getCurrencyCode();
        // A missing currency fails before any builder call, since every amount below needs it.
        if (currencyCode == null) {
            throw new IllegalArgumentException("currencyCode == null");
        }
        Currency currency = CloudMapper.toCurrency(currencyCode);

        Amount amount = CloudMapper.toCloudAmount(transaction.getAmount(), currencyCode);
        Amount finalAmount = amount;
        // Refunds and voids are sent with a negated final and total amount, e.g. a refund of 12.50
        // gives -12.50 there, while amount keeps the stored sign for the payment.
        if (transaction.getTransactionType() == XPayTransactionType.REFUND || transaction.getTransactionType() == XPayTransactionType.VOID) {
            finalAmount = CloudMapper.toCloudAmount(transaction.getAmount().negate(), currencyCode);
        }

        TransactionReceipt cashReceipt = findCashReceipt(transaction);

        BigInteger receiptNumberBig = transaction.getDocumentHeader() == null ? null : transaction.getDocumentHeader().getDocumentNumber();
        // No document header or no document number gives a null receipt number; intValue keeps
        // only the low 32 bits of a larger number.
        Integer receiptNumber = receiptNumberBig == null ? null : receiptNumberBig.intValue();

        // Each setter returns the next builder interface, so the calls must stay in this order.
        // The POS id and cashier id are fixed values. toSalesState maps every state constant
        // except APPROVED to CANCEL, so the sale state does not fail here.
        SaleBuilderInterfaces.SaleBuilderDiscountRate saleBuilderDiscountRate =
                EventBuilder.create().setAppId(SmartPosApp.getAndroidId(context))
                        .setBranchId(shopItem.getBranchId())
                        .setDescriptions(transaction.getDescriptions())
                        .setPosId("1")
                        .setReferenceNumber(transaction.getVariableSymbol())
                        .setUid(transaction.getGuid())
                        .setPosCreationDate(transaction.getDate().getTime())
                        .setCurrency(currency)
                        .setReceiptNumber(receiptNumber)
                        .setCashierId(0)
                        .setSalesState(CloudMapper.toSalesState(transaction.getState()))
                        .setSalesType(CloudMapper.toCloudTransactionType(transaction.getTransactionType()))
                        .setReceipt(cashReceipt == null ? null : toCloudReceipt(cashReceipt));

        long discountRate = 0;
        SaleBuilderInterfaces.SaleBuilderFinalAmount saleBuilderFinalAmount;
        if (transaction.hasDiscount()) {
            Discount discount = transaction.getDiscountOrDefault();
            // Only a relative discount sends its value as a rate, and longValue drops any
            // fraction, so 12.5 becomes 12; absolute discounts keep rate 0.
            if (discount.getType() == Discount.Type.RELATIVE) {
                discountRate = discount.getValue().longValue();
            }
            // The discount amount is the one the amounts were allocated with: the subtotal less
            // the subtotal after the discount, in cents.
            Amount discountAmount = CloudMapper.toCloudAmount(
                    paymentSummary.getSubtotal().subtract(paymentSummary.getSubtotalAfterDiscount()), currencyCode);

            // For example, a relative 10 discount on a subtotal of 100.00 that the summary
            // allocated down to 90.00 sends rate 10 and value 10.00.
            saleBuilderFinalAmount = saleBuilderDiscountRate
                    .setDiscountRate(discountRate)
                    .setDiscountValue(discountAmount);
        } else {
            // Without a discount, both rate and value are still set, to zero, because the builder
            // interfaces lead through both setters.
            saleBuilderFinalAmount = saleBuilderDiscountRate
                    .setDiscountRate(discountRate)
                    .setDiscountValue(CloudMapper.toCloudAmount(BigDecimal.ZERO, currencyCode));
        }

        // The final and total amounts are the same signed value.
        SaleBuilderInterfaces.SaleBuilderGpsCoordinates saleBuilderGpsCoordinates = saleBuilderFinalAmount
                .setFinalAmount(finalAmount).setTotalAmount(finalAmount);

        TransactionLocation transactionLocation = transaction.getTransactionLocation();
        SaleBuilderInterfaces.SaleBuilderVatSummary saleBuilderVatSummary;
        // Coordinates are sent only when a location exists with both latitude and longitude;
        // otherwise the builder is told to skip them.
        if (transactionLocation == null || transactionLocation.getLatitude() == null || transactionLocation.getLongitude() == null) {
            saleBuilderVatSummary = saleBuilderGpsCoordinates.withoutCoordinates();
        } else {
            saleBuilderVatSummary = saleBuilderGpsCoordinates.setCoordinates(transactionLocation.getLatitude(),
                    transactionLocation.getLongitude());
        }

        // One VAT summary is added per rate in the allocation. The rate goes as a DecimalNumber
        // with two places, so a rate of 21 is sent as its unscaled value over divider 100.
        if (paymentSummary.hasVatAmounts()) {
            for (VatAmount vatAmount : paymentSummary.getVatAmounts()) {
                Amount totalInclVatAmount = CloudMapper.toCloudAmount(vatAmount.getGrossAmount(), currencyCode);
                DecimalNumber reportedVatRate = CloudMapper.toCloudDecimalNumber(vatAmount.getVatRate(), 2);

                Amount reportedTotalExVatAmount;
                Amount vatIncludedInTotalAmount;
                // compareTo lets a zero rate of any scale, such as 0.00, take this branch. For a
                // zero rate the ex-VAT slot is sent as zero and the net amount goes in the second
                // slot; for other rates both slots carry the net amount.
                if (BigDecimal.ZERO.compareTo(vatAmount.getVatRate()) == 0) {
                    reportedTotalExVatAmount = CloudMapper.toCloudAmount(BigDecimal.ZERO, currencyCode);
                    vatIncludedInTotalAmount = CloudMapper.toCloudAmount(vatAmount.getNetAmount(), currencyCode);
                } else {
                    reportedTotalExVatAmount = CloudMapper.toCloudAmount(vatAmount.getNetAmount(), currencyCode);
                    vatIncludedInTotalAmount = reportedTotalExVatAmount;
                }

                VatSummary vatSummary = new VatSummary(
                        reportedTotalExVatAmount,
                        vatIncludedInTotalAmount,
                        totalInclVatAmount,
                        reportedVatRate);

                saleBuilderVatSummary.addVatSummary(vatSummary);
            }
        }
        // doneWithVatSummary is called even when no VAT amounts were added, since it leads to the
        // article-item step.
        SaleBuilderInterfaces.SaleBuilderArticleItem saleBuilderArticleItem = saleBuilderVatSummary.doneWithVatSummary();
        if (paymentSummary.hasLineAmounts()) {
            // The amount calculator used by the article items comes from the company's country in
            // AppPreferences.
            AmountCalculator amountCalculator = AppPreferences.getInstance().getCompanyCountry().createAmountCalculator();
            for (LineAmount lineAmount : paymentSummary.getLineAmounts()) {
                saleBuilderArticleItem.addArticleItem(lineAmount.item.toArticleItem(lineAmount.quantity, amountCalculator));
            }

            // A non-zero rounding difference becomes an extra article item, and only when line
            // amounts exist; zero rounding adds nothing.
            if (BigDecimal.ZERO.compareTo(paymentSummary.getRounding()) != 0) {
                Amount rounding = CloudMapper.toCloudAmount(paymentSummary.getRounding(), currencyCode);
                saleBuilderArticleItem.addArticleItem(ArticleItem.createRoundingItem(rounding));
            }
        }

        // The payment takes the stored, un-negated amount and the transaction date, unlike the
        // signed final amount on the sale.
        PaymentsBuilderInterfaces.PaymentBuilderReceipts paymentBuilderReceipts = saleBuilderArticleItem.doneWithArticleItems()
                .addPayment().setAmount(amount)
                .setCurrency(currency).setDate(transaction.getDate().getTime());

        for (TransactionReceipt receipt : transaction.getReceipts()) {

            // Signature receipts are left out, since CloudMapper.toCloudReceiptType would throw
            // for them, and the cash receipt is left out because it is already on the sale.
            if (receipt.getReceiptType() != ReceiptTypeEnum.SIGNATURE && receipt.getReceiptType() != ReceiptTypeEnum.CASH_RECEIPT) {
                paymentBuilderReceipts.addReceipt(toCloudReceipt(receipt));
            }
        }

        PaymentsBuilderInterfaces.PaymentBuilderCashTransactionType cashTransactionType = paymentBuilderReceipts.doneWithReceipts();
        PaymentsBuilderInterfaces.PaymentBuilder paymentBuilder;
        // Cash payments carry only type and state, while card and MCM payments share the auth
        // code, terminal id and transaction id before they split. toCloudTransactionState throws
        // for states it does not map, so such a transaction fails here.
        if (transaction.getPaymentMethod() == PaymentMethodEnum.CASH) {
            paymentBuilder = cashTransactionType.setCashTransactionType(CloudMapper.toCloudTransactionType(transaction.getTransactionType()))
                    .setCashTransactionState(CloudMapper.toCloudTransactionState(transaction.getState())).buildCashPayment();
        } else {
            PaymentsBuilderInterfaces.PaymentBuilderTransactionId paymentBuilderTransactionId = cashTransactionType.continueWithCardOrMcm()
                    .setAuthCode(transaction.getAuthCode())
                    .setTerminalId(transaction.getDeviceId());
            boolean isMcm = transaction.getPaymentMethod() == PaymentMethodEnum.MCM;
            String transactionId;
            // MCM payments use the payment id turned into text, and card payments use the card
            // payment id.
            if (isMcm) {
                transactionId = String.valueOf(transaction.getPaymentId());
            } else {
                transactionId = transaction.getPaymentIdCard();
            }
            PaymentsBuilderInterfaces.PaymentBuilderCardOrMcm paymentBuilderCardOrMcm = paymentBuilderTransactionId.setTransactionId(transactionId);

            if (isMcm) {
                paymentBuilder = paymentBuilderCardOrMcm.continueWithMcm()
                        .setAcquirer(transaction.getAcquirerCode())
                        .setMerchantId(transaction.getMerchantId())
                        .setMasterPassTransactionState(CloudMapper.toCloudTransactionState(transaction.getState()))
                        .setTransactionType(CloudMapper.toCloudTransactionType(transaction.getTransactionType()))
                        .buildMcmPayment();

            } else {
                // A null batch id gives a null batch number; otherwise the id is converted with
                // Integer.valueOf.
                Integer batchNumberInt = transaction.getBatchId() == null ? null : Integer.valueOf(transaction.getBatchId());

                // The signature image is loaded from app files as Base64 only when the transaction
                // has one. Without a signature, or when the file cannot be decoded, an empty
                // string is sent. The response code goes as text via String.valueOf.
                paymentBuilder = paymentBuilderCardOrMcm.continueWithCard()
                        .setCardAid(transaction.getAid())
                        .setCardExpiration(transaction.getCardExpiration())
                        .setCardIssuer(transaction.getCardType())
                        .setResponseCode(String.valueOf(transaction.getResponseCode()))
                        .setResponseCodeDescription(transaction.getResponseCodeDescriptions())
                        .setTruncatedPan(transaction.getPan())
                        .setCardholderSignature(transaction.hasSignature() ? CloudMapper.loadImageAsBase64(transaction.getSignatureOrFileName(), context) : "")
                        .setCardTransactionState(CloudMapper.toCloudTransactionState(transaction.getState()))
                        .setCardTransactionType(CloudMapper.toCloudTransactionType(transaction.getTransactionType()))
                        .setBatchNumber(batchNumberInt)
                        .buildCardPayment();
            }
        }

        return paymentBuilder.buildEvent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the reading constructor; changing one side alone breaks
        // unparcelling.
        parcel.writeParcelable(paymentSummary, flags);
        parcel.writeParcelable(transaction, flags);
    }
}
