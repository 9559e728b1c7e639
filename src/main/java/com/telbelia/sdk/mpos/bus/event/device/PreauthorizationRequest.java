/*
 * A PREAUTHORIZATION request whose public, mutable fields are copied into the message by
 * buildMessage. The amount and currency use dedicated builder calls, and the merchant reference
 * goes into the secondary text. The other values go into numeric or indexed FidEnum.PLUS and
 * FidEnum.EIGHT fields. Booleans and the tip and surcharge amounts are first turned into strings
 * by the builder's booleanToString and formatAmount.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

public class PreauthorizationRequest extends XPayTransactionRequest {

    public BigDecimal amount, tipAmount, surchargeAmount;
    public XPayCurrency currency;
    public String merchantReferenceNumber, merchantReferenceNumber2;
    public String virtualId;
    public Boolean manualEntryRequired, provisionalAmount;

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        builder.withAmount(amount);
        builder.withCurrency(currency);
        builder.withSecondaryText(merchantReferenceNumber);
        builder.addNumericFid(FidEnum.PLUS, 86, virtualId);
        // The Boolean fields are boxed and may be null; how null is written is left to
        // builder.booleanToString.
        builder.addNumericFid(FidEnum.EIGHT, 68, builder.booleanToString(manualEntryRequired));
        builder.addNumericFid(FidEnum.EIGHT, 77, merchantReferenceNumber2);
        // Tip, surcharge and the provisional flag share the indexed EIGHT group 65 and differ by
        // their last number: 71, 83 and 112.
        builder.addIndexedFid(FidEnum.EIGHT, 65, 71, builder.formatAmount(tipAmount));
        builder.addIndexedFid(FidEnum.EIGHT, 65, 83, builder.formatAmount(surchargeAmount));
        builder.addIndexedFid(FidEnum.EIGHT, 65, 112, builder.booleanToString(provisionalAmount));

        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionPreauthorizationRequest{" +
                "amount=" + amount +
                ", tipAmount=" + tipAmount +
                ", surchargeAmount=" + surchargeAmount +
                ", currency=" + currency +
                ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
                ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
                ", virtualId='" + virtualId + '\'' +
                ", manualEntryRequired=" + manualEntryRequired +
                ", provisionalAmount=" + provisionalAmount +
                '}';
    }

    /**
     * Protected, so outside this package only subclasses can create instances. The fields are
     * filled in after construction.
     */
    protected PreauthorizationRequest() {
        super(XPayTransactionType.PREAUTHORIZATION);
    }
}
