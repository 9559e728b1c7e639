package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.XPayInputFormat;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.InputRequest;
import com.telbelia.sdk.mpos.bus.event.device.InputResponse;
import com.telbelia.sdk.mpos.bus.event.device.ProgressMessage;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationState;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountType;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.PromptEventProperties;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.EventResponseMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventResponseMessage.EventResponseBuilder;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.List;

/**
 * Provides mainly methods to convert low level ARP messages into a high level objects and vice versa.
 */
public class EventHelper {


    /**
     * Matches fid PLUS with subFid 0x6a at any depth. The last match wins, and an empty string is
     * used when there is none.
     */
    public static XPayCustomerRecognitionRequest parseCustomerRecognitionRequest(List<ArpFid> set) {
        String plus = "";
        for (ArpFid arpFid : set) {
            if (arpFid.fid == FidEnum.PLUS.getCode() && arpFid.subFid == 0x6a) {
                plus = arpFid.value;
            }
        }
        return new XPayCustomerRecognitionRequest(plus);
    }

    public static EventResponseMessage buildStatusQuery() {
        EventResponseBuilder queryStatusQuery = new EventResponseBuilder('Q');
        queryStatusQuery.addFid(FidEnum.u, "0");
        return queryStatusQuery.build();
    }

    /**
     * APPROVE sends u "0" and REJECT sends u "1". Any other state sends the 'M' response with no u
     * field, although the log line still says reject.
     */
    public static EventResponseMessage buildConfirmationMessage(XPayConfirmationResponse response) throws ArpException, SendArpTimeoutException {

        String confirmationMessage = response.confirmationState == XPayConfirmationState.APPROVE ? "confirmation" : "reject";
        Log2.debug("EventHelper", "Processing " + confirmationMessage + " of card");

        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('M');

        switch (response.confirmationState) {
            case APPROVE:
                eventResponseBuilder.addFid(FidEnum.u, "0");
                break;
            case REJECT:
                eventResponseBuilder.addFid(FidEnum.u, "1");
        }
        return eventResponseBuilder.build();
    }

    /**
     * Sends the amount, u as the integer 0, and the customer JSON under PLUS with subFid 0x4a.
     */
    public static EventResponseMessage buildCustomerRecognitionMessage(XPayCustomerRecognitionResponse customerResponse) {
        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('C');
        eventResponseBuilder.withAmount(customerResponse.amount);
        eventResponseBuilder.addIntegerFid(FidEnum.u, 0);
        eventResponseBuilder.addNumericFid(FidEnum.PLUS, 0x4a, customerResponse.json);
        return eventResponseBuilder.build();
    }

    /**
     * The amount is added only for KNOWN. The final amount type value is always sent as a string
     * in the indexed EIGHT field.
     */
    public static EventResponseMessage buildAmountMessage(XPayFinalAmountResponse finalAmountResponse) {
        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('F');
        if (finalAmountResponse.finalAmountType == XPayFinalAmountType.KNOWN) {
            eventResponseBuilder.withAmount(finalAmountResponse.amount);
        }
        eventResponseBuilder.addIndexedFid(FidEnum.EIGHT, 70, 107, String.valueOf(finalAmountResponse.finalAmountType.getValue()));
        return eventResponseBuilder.build();
    }

    public static EventResponseMessage buildInputMessage(InputResponse inputResponse) {
        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('I');
        eventResponseBuilder.addFid(FidEnum.u, inputResponse.value);
        return eventResponseBuilder.build();
    }

    public static EventResponseMessage buildResultMessage(boolean transactionSuccessful) {
        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('T');
        eventResponseBuilder.addFid(FidEnum.u, transactionSuccessful ? "0" : "1");
        return eventResponseBuilder.build();
    }

    /**
     * Matching is on fid alone, so subfields of these fids are read as well. With no matching
     * fields, the request has an empty prompt, UNKNOWN format and lengths 1 to 99. A non-numeric m
     * or M value throws NumberFormatException. A t value that names no XPayInputFormat constant
     * throws IllegalArgumentException.
     */
    public static InputRequest parseInputRequest(List<ArpFid> set) {
        String prompt = "";
        XPayInputFormat format = XPayInputFormat.UNKNOWN;
        Integer minLength = 1;
        Integer maxLength = 99;
        for (ArpFid arpFid : set) {

            if (arpFid.fid == FidEnum.L.getCode()) {
                prompt = arpFid.value;
            }
            else if (arpFid.fid == FidEnum.m.getCode()) {
                minLength = Integer.valueOf(arpFid.value);
            }
            else if (arpFid.fid == FidEnum.M.getCode()) {
                maxLength = Integer.valueOf(arpFid.value);
            }
            else if (arpFid.fid == FidEnum.t.getCode()) {
                format = XPayInputFormat.valueOf(arpFid.value);
            }
        }

        return new InputRequest(prompt, format, minLength, maxLength);
    }

    /**
     * Uses the same 'M' code as the confirmation messages, with u set to "0D".
     */
    public static EventResponseMessage buildDefaultMessage() {

        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('M');
        eventResponseBuilder.addFid(FidEnum.u, "0D");
        return eventResponseBuilder.build();
    }

    /**
     * Works like buildConfirmationMessage, but APPROVE maps to "31" and REJECT to "30". Other
     * states add no u field.
     */
    public static EventResponseMessage buildSignatureMessage(XPayConfirmationResponse response) throws ArpException, SendArpTimeoutException {

        String confirmationMessage = response.confirmationState == XPayConfirmationState.APPROVE ? "confirmation" : "reject";
        Log2.debug("EventHelper", "Processing " + confirmationMessage + " of signature");

        EventResponseBuilder eventResponseBuilder = new EventResponseBuilder('M');

        switch (response.confirmationState) {
            case APPROVE:
                eventResponseBuilder.addFid(FidEnum.u, "31");
                break;
            case REJECT:
                eventResponseBuilder.addFid(FidEnum.u, "30");
        }
        return eventResponseBuilder.build();
    }

    /**
     * Only a two-level e field with subFid 0x6f counts. The amount stays null when that field is
     * absent, and a non-numeric value throws NumberFormatException.
     */
    public static XPayFinalAmountRequest parseFinalAmountRequest(List<ArpFid> set) {
        Integer amount = null;
        for (ArpFid arpFid : set) {
            if (arpFid.hasSubFidOnly() && arpFid.fid == FidEnum.e.getCode() && arpFid.subFid == 0x6f) {
                amount = Integer.valueOf(arpFid.value);
            }
        }
        return new XPayFinalAmountRequest(amount);
    }

    /**
     * Receipt type, text and JSON come from two-level e fields with subFids 0x74, 0x54 and 0x4a.
     * The mode and the cardholder name come from three-level EIGHT/0x4f fields with subSubFids
     * 0x6d and 0x72. Example: a list with e/0x74 "1" and e/0x54 text but no mode field returns
     * that text unchanged, with receipt type 1.
     */
    public static CardResult parseCardResult(List<ArpFid> set) {
        int receiptType = -1;
        String receiptText = null;
        String cardholderName = null;
        String obfuscationMode = null;
        String receiptJson = null;
        for (ArpFid arpFid : set) {
            if (arpFid.hasSubFidOnly()) {
                if (arpFid.fid == FidEnum.e.getCode()) {
                    if (arpFid.subFid == 0x74) {
                        receiptType = Integer.valueOf(arpFid.value);
                    } else if (arpFid.subFid == 0x54) {
                        receiptText = arpFid.value;
                    } else if (arpFid.subFid == 0x4a) {
                        receiptJson = arpFid.value;
                    }
                }
            }
            else if (arpFid.hasSubSubFid()) {
                if (arpFid.fid == FidEnum.EIGHT.getCode() && arpFid.subFid == 0x4f) {
                    if (arpFid.subSubFid == 0x6d) {
                        obfuscationMode = arpFid.value;
                    } else if (arpFid.subSubFid == 0x72) {
                        cardholderName = arpFid.value;
                    }
                }
            }

        }
        // Only mode "1" changes the receipt. The name can still be null here if no 0x72 field was
        // sent.
        if ("1".equals(obfuscationMode)) {
            if (receiptText != null) {
                receiptText = CardholderObfuscator.obfuscate(cardholderName, receiptText);
            }
            if (receiptJson != null) {
                receiptJson = CardholderObfuscator.restoreCardholderName(cardholderName, receiptJson);
            }
        }

        // -1 marks a missing receipt type. The result is null unless a receipt type was
        // found and at least one of receipt text or JSON is present.
        return (receiptType != -1 && (receiptText != null || receiptJson != null)) ?
                new CardResult(receiptText, receiptType, receiptJson) : null;
    }

    /**
     * Returns null when no two-level e field with subFid 0x4c is present.
     */
    public static ProgressMessage parseProgressMessage(List<ArpFid> set) {
        String message = null;
        for (ArpFid arpFid : set) {
            if (arpFid.hasSubFidOnly() && arpFid.fid == FidEnum.e.getCode() && arpFid.subFid == 0x4c) {
                message = arpFid.value;
            }
        }
        return message != null ? new ProgressMessage(message) : null;
    }

    /**
     * Matches on subFid alone, whatever the fid and depth. A 0x4d value of "0D1B" or "3031", in
     * any letter case, also sets the confirmation type to CARD or SIGNATURE; any other value
     * leaves it unset.
     */
    public static PromptEventProperties parsePromptProperties(List<ArpFid> set) {
        PromptEventProperties properties = new PromptEventProperties();
        for (ArpFid arpFid : set) {
            if (arpFid.subFid == 0x4c) {
                properties.progressMessage = arpFid.value;
            }
            else if (arpFid.subFid == 0x4d) {
                properties.menuItems = arpFid.value;
                //definition of menus
                if ("0D1B".equalsIgnoreCase(properties.menuItems)) {
                    properties.confirmationType = XPayConfirmationType.CARD;
                }
                else if ("3031".equalsIgnoreCase(properties.menuItems)) {
                    properties.confirmationType = XPayConfirmationType.SIGNATURE;
                }
            }
        }
        return properties;
    }


}
