/*
 * Fills a payment response from the decoded fields of a host message. Each ArpFid is dispatched on
 * its main fid letter, and fids that carry nested data ('8', '9', '+', 'F') go to helpers that
 * switch further on subFid and subSubFid. createResult supplies the XPayTransactionResponse that
 * the TransactionResponse overloads later receive. Those overloads cast back to that type, so the
 * object must come from this handler. When no usable data arrived, processEmptyResponse sets only
 * the state and type. Unknown top-level fids are logged and skipped, while unmatched sub-fids in
 * the helpers are ignored without a log.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.SpecialCardType;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayPaymentMethod;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.builder.TransactionTypeCodec;

class PaymentResponseHandler extends BaseTaskHandler {
    private static final String tag = Log2.shortTagOf(PaymentResponseHandler.class);

    /**
     * Maps fid J text to an XPayCurrency constant by exact enum name. Null and a name with no
     * matching constant both yield UNKNOWN, and the latter is also logged, so this method does not
     * throw on bad input.
     */
    private XPayCurrency parseCurrency(String value) {
        try {
            return value == null ? XPayCurrency.UNKNOWN : XPayCurrency.valueOf(value);
        } catch (IllegalArgumentException e) {
            Log2.error(tag, "Unknown CurrencyEnum value for fid J='" + value + "'");
            return XPayCurrency.UNKNOWN;
        }
    }

    /**
     * Handles fid F. The nested last-transaction object is created on the first F fid seen, even
     * when its subFid matches no case, and later F fids of the same response reuse it.
     */
    private void parseResultField(final ArpFid fid, XPayTransactionResponse paymentResponse) {
        if (paymentResponse.lastTransactionResponse == null) {
            paymentResponse.lastTransactionResponse = new XPayTransactionResponse.XPayLastTransactionResponse();
        }

        switch (fid.subFid) {
            case 'X':
                try {
                    // A type code the codec rejects is only logged, and transactionType keeps its
                    // previous value.
                    paymentResponse.lastTransactionResponse.transactionType = TransactionTypeCodec.parseXPayTransactionType(fid.value);
                } catch (ArpException e) {
                    Log2.error(tag, e.getMessage());
                }
                break;
            case 'r':
                // Code 0 means APPROVED and any other number means DECLINED: "0" gives APPROVED
                // with code 0, and "05" gives DECLINED with code 5. A null or non-numeric value
                // throws NumberFormatException out of parseField.
                int responseCode = Integer.valueOf(fid.value);
                paymentResponse.lastTransactionResponse.transactionState =
                        responseCode == 0 ? XPayTransactionState.APPROVED : XPayTransactionState.DECLINED;
                paymentResponse.lastTransactionResponse.responseCode = Integer.valueOf(fid.value);
                break;
        }
    }

    /**
     * Handles fid '+'. SubFid b gives the batch number and A gives the card AID; any other subFid
     * is ignored.
     */
    private void parseMerchantField(final ArpFid fid, XPayTransactionResponse paymentResponse) {
        switch (fid.subFid) {
            case 'b':
                paymentResponse.batchNumber = fid.value;
                break;
            case 'A':
                paymentResponse.cardAid = fid.value;
                break;
        }
    }

    /**
     * Handles fid '8'. Only subFids A, U and T look at subSubFid; the rest take the whole value.
     * Subfield A and subFid C parse the value as an integer, so non-numeric text throws
     * NumberFormatException.
     */
    private void parseCardField(final ArpFid fid, XPayTransactionResponse paymentResponse) {
        switch (fid.subFid) {
            case 'A':
                switch (fid.subSubFid) {
                    case 'S':
                        paymentResponse.surchargeAmount = Integer.valueOf(fid.value);
                        break;
                    case 'G':
                        paymentResponse.tipAmount = Integer.valueOf(fid.value);
                        break;
                }
                break;
            case 'U':
                switch (fid.subSubFid) {
                    case 'G':
                        paymentResponse.transactionGuid = fid.value;
                        break;
                }
                break;
                
            case 'T':
                switch (fid.subSubFid) {
                    case '1':
                        paymentResponse.track1 = fid.value;
                        break;
                    case '2':
                        paymentResponse.track2 = fid.value;
                        break;
                    case '3':
                        paymentResponse.track3 = fid.value;
                        break;
                }
                break;
            
            case 'Y':
                try {
                    // An unrecognised method code is logged, and paymentMethod keeps its previous
                    // value.
                    paymentResponse.paymentMethod = XPayPaymentMethod.fromMethodCode(fid.value);
                } catch (ArpException e) {
                    Log2.error(tag, e.getMessage());
                }
                break;
            case 'M':
                paymentResponse.merchantReferenceNumber2 = fid.value;
                break;
            case 'C':
                paymentResponse.partiallyAuthorised = Integer.valueOf(fid.value);
                break;
            case 'E':
                paymentResponse.deviceId = fid.value;
                break;
        }
    }

    /**
     * Handles fid '9'. Only subFid h with subSubFid c is read, and it gives the acquirer response
     * code.
     */
    private void parseCardChipField(final ArpFid fid, XPayTransactionResponse paymentResponse) {
        switch (fid.subFid) {
            case 'h':
                switch (fid.subSubFid) {
                    case 'c':
                        paymentResponse.acquirerResponseCode = fid.value;
                        break;
                }
                break;
        }
    }

    @Override
    public TransactionResponse createResult(XPayTransactionType transactionType) {
        return createPaymentResponse(transactionType);
    }

    @Override
    public void processEmptyResponse(TransactionResponse paymentResponse, XPayTransactionType transactionType, boolean transactionWasStarted,
                                  boolean receivedMessage) {
        // The response must come from createResult of this handler, otherwise the cast throws
        // ClassCastException.
        fillEmptyResponse((XPayTransactionResponse) paymentResponse, transactionType, transactionWasStarted, receivedMessage);
    }

    /**
     * Used when no response fields could be parsed. A started transaction is marked UNKNOWN and
     * one never started is marked CONNECTION_ERROR. receivedMessage only appears in the log line,
     * and every other field keeps what it held.
     */
    public void fillEmptyResponse(XPayTransactionResponse paymentResponse, XPayTransactionType transactionType, boolean transactionWasStarted,
                                  boolean receivedMessage) {
        Log2.verbose(tag, "Processing TransactionResponse using empty data. transactionStarted=" + transactionWasStarted + ", messageReceived=" +
                receivedMessage);
        paymentResponse.transactionState =
                transactionWasStarted ? XPayTransactionState.UNKNOWN : XPayTransactionState.CONNECTION_ERROR;
        paymentResponse.transactionType = transactionType;
    }

    /**
     * Entry point typed for the base class. The cast requires an object made by this handler's
     * createResult.
     */
    @Override
    protected void parseField(ArpFid fid, TransactionResponse paymentResponse) {
        parseField(fid, (XPayTransactionResponse) paymentResponse);
    }

    protected void parseField(ArpFid fid, XPayTransactionResponse paymentResponse) {
        String fidValue = fid.value;
        switch (fid.fid) {
            case 'S':
                paymentResponse.merchantReferenceNumber = fidValue;
                break;
            case 'D':
                paymentResponse.description = fidValue;
                break;
            case 'K':
                paymentResponse.cardBrand = fidValue;
                break;
            case 'k':
                // Only the first character of a k value selects the special card type. A null or
                // empty value is logged and leaves specialCardType unset.
                if (CommonUtils.isEmpty(fidValue)) {
                    Log2.warn(tag, "Got fid k with empty value");
                    break;
                }
                paymentResponse.specialCardType = SpecialCardType.fromFidValue(fidValue.charAt(0));
                break;
            case 'J':
                try {
                    paymentResponse.currency = parseCurrency(fidValue);
                } catch (IllegalArgumentException e) {
                    Log2.error(tag, "Unknown CurrencyEnum value for fid k='" + fidValue + "'");
                }
                break;
            case 'E':
                // Cashback is parsed as an integer, so non-numeric text throws
                // NumberFormatException.
                paymentResponse.cashbackAmount = Integer.valueOf(fidValue);
                break;
            case 'f':
                // online is true only for the exact value "O". Any other value, null included,
                // sets it to false.
                paymentResponse.online = "O".equals(fidValue);
                break;
            case 'p':
                paymentResponse.paymentToken = fidValue;
                break;
            case 'V':
                paymentResponse.cardExpiration = fidValue;
                break;
            case '8':
                parseCardField(fid, paymentResponse);
                break;
            case 'P':
                paymentResponse.truncatedPAN = fidValue;
                break;
            case '9':
                parseCardChipField(fid, paymentResponse);
                break;
            case '+':
                parseMerchantField(fid, paymentResponse);
                break;
            case 'F':
                parseResultField(fid, paymentResponse);
                break;
            case 'n':
            case 's':
                // accepted without being stored in the response
                break;
            // Unrecognised fids are logged in encoded form and do not stop parsing of the
            // remaining fields.
            default:
                Log2.warn(tag, "Unknown fid '" + fid.encode() + "' found in TransactionResponse");
        }
    }

    public XPayTransactionResponse createPaymentResponse(XPayTransactionType transactionType) {
        return new XPayTransactionResponse(transactionType);
    }
}
