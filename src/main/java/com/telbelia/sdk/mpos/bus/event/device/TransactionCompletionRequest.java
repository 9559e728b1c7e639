package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

public class TransactionCompletionRequest extends XPayTransactionRequest {

    public String originalTransactionGuid;

    /**
     * Use this field to enter the transaction amount.
     */
    public BigDecimal amount;

    /**
     * Use this field to specify a tip amount.
     */
    public BigDecimal tipAmount;

    /**
     * Use this field to specify a surcharge amount.
     */
    public BigDecimal surchargeAmount;

    /**
     * Use this field to specify a tax amount.
     */
    public BigDecimal taxAmount;

    /**
     * Use this field to specify transaction currency.
     */
    public XPayCurrency currency;

    /**
     * Use this field to specify your internal merchant reference number.
     */
    public String merchantReferenceNumber;

    /**
     * Use this field to specify another internal merchant reference number.
     */
    public String merchantReferenceNumber2;

    /**
     * Use this field to specify transaction virtual terminal ID associated with payment request.
     */
    public String virtualId;

    /**
     * The amount is passed raw, while tip, surcharge and tax go through builder.formatAmount
     * before being added as indexed FIDs. Each FID key and index pair must stay as it is, because
     * the receiving side reads fields by these positions.
     */
    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        builder.withAmount(amount);
        builder.withCurrency(currency);
        builder.withSecondaryText(merchantReferenceNumber);
        builder.addNumericFid(FidEnum.PLUS, 86, virtualId);
        builder.addNumericFid(FidEnum.EIGHT, 77, merchantReferenceNumber2);
        // Links the completion to the earlier transaction through its GUID.
        builder.addIndexedFid(FidEnum.EIGHT, 85, 79, originalTransactionGuid);
        builder.addIndexedFid(FidEnum.EIGHT, 65, 71, builder.formatAmount(tipAmount));
        builder.addIndexedFid(FidEnum.EIGHT, 65, 83, builder.formatAmount(surchargeAmount));
        builder.addIndexedFid(FidEnum.EIGHT, 65, 84, builder.formatAmount(taxAmount));
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionCompletionRequest{" +
               "originalTransactionGUID='" + originalTransactionGuid + '\'' +
               ", amount=" + amount +
               ", tipAmount=" + tipAmount +
               ", surchargeAmount=" + surchargeAmount +
               ", taxAmount=" + taxAmount +
               ", currency=" + currency +
               ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
               ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
               ", virtualId='" + virtualId + '\'' +
               '}';
    }

    /**
     * Passes a null transaction type to the superclass; all fields are public and are assigned
     * after construction.
     */
    protected TransactionCompletionRequest() {
        super(XPayTransactionType.COMPLETION);
    }
}
