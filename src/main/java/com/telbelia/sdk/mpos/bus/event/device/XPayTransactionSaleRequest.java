/*
 * Carries a sale transaction and turns its values into a request message. Every public constructor
 * funnels into the package-private one with type SALE, and any optional value a constructor leaves
 * out becomes null. The package-private constructor also lets code in this package choose a
 * different transaction type. All fields are final, so repeated buildMessage calls read the same
 * values.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

public class XPayTransactionSaleRequest extends XPayTransactionRequest {
    public final BigDecimal amount;
    public final XPayCurrency currency;
    public final String merchantReferenceNumber;
    public final String orderCode;
    public final String virtualId;
    public final BigDecimal tipAmount;
    public final BigDecimal surchargeAmount;
    public final BigDecimal taxAmount;
    public final Boolean manualEntryRequired;
    public final Boolean provisionalAmount;
    public final String merchantReferenceNumber2;

    /**
     * Only code in this package can pick the transaction type; each public constructor passes
     * SALE.
     */
    XPayTransactionSaleRequest(XPayTransactionType transactionType, BigDecimal amount, XPayCurrency currency, String merchantReferenceNumber,
                               String orderCode, String virtualId, BigDecimal tipAmount, BigDecimal surchargeAmount, BigDecimal taxAmount,
                               Boolean manualEntryRequired, Boolean provisionalAmount, String merchantReferenceNumber2) {
        super(transactionType);
        this.amount = amount;
        this.currency = currency;
        this.merchantReferenceNumber = merchantReferenceNumber;
        this.orderCode = orderCode;
        this.virtualId = virtualId;
        this.tipAmount = tipAmount;
        this.surchargeAmount = surchargeAmount;
        this.taxAmount = taxAmount;
        this.manualEntryRequired = manualEntryRequired;
        this.provisionalAmount = provisionalAmount;
        this.merchantReferenceNumber2 = merchantReferenceNumber2;
    }

    public XPayTransactionSaleRequest(BigDecimal amount, XPayCurrency currency, String merchantReferenceNumber, String orderCode, String virtualId) {
        // Short form: the tip, surcharge and tax amounts, manualEntryRequired, provisionalAmount
        // and merchantReferenceNumber2 all end up null.
        this(amount, currency, merchantReferenceNumber, orderCode, virtualId, null, null, null, null, null);
    }

    public XPayTransactionSaleRequest(BigDecimal amount, XPayCurrency currency, String merchantReferenceNumber, String orderCode, String virtualId,
                                      BigDecimal tipAmount, BigDecimal surchargeAmount, BigDecimal taxAmount,
                                      Boolean manualEntryRequired, Boolean provisionalAmount) {
        // Adds the five optional values but still leaves merchantReferenceNumber2 null.
        this(amount, currency, merchantReferenceNumber, orderCode, virtualId, tipAmount, surchargeAmount, taxAmount, manualEntryRequired, provisionalAmount, null);
    }

    public XPayTransactionSaleRequest(BigDecimal amount, XPayCurrency currency, String merchantReferenceNumber, String orderCode, String virtualId,
                                      BigDecimal tipAmount, BigDecimal surchargeAmount, BigDecimal taxAmount,
                                      Boolean manualEntryRequired, Boolean provisionalAmount, String merchantReferenceNumber2) {
        this(XPayTransactionType.SALE, amount, currency, merchantReferenceNumber, orderCode, virtualId, tipAmount, surchargeAmount, taxAmount, manualEntryRequired, provisionalAmount, merchantReferenceNumber2);
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        messageBuilder.withAmount(amount);
        messageBuilder.withCurrency(currency);
        // The merchant reference goes in the secondary text and the order code in the optional
        // text. The status check request uses the same secondary-text slot for its merchant
        // reference.
        messageBuilder.withSecondaryText(merchantReferenceNumber);
        messageBuilder.withOptionalText(orderCode);
        // virtualId is sent as numeric field 86 under FidEnum.PLUS.
        messageBuilder.addNumericFid(FidEnum.PLUS, 86, virtualId);
        // The next four values share indexed field 65 under FidEnum.EIGHT and differ only by
        // index: 112 for the provisional flag, 71 for tip, 83 for surcharge and 84 for tax.
        // Amounts pass through the builder's formatAmount and flags through its booleanToString
        // before they are added.
        messageBuilder.addIndexedFid(FidEnum.EIGHT, 65, 112, messageBuilder.booleanToString(provisionalAmount));
        messageBuilder.addIndexedFid(FidEnum.EIGHT, 65, 71, messageBuilder.formatAmount(tipAmount));
        messageBuilder.addIndexedFid(FidEnum.EIGHT, 65, 83, messageBuilder.formatAmount(surchargeAmount));
        messageBuilder.addIndexedFid(FidEnum.EIGHT, 65, 84, messageBuilder.formatAmount(taxAmount));
        // manualEntryRequired uses numeric field 68 and merchantReferenceNumber2 uses numeric
        // field 77, both under FidEnum.EIGHT. The status check request uses field 77 for
        // merchantReferenceNumber2 as well.
        messageBuilder.addNumericFid(FidEnum.EIGHT, 68, messageBuilder.booleanToString(manualEntryRequired));
        messageBuilder.addNumericFid(FidEnum.EIGHT, 77, merchantReferenceNumber2);
        return messageBuilder.build();
    }

    @Override
    public String toString() {
        // Prints merchantReferenceNumber2 right after merchantReferenceNumber rather than in
        // declaration order.
        return "XPayTransactionSaleRequest{" +
                "amount=" + amount +
                ", currency=" + currency +
                ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
                ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
                ", orderCode='" + orderCode + '\'' +
                ", virtualId='" + virtualId + '\'' +
                ", tipAmount=" + tipAmount +
                ", surchargeAmount=" + surchargeAmount +
                ", taxAmount=" + taxAmount +
                ", manualEntryRequired=" + manualEntryRequired +
                ", provisionalAmount=" + provisionalAmount +
                '}';
    }
}
