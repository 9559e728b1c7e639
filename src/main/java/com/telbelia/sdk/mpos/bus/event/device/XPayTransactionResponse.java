/*
 * Collects the outcome of a payment transaction in public fields. These are filled either directly
 * or through the TransactionResponse setters. A response starts with a transaction type and a
 * state, UNKNOWN unless another state is given. From then on, setResponseCode derives the state
 * from the code. The class only stores and prints values and checks none of them, so any field may
 * still be null when it is read.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.SpecialCardType;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayPaymentMethod;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.DateUtils;

import java.util.Date;

/**
 * Represents response for a transaction, e.g. contains result of performed transaction
 *
 */
public class XPayTransactionResponse implements TransactionResponse {

    public XPayTransactionType transactionType;
    public XPayTransactionState transactionState;

    public String stan;
    public String terminalId;
    /**
     * Writing this field directly leaves transactionState as it was; setResponseCode is the path
     * that keeps the two in step.
     */
    public Integer responseCode;
    public String description;
    public String authorizationCode;
    public String truncatedPAN;
    public String cardBrand;
    public String cardExpiration;
    public Boolean online;
    /**
     * Amounts here are whole Integers, unlike the BigDecimal amounts on the request classes, and
     * setAmount boxes its int into this field.
     */
    public Integer amount;
    public Integer cashbackAmount;
    public Date transactionDate;
    public String cardAid;
    public String batchNumber;
    public String paymentToken;
    public String merchantReferenceNumber;

    public String merchantReferenceNumber2;


    /**
     * Null until assigned; when present it is printed through the nested class's own toString.
     */
    public XPayLastTransactionResponse lastTransactionResponse;
    public XPayCurrency currency;

    public SpecialCardType specialCardType;
    public String transactionGuid;
    public String deviceId;


    public XPayPaymentMethod paymentMethod;
    public Integer partiallyAuthorised;

    /**
     * Holds the state, response code and type of a previous transaction, with its own toString so
     * that it can appear inside the parent's output.
     */
    public static class XPayLastTransactionResponse {

        public XPayTransactionState transactionState;
        public Integer responseCode;
        public XPayTransactionType transactionType;

        @Override
        public String toString() {
            return "XPayLastTransactionResponse{" +
                    "transactionState=" + transactionState +
                    ", responseCode=" + responseCode +
                    ", transactionType=" + transactionType +
                    '}';
        }
    }

    public Integer surchargeAmount;
    public Integer tipAmount;


    public String track1;
    public String track2;
    public String track3;
    public String acquirerResponseCode;


    /**
     * The state starts as UNKNOWN and keeps that value until setResponseCode or a direct write
     * changes it.
     */
    public XPayTransactionResponse(XPayTransactionType transactionType) {
        this(transactionType, XPayTransactionState.UNKNOWN);
    }

    public XPayTransactionResponse(XPayTransactionType transactionType, XPayTransactionState transactionState) {
        this.transactionType = transactionType;
        this.transactionState = transactionState;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        // Code 0 maps to APPROVED and any other value maps to DECLINED. For example, 0 gives
        // APPROVED, while 5 or -1 gives DECLINED.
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
        // The int is boxed into the Integer field, so amount is never null after this call.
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
     * transactionDate goes through DateUtils.format only when it is set, so a null date prints as
     * the text null.
     */
    @Override
    public String toString() {
        // online, amount and cashbackAmount are wrapped in quotes here even though they are not
        // strings, so an unset one prints as 'null'.
        return "XPayTransactionResponse{" +
                "transactionType=" + transactionType +
                ", transactionState=" + transactionState +
                ", stan='" + stan + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", responseCode=" + responseCode +
                ", description='" + description + '\'' +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", truncatedPAN='" + truncatedPAN + '\'' +
                ", cardBrand='" + cardBrand + '\'' +
                ", cardExpiration='" + cardExpiration + '\'' +
                ", online='" + online + '\'' +
                ", amount='" + amount + '\'' +
                ", cashbackAmount='" + cashbackAmount + '\'' +
                ", transactionDate='" + (transactionDate == null ? "null": DateUtils.format(transactionDate)) + '\'' +
                ", cardAID='" + cardAid + '\'' +
                ", batchNumber='" + batchNumber + '\'' +
                ", paymentToken='" + paymentToken + '\'' +
                ", merchantReferenceNumber='" + merchantReferenceNumber + '\'' +
                ", merchantReferenceNumber2='" + merchantReferenceNumber2 + '\'' +
                ", lastTransactionResponse=" + lastTransactionResponse +
                ", currency=" + currency +
                ", specialCardType=" + specialCardType +
                ", transactionGUID='" + transactionGuid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", paymentMethod=" + paymentMethod +
                ", partiallyAuthorised=" + partiallyAuthorised +
                ", surchargeAmount=" + surchargeAmount +
                ", tipAmount=" + tipAmount +
                ", track1='" + track1 + '\'' +
                ", track2='" + track2 + '\'' +
                ", track3='" + track3 + '\'' +
                ", acquirerResponseCode='" + acquirerResponseCode + '\'' +
                '}';
    }

}
