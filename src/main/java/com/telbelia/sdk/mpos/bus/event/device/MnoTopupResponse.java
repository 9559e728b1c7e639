/*
 * Holds the result of a mobile-operator top-up transaction. Fields shared through
 * TransactionResponse are set through its setters. The operator-specific fields (operation type,
 * operator, phone, confirmation number, system code, operator timestamp) and description, online
 * and transactionResponseId are public and written directly. The state starts as UNKNOWN unless
 * one is given and is then derived from the response code.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.topup.XPayMNOTopupOperationType;
import com.telbelia.sdk.mpos.util.DateUtils;

import java.util.Date;

public class MnoTopupResponse implements TransactionResponse {

    public XPayTransactionType transactionType;
    public XPayTransactionState transactionState;

    public String terminalId;
    /**
     * Boxed, so it stays null until setResponseCode runs, and toString then prints "null".
     */
    public Integer responseCode;
    public String stan, authorizationCode, description;
    public Integer amount;
    public Boolean online;
    public Date transactionDate;
    public String transactionResponseId;
    public XPayMNOTopupOperationType operationType;
    public String mnoOperator, phoneNumber, confirmationNumber, systemCodeId;
    public Date operatorTimestamp;

    public MnoTopupResponse(XPayTransactionType transactionType) {
        // With no state given, the response starts as UNKNOWN until a response code arrives.
        this(transactionType, XPayTransactionState.UNKNOWN);
    }

    public MnoTopupResponse(XPayTransactionType transactionType, XPayTransactionState transactionState) {
        this.transactionType = transactionType;
        this.transactionState = transactionState;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        // Only code 0 approves. For example, 0 gives APPROVED, while 5 or -1 gives DECLINED. This
        // overwrites any state passed to the constructor.
        transactionState = responseCode == 0 ? XPayTransactionState.APPROVED : XPayTransactionState.DECLINED;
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

    @Override
    public String toString() {
        // transactionDate is formatted with DateUtils and falls back to "null", while
        // operatorTimestamp is printed with Date's own toString.
        return "XPayTransactionMNOTopupResponse{" +
                "transactionType=" + transactionType +
                ", transactionState=" + transactionState +
                ", terminalId='" + terminalId + '\'' +
                ", responseCode=" + responseCode +
                ", stan='" + stan + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", description='" + description + '\'' +
                ", amount='" + amount + '\'' +
                ", online='" + online + '\'' +
                ", transactionDate='" + (transactionDate == null ? "null" : DateUtils.format(transactionDate)) + '\'' +
                ", transactionResponseId='" + transactionResponseId + '\'' +
                ", operationType=" + operationType +
                ", mnoOperator='" + mnoOperator + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                ", systemCodeId='" + systemCodeId + '\'' +
                ", operatorTimestamp='" + operatorTimestamp + '\'' +
                '}';
    }
}
