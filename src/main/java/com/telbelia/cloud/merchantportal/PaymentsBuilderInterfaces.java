/*
 * Declares the stages of the payment builder chain. Each interface exposes only the one or two
 * methods allowed at that point, and each method's return type names the next stage. The path runs
 * amount, currency, date and receipts, then forks into cash (type, state, build) or into auth
 * code, terminal ID and transaction ID. From there it forks again into card (AID through batch
 * number) or MasterPass (acquirer through transaction type). Every build method returns
 * PaymentBuilder, which loops back to addPayment or ends with buildEvent.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;

public interface PaymentsBuilderInterfaces {
    interface PaymentBuilderMcmPayment {
        PaymentBuilder buildMcmPayment();
    }

    interface PaymentBuilderTransactionType {
        PaymentBuilderMcmPayment setTransactionType(TransactionType mcmTransactionType);
    }

    interface PaymentBuilderMasterPassTransactionState {
        PaymentBuilderTransactionType setMasterPassTransactionState(TransactionState masterPassTransactionState);
    }

    interface PaymentBuilderMerchantId {
        PaymentBuilderMasterPassTransactionState setMerchantId(String merchantId);
    }

    interface PaymentBuilderAcquirer {
        PaymentBuilderMerchantId setAcquirer(String acquirer);
    }

    interface PaymentBuilderCardPayment {
        PaymentBuilder buildCardPayment();
    }

    /**
     * First fork after the receipts: setCashTransactionType leads into the short cash branch, and
     * continueWithCardOrMcm leads to the fields that card and MasterPass payments share.
     */
    interface PaymentBuilderCashTransactionType {
        PaymentBuilderAuthCode continueWithCardOrMcm();

        PaymentBuilderCashTransactionState setCashTransactionType(TransactionType cashTransactionType);
    }

    interface PaymentBuilderCashTransactionState {
        PaymentBuilderCashPayment setCashTransactionState(TransactionState cashTransactionState);
    }

    interface PaymentBuilderBatchNumber {
        PaymentBuilderCardPayment setBatchNumber(Integer batchNumber);
    }

    interface PaymentBuilderCardTransactionType {
        PaymentBuilderBatchNumber setCardTransactionType(TransactionType cardTransactionType);
    }

    interface PaymentBuilderCardTransactionState {
        PaymentBuilderCardTransactionType setCardTransactionState(TransactionState cardTransactionState);
    }

    interface PaymentBuilderCardholderSignature {
        PaymentBuilderCardTransactionState setCardholderSignature(String cardholderSignature);
    }

    interface PaymentBuilderTruncatedPan {
        PaymentBuilderCardholderSignature setTruncatedPan(String truncatedPan);
    }

    interface PaymentBuilderResponseCodeDescription {
        PaymentBuilderTruncatedPan setResponseCodeDescription(String responseCodeDescription);
    }

    interface PaymentBuilderResponseCode {
        PaymentBuilderResponseCodeDescription setResponseCode(String responseCode);
    }

    interface PaymentBuilderCardIssuer {
        PaymentBuilderResponseCode setCardIssuer(String cardIssuer);
    }

    interface PaymentBuilderCardExpiration {
        PaymentBuilderCardIssuer setCardExpiration(String cardExpiration);
    }

    interface PaymentBuilderCardAid {
        PaymentBuilderCardExpiration setCardAid(String cardAid);
    }

    /**
     * Second fork, reached after the transaction ID: the card branch continues with the AID, the
     * MasterPass branch with the acquirer.
     */
    interface PaymentBuilderCardOrMcm {
        PaymentBuilderCardAid continueWithCard();

        PaymentBuilderAcquirer continueWithMcm();
    }

    interface PaymentBuilderTransactionId {
        PaymentBuilderCardOrMcm setTransactionId(String transactionId);
    }

    interface PaymentBuilderTerminalId {
        PaymentBuilderTransactionId setTerminalId(String terminalId);
    }

    interface PaymentBuilderAuthCode {
        PaymentBuilderTerminalId setAuthCode(String authCode);
    }

    interface PaymentBuilderCashPayment {
        PaymentBuilder buildCashPayment();
    }

    /**
     * addReceipt returns this same stage, so it can be called any number of times, including zero
     * times, before doneWithReceipts.
     */
    interface PaymentBuilderReceipts {
        PaymentBuilderReceipts addReceipt(Receipt receipt);

        PaymentBuilderCashTransactionType doneWithReceipts();
    }

    interface PaymentBuilderDate {
        PaymentBuilderReceipts setDate(Long date);
    }

    interface PaymentBuilderCurrency {
        PaymentBuilderDate setCurrency(Currency currency);
    }

    interface PaymentBuilderNewPayment {
        PaymentBuilderCurrency setAmount(Amount amount);
    }

    /**
     * Returned after each built payment; because it extends PaymentBuilderEmpty, it allows either
     * another addPayment or buildEvent.
     */
    interface PaymentBuilder
        extends PaymentBuilderEmpty {
        Event buildEvent();
    }

    /**
     * Starting stage type: it offers only addPayment, so no field can be set before a payment is
     * started.
     */
    interface PaymentBuilderEmpty {
        PaymentBuilderNewPayment addPayment();
    }
}
