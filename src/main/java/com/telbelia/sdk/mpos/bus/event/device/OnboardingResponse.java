/*
 * Holds the result of an onboarding transaction. It keeps only the transaction type, the response
 * code, the derived state and the terminal id from the TransactionResponse setters. The json field
 * is public and written directly, and the other setters do nothing.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Date;

public class OnboardingResponse implements TransactionResponse {

    public XPayTransactionType transactionType;
    public XPayTransactionState transactionState;

    public String terminalId, json;
    /**
     * A primitive int, so it reads 0 before setResponseCode is called, while the state is still
     * UNKNOWN. A toString at that point shows responseCode=0 next to transactionState=UNKNOWN.
     */
    public int responseCode;

    public OnboardingResponse(XPayTransactionType transactionType) {
        this(transactionType, XPayTransactionState.UNKNOWN);
    }

    public OnboardingResponse(XPayTransactionType transactionType, XPayTransactionState transactionState) {
        this.transactionType = transactionType;
        this.transactionState = transactionState;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        // Code 0 gives APPROVED and any other code gives DECLINED, replacing the state passed to
        // the constructor.
        transactionState = responseCode == 0 ? XPayTransactionState.APPROVED : XPayTransactionState.DECLINED;
    }

    @Override
    public void setTransactionType(XPayTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public void setStan(String stan) {}

    @Override
    public void setTransactionDate(Date transactionDate) {}

    @Override
    public void setAmount(int amount) {}

    @Override
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {}

    @Override
    public String toString() {
        return "XPayTransactionOnboardingResponse{" +
                "transactionType=" + transactionType +
                ", transactionState=" + transactionState +
                ", responseCode=" + responseCode +
                ", terminalId='" + terminalId + '\'' +
                ", json='" + json + '\'' +
                '}';
    }
}
