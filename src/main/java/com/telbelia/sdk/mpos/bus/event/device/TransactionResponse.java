/*
 * The setters a response object must accept so that shared code can fill any response type the
 * same way. Implementations may ignore values they do not keep.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Date;

public interface TransactionResponse {

    void setResponseCode(int responseCode);

    void setTransactionType(XPayTransactionType transactionType);

    void setStan(String stan);

    void setTransactionDate(Date transactionDate);

    void setAmount(int amount);

    void setTerminalId(String terminalId);

    void setAuthorizationCode(String authorizationCode);

}
