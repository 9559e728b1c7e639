/*
 * An immutable REFUND request carrying the amount, currency and merchant reference, with an
 * optional authorization code, original transaction GUID and second merchant reference. The
 * shorter constructors chain to the full one and pass null for the values they omit. buildMessage
 * writes the amount, currency and reference through dedicated builder calls and the rest as
 * FidEnum fields.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

public class RefundRequest extends XPayTransactionRequest {

    public final BigDecimal amount;
    public final XPayCurrency currency;
    public final String merchantReferenceNumber, authCode, originalTransactionGuid, merchantReferenceNumber2;

    public RefundRequest(final BigDecimal amount, final XPayCurrency currency, final String merchantReferenceNumber) {
        // Leaves authCode, originalTransactionGuid and merchantReferenceNumber2 null.
        this(amount, currency, merchantReferenceNumber, null, null);
    }

    public RefundRequest(final BigDecimal amount, final XPayCurrency currency, final String merchantReferenceNumber,
                         final String authCode, final String originalTransactionGuid) {
        this(amount, currency, merchantReferenceNumber, authCode, originalTransactionGuid, null);
    }

    public RefundRequest(final BigDecimal amount, final XPayCurrency currency, final String merchantReferenceNumber,
                         final String authCode, final String originalTransactionGuid, final String merchantReferenceNumber2) {
        super(XPayTransactionType.REFUND);
        this.amount = amount;
        this.currency = currency;
        this.merchantReferenceNumber = merchantReferenceNumber;
        this.authCode = authCode;
        this.originalTransactionGuid = originalTransactionGuid;
        this.merchantReferenceNumber2 = merchantReferenceNumber2;
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        builder.withAmount(amount);
        builder.withCurrency(currency);
        builder.withSecondaryText(merchantReferenceNumber);
        // The authorization code uses the single fid FidEnum.a, and the original transaction GUID
        // uses the indexed EIGHT field 85/79.
        builder.addFid(FidEnum.a, authCode);
        builder.addIndexedFid(FidEnum.EIGHT, 85, 79, originalTransactionGuid);
        // The same EIGHT/77 field that PreauthorizationRequest uses for its second merchant
        // reference.
        builder.addNumericFid(FidEnum.EIGHT, 77, merchantReferenceNumber2);
        return builder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionRefundRequest{" +
                "amount=" + amount +
                ", currency=" + currency +
                ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
                ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
                ", authCode='" + authCode + '\'' +
                ", originalTransactionGUID='" + originalTransactionGuid + '\'' +
                '}';
    }

}
