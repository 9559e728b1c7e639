/*
 * Fills an MNO top-up response from the decoded fields of a host message. Top-level fids j, N, f
 * and D map straight onto fields. Fid '+' is handed to a helper that switches on subSubFid for
 * confirmation number, phone number, operator, system code id, operation type and operator
 * timestamp. createResult supplies the MnoTopupResponse that the TransactionResponse overloads
 * cast back to, so both must come from this handler. processEmptyResponse sets only the state and
 * type when no data was received.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.MnoTopupResponse;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.topup.XPayMNOTopupOperationType;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class TopupResponseHandler extends BaseTaskHandler {
    private static final String tag = Log2.shortTagOf(TopupResponseHandler.class);

    /**
     * One parser shared by all instances for 14-digit operator timestamps laid out as year, month,
     * day, hour, minute and second, read with the US locale.
     */
    private static final DateFormat operatorTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Only a '+' fid that carries a subSubFid is read; one without it is dropped with no log. The
     * subFid itself is never checked.
     */
    private void parseTopupSubField(final ArpFid fid, MnoTopupResponse transactionResponse) {
        if (fid.hasSubSubFid()) {
            String fidValue = fid.value;
            switch (fid.subSubFid) {
                case 'm':
                    transactionResponse.confirmationNumber = fidValue;
                    break;
                case 'n':
                    transactionResponse.phoneNumber = fidValue;
                    break;
                case 'o':
                    transactionResponse.mnoOperator = fidValue;
                    break;
                case 'i':
                    transactionResponse.systemCodeId = fidValue;
                    break;
                case 'X':
                    // The operation type is chosen from the first character of the value only. A
                    // null or empty value is logged and skipped.
                    if (CommonUtils.isEmpty(fidValue)) {
                        Log2.warn(tag, "Null or empty subSubFid value for MNOTopupOperationType (X)");
                        break;
                    }
                    transactionResponse.operationType = XPayMNOTopupOperationType.fromServiceName(fidValue.charAt(0));
                    break;
                case 't':
                    // An empty timestamp is skipped without a log.
                    if (CommonUtils.isEmpty(fidValue)) {
                        break;
                    }

                    try {
                        transactionResponse.operatorTimestamp = operatorTimestampFormat.parse(fidValue);
                    } catch (ParseException e) {
                        Log2.warn(tag, "Unable to parse value '" + fidValue + "' as operatorTimestamp using pattern 'yyyyMMddHHmmss'. " +
                                e.getMessage());
                    }
                    break;
                default:
                    Log2.warn(tag, "Unknown subsubfid in plus fid in response of TOPUP transaction: " + fid.encode());
                    break;
            }
        }
    }

    public MnoTopupResponse createTopupResponse(XPayTransactionType transactionType) {
        return new MnoTopupResponse(transactionType);
    }

    @Override
    public TransactionResponse createResult(XPayTransactionType transactionType) {
        return createTopupResponse(transactionType);
    }

    @Override
    public void processEmptyResponse(TransactionResponse paymentResponse, XPayTransactionType transactionType, boolean transactionWasStarted,
                                  boolean receivedMessage) {
        // The response must come from createResult of this handler, otherwise the cast throws
        // ClassCastException.
        fillEmptyResponse((MnoTopupResponse) paymentResponse, transactionType, transactionWasStarted, receivedMessage);
    }

    /**
     * A started transaction becomes UNKNOWN and one never started becomes CONNECTION_ERROR.
     * receivedMessage only affects the log line, and all other fields stay as they were.
     */
    public void fillEmptyResponse(MnoTopupResponse paymentResponse, XPayTransactionType transactionType, boolean transactionWasStarted,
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
        parseField(fid, (MnoTopupResponse) paymentResponse);
    }

    void parseField(ArpFid fid, MnoTopupResponse transactionResponse) {
        String fidValue = fid.value;
        switch (fid.fid) {
            case 'j':
                transactionResponse.transactionResponseId = fidValue;
                break;
            case 'N':
                transactionResponse.stan = fidValue;
                break;
            case 'f':
                // online is true only for the exact value "O"; anything else, null included, gives
                // false.
                transactionResponse.online = "O".equals(fidValue);
                break;
            case 'D':
                transactionResponse.description = fidValue;
                break;
            case '+':
                parseTopupSubField(fid, transactionResponse);
                break;
            // Unknown fids are logged using the fid's string form, and parsing continues.
            default:
                Log2.warn(tag, "Unknown fid in response of TOPUP transaction: " + fid);
                break;
        }
    }
}
