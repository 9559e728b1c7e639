/*
 * Voids an earlier transaction, naming it by amount, STAN and currency, and optionally by its
 * transaction GUID. All values are final and set once in the constructor, and the three-argument
 * form leaves the GUID null.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

import java.math.BigDecimal;

/**
 * Transaction request for void
 *
 */
public class XPayTransactionVoidRequest extends XPayTransactionRequest {

    public final BigDecimal amount;
    public final String stan;
    public final XPayCurrency currency;
    public final String originalTransactionGuid;

    public XPayTransactionVoidRequest(BigDecimal amount, String stan, XPayCurrency currency) {
        this(amount, stan, currency, null);
    }

    public XPayTransactionVoidRequest(BigDecimal amount, String stan, XPayCurrency currency, String originalTransactionGuid) {
        super(XPayTransactionType.VOID);
        this.amount = amount;
        this.stan = stan;
        this.currency = currency;
        this.originalTransactionGuid = originalTransactionGuid;
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        messageBuilder.withAmount(amount);
        // The STAN travels as note text rather than as a numbered field.
        messageBuilder.withNoteText(stan);
        messageBuilder.withCurrency(currency);
        // The expression (int)'O' evaluates to 79, so the GUID goes in indexed field 85 with index
        // 79 under FidEnum.EIGHT. With the three-argument constructor, the value passed here is
        // null.
        messageBuilder.addIndexedFid(FidEnum.EIGHT, 85, (int)'O', originalTransactionGuid);

        return messageBuilder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionVoidRequest{" +
                "amount=" + amount +
                ", stan='" + stan + '\'' +
                ", currency=" + currency +
                ", originalTransactionGUID='" + originalTransactionGuid + '\'' +
                '}';
    }
}
