/*
 * Holds an event response message and a builder that assembles its FID list. The builder starts
 * from an EmptyFid holding the response code and may add an amount FID. build() then wraps the
 * builder's collected FIDs in a message of type EVENT_RES.
 */
package com.telbelia.sdk.mpos.model.arp.message;

import com.telbelia.sdk.mpos.model.arp.fid.EmptyFid;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;
import com.telbelia.sdk.mpos.util.arp.builder.ArpBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * EventResponseMessage response message type
 */
public class EventResponseMessage extends ArpMessage {

    public EventResponseMessage(List<ArpFid> fields) {
        super(MessageType.EVENT_RES, fields);
    }


    public static class EventResponseBuilder extends ArpBuilder {

        public EventResponseBuilder(char responseCode) {
            super(new EmptyFid(responseCode));
        }

        public EventResponseBuilder withAmount(BigDecimal amount) {
            if (amount != null) {
                addFid(FidEnum.A, formatAmount(amount));
            }
            return this;
        }

        public EventResponseMessage build() {
            return new EventResponseMessage(getFids());
        }

        /**
         * Converts to minor units by multiplying by 100 and truncating toward zero: 12.345 becomes
         * 1234.5 and then 1234, and -0.019 becomes -1.9 and then -1.
         */
        String formatAmount(BigDecimal amount) {
            if (amount != null) {
                return ArpUtils.formatDecimal(amount.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.DOWN));
            } else {
                return null;
            }
        }
    }

}
