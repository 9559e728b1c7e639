/*
 * Collects the outcome of a value added services transaction in public fields, filled either
 * directly or through the TransactionResponse setters. A response starts with a given type and a
 * state, UNKNOWN unless another state is given, and setResponseCode derives the state from the
 * code. Besides the usual transaction data, it carries a message type and a raw JSON payload.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.topup.XPayVASMessageType;
import com.telbelia.sdk.mpos.util.DateUtils;

import java.util.Date;

/**
 * Value Added Services transaction response
 *
 */
public class XPayTransactionVASResponse implements TransactionResponse {

    public XPayTransactionType transactionType;
    public XPayTransactionState transactionState;

    public String terminalId;
    /**
     * A direct write here leaves transactionState as it was; setResponseCode updates both fields
     * together.
     */
    public Integer responseCode;
    public String stan;
    public java.util.Date transactionDate;
    public Integer amount;
    /**
     * toString prints this value without quotes, as it does batchNumber, unlike the other string
     * fields.
     */
    public String transactionResponseId;
    public String authorizationCode;
    public String batchNumber;
    public XPayVASMessageType messageType;
    public String json;

    public XPayTransactionVASResponse(XPayTransactionType transactionType) {
        this(transactionType, XPayTransactionState.UNKNOWN);
    }

    public XPayTransactionVASResponse(XPayTransactionType transactionType, XPayTransactionState transactionState) {
        this.transactionType = transactionType;
        this.transactionState = transactionState;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        // Same mapping as in XPayTransactionResponse: code 0 becomes APPROVED, and any other code,
        // such as 12, becomes DECLINED.
        this.transactionState = responseCode == 0 ? XPayTransactionState.APPROVED : XPayTransactionState.DECLINED;
    }

    @Override
    public void setTransactionType(XPayTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public void setStan(String stan) {
        this.stan = stan;
    }

    @Override
    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    @Override
    public void setAmount(int amount) {
        // The int is boxed, so amount is non-null after this call.
        this.amount = amount;
    }

    @Override
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * A null date prints as the text null instead of going through DateUtils.format.
     */
    @Override
    public String toString() {
        return "XPayTransactionVASResponse{" +
                "transactionType=" + transactionType +
                ", transactionState=" + transactionState +
                ", terminalId='" + terminalId + '\'' +
                ", responseCode=" + responseCode +
                ", stan='" + stan + '\'' +
                ", transactionDate='" + (transactionDate == null ? "null": DateUtils.format(transactionDate)) + '\'' +
                ", amount=" + amount +
                ", transactionResponseId=" + transactionResponseId +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", batchNumber=" + batchNumber +
                ", messageType=" + messageType +
                ", json='" + json + '\'' +
                '}';
    }


}
