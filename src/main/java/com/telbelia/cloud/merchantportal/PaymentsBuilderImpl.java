/*
 * Collects the payments of an event through a staged fluent chain. addPayment hands out a fresh
 * inner builder, the caller fills its fields in the order fixed by the returned interface types,
 * and one of three build methods turns them into a card, cash or MasterPass payment. The inner
 * builder appends that payment to the outer list through buildCurrent and returns the outer
 * builder, so the caller can start another payment or finish with buildEvent. The outer builder
 * owns the payment list, while each inner builder holds only the fields of the payment in
 * progress.
 */
package com.telbelia.cloud.merchantportal;

import com.telbelia.cloud.merchantportal.PaymentsBuilderInterfaces.*;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Outer stage of the chain, returned after every finished payment; it keeps each built payment in
 * the order it was built.
 */
class PaymentsBuilderImpl
    implements PaymentBuilder {
    /**
     * Target of buildEvent; this class only delegates to it.
     */
    private final EventBuilder eventBuilder;
    /**
     * Grows by one entry per build*Payment call; it is a plain list, so a payment built twice with
     * equal values appears twice.
     */
    private final List<Payment> payments = new ArrayList<>();

    PaymentsBuilderImpl(EventBuilder eventBuilder) {
        this.eventBuilder = eventBuilder;
        currentBuilder = new PaymentBuilderBuilderCardTransactionBuilderMasterPassTransaction(this);
    }

    /**
     * Called by the inner builder's three build methods: appends the finished payment and hands
     * back this outer builder, which is why every build*Payment method returns PaymentBuilder.
     */
    private PaymentBuilder buildCurrent(Payment bankingPayment) {
        payments.add(bankingPayment);
        return this;
    }

    @Override
    public PaymentBuilderNewPayment addPayment() {
        // A new inner builder per payment means no field of the previous payment, such as its
        // receipts or auth code, carries over into the next one.
        currentBuilder = new PaymentBuilderBuilderCardTransactionBuilderMasterPassTransaction(this);
        return currentBuilder;
    }

    /**
     * Returns the live list itself, so payments built after this call still show up in the
     * returned list; with no payments built it is empty, not null.
     */
    List<Payment> build() {
        return payments;
    }

    @Override
    public Event buildEvent() {
        // Ends the chain by delegating to the event builder given at construction.
        return eventBuilder.build();
    }

    /**
     * Holds the inner builder most recently created; addPayment reassigns it on each call.
     */
    private PaymentBuilderBuilderCardTransactionBuilderMasterPassTransaction currentBuilder;

    /**
     * One object implements every stage interface and each setter returns this, so the call order
     * is enforced by the returned stage types rather than by separate objects. For example,
     * setDate returns it typed as PaymentBuilderReceipts, which offers only addReceipt and
     * doneWithReceipts.
     */
    private static class PaymentBuilderBuilderCardTransactionBuilderMasterPassTransaction implements PaymentBuilderDate, PaymentBuilderCurrency,
        PaymentBuilderNewPayment, PaymentBuilderReceipts, PaymentBuilderCashTransactionType, PaymentBuilderCardTransactionType,
        PaymentBuilderBatchNumber, PaymentBuilderCardTransactionState, PaymentBuilderCashTransactionState, PaymentBuilderCardPayment,
        PaymentBuilderCashPayment, PaymentBuilderAcquirer, PaymentBuilderAuthCode, PaymentBuilderTerminalId, PaymentBuilderTransactionId,
        PaymentBuilderCardOrMcm, PaymentBuilderCardAid, PaymentBuilderCardExpiration, PaymentBuilderCardIssuer, PaymentBuilderResponseCode,
        PaymentBuilderResponseCodeDescription, PaymentBuilderTruncatedPan, PaymentBuilderCardholderSignature, PaymentBuilderMcmPayment,
        PaymentBuilderMasterPassTransactionState, PaymentBuilderTransactionType, PaymentBuilderMerchantId {

        /**
         * Back reference used to hand the finished payment to the outer list.
         */
        private final PaymentsBuilderImpl paymentsBuilder;

        PaymentBuilderBuilderCardTransactionBuilderMasterPassTransaction(PaymentsBuilderImpl paymentsBuilder) {
            this.paymentsBuilder = paymentsBuilder;
        }

        // general
        private Amount amount;
        private Currency currency;
        private Long date;
        /**
         * Stays null until the first addReceipt, so a payment built after doneWithReceipts with no
         * receipts passes null, not an empty list.
         */
        private List<Receipt> receipts;

        /**
         * Shared by the cash, card and MasterPass branches: the chain reaches only one of
         * setCashTransactionType, setCardTransactionType or setTransactionType, and each of them
         * writes here.
         */
        private TransactionType transactionType;
        /**
         * Likewise written by whichever of the three state setters the chosen branch reaches.
         */
        private TransactionState transactionState;

        private Integer batchNumber;
        private String authCode;
        private String terminalId;
        private String transactionId;
        private String cardAid;
        private String cardExpiration;
        private String cardIssuer;
        private String responseCode;
        private String responseCodeDescription;
        private String truncatedPan;
        private String cardholderSignature;

        // MasterPass
        private String acquirer;
        /**
         * Only the MasterPass branch sets acquirer and merchantId; the card and cash builds never
         * read them.
         */
        private String merchantId;

        @Override
        public PaymentBuilderReceipts addReceipt(Receipt receipt) {
            // Creating the list lazily keeps the field null when no receipt is added; repeated
            // calls append, and adding the same receipt twice keeps both entries.
            if (receipts == null) {
                receipts = new ArrayList<>();
            }
            receipts.add(receipt);
            return this;
        }

        @Override
        public PaymentBuilder buildCardPayment() {
            // The argument order must match the CardPayment constructor; most arguments are
            // Strings, so a swap would still compile.
            final CardPayment bankingPayment;
            // @formatter:off
            return paymentsBuilder.buildCurrent(bankingPayment = new CardPayment(amount,
                                                                                 currency,
                                                                                 date,
                                                                                 receipts,
                                                                                 authCode,
                                                                                 cardAid,
                                                                                 cardExpiration,
                                                                                 cardIssuer,
                                                                                 responseCode,
                                                                                 responseCodeDescription,
                                                                                 terminalId,
                                                                                 transactionId,
                                                                                 truncatedPan,
                                                                                 cardholderSignature,
                                                                                 batchNumber,
                                                                                 transactionState,
                                                                                 transactionType));

                // @formatter:on
        }

        @Override
        public PaymentBuilder buildCashPayment() {
            // Cash payments take only the general fields plus type and state; the card and
            // MasterPass fields are not read.
            return paymentsBuilder.buildCurrent(new CashPayment(amount, currency, date, receipts, transactionType, transactionState));
        }

        @Override
        public PaymentBuilder buildMcmPayment() {
            // Combines authCode, terminalId and transactionId, which are set before the card and
            // MasterPass branches split, with acquirer and merchantId from the MasterPass branch.
            return paymentsBuilder.buildCurrent(
                new MasterPassPayment(amount, currency, date, receipts, acquirer, authCode, merchantId, terminalId, transactionId,
                    transactionState, transactionType));
        }

        /**
         * The three continue methods store nothing; they only change the stage type returned, and
         * with it which setters the caller can see next.
         */
        @Override
        public PaymentBuilderCardAid continueWithCard() {
            return this;
        }

        @Override
        public PaymentBuilderAuthCode continueWithCardOrMcm() {
            return this;
        }

        @Override
        public PaymentBuilderAcquirer continueWithMcm() {
            return this;
        }

        @Override
        public PaymentBuilderCashTransactionType doneWithReceipts() {
            return this;
        }

        @Override
        public PaymentBuilderMerchantId setAcquirer(String acquirer) {
            this.acquirer = acquirer;
            return this;
        }

        @Override
        public PaymentBuilderCurrency setAmount(Amount amount) {
            this.amount = amount;
            return this;
        }

        @Override
        public PaymentBuilderTerminalId setAuthCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        /**
         * Last card step: it returns the stage whose only method is buildCardPayment.
         */
        @Override
        public PaymentBuilderCardPayment setBatchNumber(Integer batchNumber) {
            this.batchNumber = batchNumber;
            return this;
        }

        @Override
        public PaymentBuilderCardExpiration setCardAid(String cardAid) {
            this.cardAid = cardAid;
            return this;
        }

        @Override
        public PaymentBuilderCardIssuer setCardExpiration(String cardExpiration) {
            this.cardExpiration = cardExpiration;
            return this;
        }

        @Override
        public PaymentBuilderResponseCode setCardIssuer(String cardIssuer) {
            this.cardIssuer = cardIssuer;
            return this;
        }

        /**
         * This setter and the cash and MasterPass state setters share transactionState; the
         * different names only give each branch its own next stage.
         */
        @Override
        public PaymentBuilderCardTransactionType setCardTransactionState(TransactionState cardTransactionState) {
            this.transactionState = cardTransactionState;
            return this;
        }

        @Override
        public PaymentBuilderBatchNumber setCardTransactionType(TransactionType cardTransactionType) {
            this.transactionType = cardTransactionType;
            return this;
        }

        @Override
        public PaymentBuilderCardTransactionState setCardholderSignature(String cardholderSignature) {
            this.cardholderSignature = cardholderSignature;
            return this;
        }

        @Override
        public PaymentBuilderCashPayment setCashTransactionState(TransactionState cashTransactionState) {
            this.transactionState = cashTransactionState;
            return this;
        }

        @Override
        public PaymentBuilderCashTransactionState setCashTransactionType(TransactionType cashTransactionType) {
            this.transactionType = cashTransactionType;
            return this;
        }

        @Override
        public PaymentBuilderDate setCurrency(Currency currency) {
            this.currency = currency;
            return this;
        }

        @Override
        public PaymentBuilderReceipts setDate(Long date) {
            this.date = date;
            return this;
        }

        @Override
        public PaymentBuilderTransactionType setMasterPassTransactionState(TransactionState masterPassTransactionState) {
            this.transactionState = masterPassTransactionState;
            return this;
        }

        @Override
        public PaymentBuilderMasterPassTransactionState setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        @Override
        public PaymentBuilderResponseCodeDescription setResponseCode(String responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @Override
        public PaymentBuilderTruncatedPan setResponseCodeDescription(String responseCodeDescription) {
            this.responseCodeDescription = responseCodeDescription;
            return this;
        }

        @Override
        public PaymentBuilderTransactionId setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        /**
         * Returns the fork where the card and MasterPass branches split, after the fields both of
         * them use.
         */
        @Override
        public PaymentBuilderCardOrMcm setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        @Override
        public PaymentBuilderMcmPayment setTransactionType(TransactionType mcmTransactionType) {
            this.transactionType = mcmTransactionType;
            return this;
        }

        @Override
        public PaymentBuilderCardholderSignature setTruncatedPan(String truncatedPan) {
            this.truncatedPan = truncatedPan;
            return this;
        }
    }
}
