/*
 * Holds a transaction request message and a fluent builder for its FIDs. The builder's constructor
 * seeds it with a TransactionTypeFid. Each with method adds one FID only when its input is
 * present. build() hands the collected FIDs to a new message of type TRANSACTION_REQ. Amounts go
 * out as whole minor units through formatAmount.
 */
package com.telbelia.sdk.mpos.model.arp.message;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.fid.TransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.TransactionTypeFid;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;
import com.telbelia.sdk.mpos.util.arp.builder.ArpBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * TransactionRequestMessage request message type
 */
public class TransactionRequestMessage extends ArpMessage {

    public TransactionRequestMessage(List<ArpFid> fields) {
        super(MessageType.TRANSACTION_REQ, fields);
    }

    public static class TransactionRequestBuilder extends ArpBuilder {

        public TransactionRequestBuilder(TransactionType type) {
            super(new TransactionTypeFid(type));
        }

        /**
         * The currency is written as its enum constant name.
         */
        public TransactionRequestBuilder withCurrency(XPayCurrency currency) {
            if (currency != null) {
                addFid(FidEnum.J, currency.name());
            }
            return this;
        }

        /**
         * Only this field passes through CommonUtils.sanitize; the description and the three text
         * fields are added as given.
         */
        public TransactionRequestBuilder withValue(String value) {
            if (value != null) {
                addFid(FidEnum.n, CommonUtils.sanitize(value));
            }
            return this;
        }

        public TransactionRequestBuilder withAmount(BigDecimal amount) {
            if (amount != null) {
                addFid(FidEnum.A, formatAmount(amount));
            }
            return this;
        }

        public TransactionRequestMessage build() {
            return new TransactionRequestMessage(getFids());
        }

        /**
         * Multiplies the amount by 100 and truncates toward zero, so 9.999 becomes 999.9 and then
         * 999. Fractions of a minor unit are dropped rather than rounded.
         */
        public String formatAmount(BigDecimal amount) {
            if (amount != null) {
                return ArpUtils.formatDecimal(amount.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.DOWN));
            } else {
                return null;
            }
        }

        public TransactionRequestBuilder withOtherAmount(BigDecimal otherAmount) {
            // Uses compareTo rather than equals, so 0, 0.00 and zero at any scale are all skipped;
            // negative values are still added.
            if (otherAmount != null && otherAmount.compareTo(BigDecimal.ZERO) != 0) {
                addFid(FidEnum.E, formatAmount(otherAmount));
            }
            return this;
        }

        public TransactionRequestBuilder withDescription(String description) {
            if (description != null) {
                addFid(FidEnum.D, description);
            }
            return this;
        }

        /**
         * Maps true to "1", false to "0" and null to null.
         */
        public String booleanToString(Boolean bool) {
            if (bool != null) {
                return bool ? "1" : "0";
            }
            return null;
        }

        /**
         * Adds an indexed FidEnum.EIGHT field keyed by the characters 'O' and 'm'.
         */
        public TransactionRequestBuilder withEightField(String eightValue) {
            if (eightValue != null) {
                addIndexedFid(FidEnum.EIGHT, 'O', 'm', eightValue);
            }
            return this;
        }

        /**
         * Unlike the description, the three text methods skip any text that CommonUtils.isEmpty
         * reports as empty, not only null.
         */
        public TransactionRequestBuilder withSecondaryText(String text){
            if(!CommonUtils.isEmpty(text)){
                addFid(FidEnum.S, text);
            }
            return this;
        }

        public TransactionRequestBuilder withOptionalText(String text){
            if(!CommonUtils.isEmpty(text)){
                addFid(FidEnum.O, text);
            }
            return this;
        }

        public TransactionRequestBuilder withNoteText(String text){
            if(!CommonUtils.isEmpty(text)){
                addFid(FidEnum.N, text);
            }
            return this;
        }
    }
}
