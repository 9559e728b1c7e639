/*
 * Fills a value-added-service response from the decoded fields of a host message. Fid j gives the
 * response id, and fid '+' is split further by subFid. A space subFid carries JSON text or a
 * message type, chosen by its subSubFid, and subFid b carries the batch number. createResult
 * supplies the XPayTransactionVASResponse that the TransactionResponse overloads cast back to, so
 * both must come from this handler. processEmptyResponse sets only the state and type.
 * Unrecognised fids at every level are logged and skipped.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionVASResponse;
import com.telbelia.sdk.mpos.bus.event.topup.XPayVASMessageType;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

class ValueAddedServiceResponseHandler extends BaseTaskHandler {
    private static final String tag = Log2.shortTagOf(ValueAddedServiceResponseHandler.class);

    private void parseSubField(final ArpFid fid, XPayTransactionVASResponse vasResponse) {
        switch (fid.subFid) {
            // This subFid is the space character, 0x20, and its subSubFid picks the field to fill.
            case ' ':
                switch (fid.subSubFid) {
                    case 'J':
                        vasResponse.json = fid.value;
                        break;
                    case 'X':
                        if (CommonUtils.isEmpty(fid.value)) {
                            Log2.warn(tag, "Null or empty subFid value for VasTransactionResponse (X)");
                            break;
                        }
                        // The message type is chosen from the first character of the value only;
                        // null or empty values were skipped above.
                        vasResponse.messageType = XPayVASMessageType.fromServiceName(fid.value.charAt(0));
                        break;
                    default:
                        Log2.warn(tag, "Unknown subsubfid in subfid 0x20 (' ') in plus fid in response of VALUE_ADDED_SERVICE transaction: " +
                                fid.encode());
                }
                break;
            case 'b':
                vasResponse.batchNumber = fid.value;
                break;
            default:
                Log2.warn(tag, "Unknown subfid in plus fid in response of VALUE_ADDED_SERVICE transaction: " + fid.encode());
                break;
        }
    }

    @Override
    public TransactionResponse createResult(XPayTransactionType transactionType) {
        return createVasResponse(transactionType);
    }

    @Override
    public void processEmptyResponse(TransactionResponse paymentResponse, XPayTransactionType transactionType, boolean transactionWasStarted,
                                  boolean receivedMessage) {
        // The response must come from createResult of this handler, otherwise the cast throws
        // ClassCastException.
        fillEmptyResponse((XPayTransactionVASResponse) paymentResponse, transactionType, transactionWasStarted, receivedMessage);
    }

    /**
     * A started transaction becomes UNKNOWN and one never started becomes CONNECTION_ERROR.
     * receivedMessage only appears in the log, and other fields are left untouched.
     */
    public void fillEmptyResponse(XPayTransactionVASResponse paymentResponse, XPayTransactionType transactionType, boolean transactionWasStarted,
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
    void parseField(ArpFid fid, TransactionResponse paymentResponse) {
        parseField(fid, (XPayTransactionVASResponse) paymentResponse);
    }

    void parseField(ArpFid fid, XPayTransactionVASResponse vasResponse) {
        String fidValue = fid.value;
        switch (fid.fid) {
            case 'j':
                vasResponse.transactionResponseId = fidValue;
                break;
            case '+':
                parseSubField(fid, vasResponse);
                break;
            default:
                // Unknown top-level fids are logged in string form and parsing continues with the
                // next field.
                Log2.warn(tag, "Unknown fid in response of VALUE_ADDED_SERVICE transaction: " + fid);
        }
    }

    public XPayTransactionVASResponse createVasResponse(XPayTransactionType transactionType) {
        return new XPayTransactionVASResponse(transactionType);
    }
}
