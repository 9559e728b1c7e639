/*
 * Sends ARP messages to the terminal and notifies the client application for one transaction, with
 * subclasses supplying the result type and its specific fields. Outgoing ARP messages are
 * serialized by the transport and sent over the terminal link, while client events and results go
 * out through the transport's writeObject. Received fields pass through dispatchEvents, which
 * either answers the terminal at once or forwards a parsed request to the client. The client's
 * answer comes back through onConfirmation, onInput, onCustomerRecognition or onFinalAmount, each
 * of which builds and sends the reply. Replies and transaction requests are kept in lastMessage so
 * that resendLastMessage can repeat them after a NAK. setTransport and setTerminalLink must be
 * called before any send or parse, because both fields start out null.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.InputRequest;
import com.telbelia.sdk.mpos.bus.event.device.InputResponse;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationState;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionProgress;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.ProgressMessage;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.PromptEventProperties;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.AckMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventResponseMessage;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.DateUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.Logger;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.EventHelper;
import com.telbelia.sdk.mpos.util.arp.builder.TransactionTypeCodec;

import java.util.List;

/**
 * Implementation for {@link TaskCallbacks} that is usable to processing ARP messages in most cases.
 *
 * @param <RESULT> the generic type
 */
public abstract class BaseTaskHandler<RESULT extends TransactionResponse> implements TaskCallbacks<RESULT> {

    private static final String logTag = Log2.shortTagOf(BaseTaskHandler.class);

    /**
     * Serialization, parsing and client notification are
     * delegated to the {@link TerminalTransport} implementation.
     */
    private TerminalTransport transport;

    /**
     * The actual transferring ARP messages are delegated by the {@link TransactionChannel}.
     */
    private TransactionChannel terminalLink;

    /**
     * The message that resendLastMessage repeats after a NAK, or null for nothing to repeat.
     * sendAck, sendNak and onMessageTransaction leave it unchanged, so it keeps its previous value
     * across them.
     */
    private ArpMessage lastMessage;

    /**
     * Serializes the message before sending it. A false return from sendBytes becomes an
     * ArpException. Callers assign lastMessage before calling, so a message whose send failed can
     * still be repeated on a later NAK.
     */
    private void sendArpMessage(ArpMessage message) throws ArpException, SendArpTimeoutException {
        byte[] serialize = transport.serialize(message);
        Logger.logOut(message, serialize);
        boolean ok = terminalLink.sendBytes(serialize);
        Log2.debug(logTag, "Message was " + (ok ? "successfully" : "not") + " sent to the terminal.");
        if(!ok) {
            throw new ArpException("Cannot send test message to the external device");
        }
    }

    /**
     * Every client notification goes through the transport's writeObject, never through the
     * terminal link.
     */
    private void sendObject(Object data) {
        transport.writeObject(data);
    }

    private void sendFinalAmountRequest(List<ArpFid> fields) {
        XPayFinalAmountRequest request = EventHelper.parseFinalAmountRequest(fields);
        Log2.debug(logTag, "Send event: " + request);
        sendObject(request);
    }

    /**
     * Returns true when the field is consumed, which makes handleField skip parseField. Nested
     * fields always return false. Fids 116 and 88 log and swallow parse errors, and fid 84 drops
     * values that fail the Latin-1 check, but all three still return true, so the subclass never
     * sees them.
     */
    private boolean handleCommonField(ArpFid field, RESULT result) {
        if(field.isTopLevel()) {
            switch(field.fid) {
            case 78:
                result.setStan(field.value);
                return true;
            case 116:
                try {
                    result.setTransactionDate(DateUtils.parse(field.value));
                } catch(ArpException e) {
                    Log2.error(logTag, e.getMessage());
                }
                return true;
            case 84:
                if(CommonUtils.isLatin1(field.value)) {
                    result.setTerminalId(field.value);
                } else {
                    Log2.error(logTag, "Terminal id is not valid. '" + field.value + "'");
                }
                return true;
            case 114:
                // Integer.valueOf throws NumberFormatException on a non-numeric value. That
                // exception is unchecked and propagates out of handleField.
                result.setResponseCode(Integer.valueOf(field.value));
                return true;
            case 97:
                // An empty value leaves the authorization code as it was, but the field still
                // counts as consumed.
                if(!CommonUtils.isEmpty(field.value)) {
                    result.setAuthorizationCode(field.value);
                }
                return true;
            case 65:
                result.setAmount(Integer.valueOf(field.value));
                return true;
            case 88:
                try {
                    result.setTransactionType(TransactionTypeCodec.parseXPayTransactionType(field.value));
                } catch(ArpException ex) {
                    Log2.error(logTag, ex.getMessage());
                }
                return true;
            default:
                // field does not belong to this level, it is left to the specific handler
                return false;
            }
        }
        return false;
    }

    private void sendInputRequest(List<ArpFid> fields) {
        InputRequest request = EventHelper.parseInputRequest(fields);
        Log2.debug(logTag, "Send event: " + request);
        sendObject(request);
    }

    private void sendCustomerRecognitionRequest(List<ArpFid> fields) {
        XPayCustomerRecognitionRequest request = EventHelper.parseCustomerRecognitionRequest(fields);
        Log2.debug(logTag, "Send event: " + request);
        sendObject(request);
    }

    /**
     * Used for 'Q' events. It answers with a status query and keeps that query for a NAK resend.
     */
    private void sendMessageEventResponse() throws ArpException, SendArpTimeoutException {
        Log2.debug(logTag, "Prefinish - sending MessageEventResponse to the terminal");
        sendArpMessage(lastMessage = EventHelper.buildStatusQuery());
    }

    /**
     * The confirmation and unhandled branches set lastMessage to null, so a NAK after them resends
     * nothing; the default message sent below is kept for resending.
     */
    private void handlePromptEvent(List<ArpFid> fields) throws ArpException, SendArpTimeoutException {
        PromptEventProperties prompt = EventHelper.parsePromptProperties(fields);
        if(prompt.hasConfirmationType()) {
            XPayConfirmationRequest request = prompt.toConfirmationRequest();
            // The terminal link is told the confirmation type before the request reaches the
            // client. The client's answer later arrives in onConfirmation, which builds and stores
            // the reply.
            terminalLink.sendConfirmation(request.confirmationType);
            sendObject(request);
            lastMessage = null;
        } else if(prompt.hasZeroDigitMenu()) {
            // generic on-screen message with a single '0D' option
            Log2.verbose(logTag,
                    "Processing generic prompt event with message '" + prompt.progressMessage + "' and only one '0D' option");
            // cannot be null
            assert prompt.progressMessage != null;
            // Only the message text reaches the client. The terminal gets the default reply
            // without any client involvement.
            sendObject(new ProgressMessage(prompt.progressMessage));
            sendArpMessage(lastMessage = EventHelper.buildDefaultMessage());
        } else {
            Log2.warn(logTag,
                    "Got PromptEventRequest with message '" + prompt.progressMessage + "' with options '" + prompt.menuItems +
                    "'. SDK cannot handle this event.");
            lastMessage = null;
        }
    }

    /**
     * Tickets are acknowledged without asking the client. A parse failure still produces a reply,
     * built with false instead of true.
     */
    private void handleTicketEvent(List<ArpFid> fields) throws ArpException, SendArpTimeoutException {
        boolean cardResultOk;
        CardResult result = EventHelper.parseCardResult(fields);
        if(result != null) {
            // Even card-result types are also sent as transaction progress before the card result
            // itself. For example, type 2 is sent this way and type 3 is not.
            if(result.type % 2 == 0) {
                // even line is also sent as transaction progress
                sendTransactionProgress(fields);
            }
            sendObject(result); // tickets are confirmed automatically
            Log2.debug(logTag, "Print confirmation - sending MessageEventResponse to the terminal");
            cardResultOk = true;
        } else {
            Log2.warn(logTag, "Parsing ticket was not successful - sending NAK to the terminal");
            cardResultOk = false;
        }
        // respond either way
        sendArpMessage(lastMessage = EventHelper.buildResultMessage(cardResultOk));

    }

    /**
     * A display-only event: nothing is sent to the terminal, and lastMessage stays unchanged.
     */
    private void handleProgressEvent(List<ArpFid> fields) {
        ProgressMessage progress = EventHelper.parseProgressMessage(fields);
        if(progress != null) {
            // send message
            sendObject(progress);
        } else {
            Log2.warn(logTag, "Parsing progress message was not successful");
        }
    }

    private void sendTransactionProgress(List<ArpFid> fields) {
        // Built from the whole field list and sent only when at least one value is present, so an
        // empty progress event never reaches the client.
        XPayTransactionProgress evt = new XPayTransactionProgress(fields);
        if(evt.hasAnyValue()) {
            sendObject(evt);
        }
    }

    @Override
    public ArpMessage parseMessage(ReceivedMessage response) throws ArpException, SendArpTimeoutException {
        ArpMessage arpMessage = transport.parseMessage(response);
        // A message with a null type is still returned, but it is not logged.
        if(arpMessage.getType() != null) {
            Logger.logIn(arpMessage, response.bytes);
        }
        return arpMessage;
    }

    @Override
    public ReceivedMessage exchange(Object data) {
        return terminalLink.exchange(data);
    }

    @Override
    public void resendLastMessage() throws ArpException, SendArpTimeoutException {
        // lastMessage is null before anything has been stored, and after a forwarded confirmation
        // or an unhandled prompt.
        if(lastMessage != null) {
            Log2.debug(logTag, "NAK received, resending last message");
            sendArpMessage(lastMessage);
        } else {
            Log2.debug(logTag, "NAK received and no last message exists. Do nothing.");
        }
    }

    @Override
    public void deliverResult(RESULT result) {
        sendObject(result);
    }

    @Override
    public void onConfirmation(XPayConfirmationResponse response) throws ArpException, SendArpTimeoutException {
        Log2.verbose(logTag, "Processing confirmation event '" + response + "'");
        EventResponseMessage builder;
        // Only CARD and SIGNATURE produce a reply. Any other type returns without sending and
        // keeps the previous lastMessage.
        switch(response.confirmationType) {
        case CARD:
            builder = EventHelper.buildConfirmationMessage(response);
            break;
        case SIGNATURE:
            builder = EventHelper.buildSignatureMessage(response);
            break;
        default:
            return;
        }
        // Stored before sending, so a send that fails can still be repeated on NAK.
        lastMessage = builder;
        sendArpMessage(builder);
    }

    @Override
    public void onCustomerRecognition(XPayCustomerRecognitionResponse response) throws ArpException, SendArpTimeoutException {
        Log2.debug(logTag, "onCustomerRecognitionResponse");
        lastMessage = EventHelper.buildCustomerRecognitionMessage(response);
        sendArpMessage(lastMessage);
    }

    @Override
    public void onFinalAmount(XPayFinalAmountResponse response) throws ArpException, SendArpTimeoutException {
        Log2.debug(logTag, "onFinalAmountResponse");
        lastMessage = EventHelper.buildAmountMessage(response);
        sendArpMessage(lastMessage);
    }

    @Override
    public void onInput(InputResponse response) throws ArpException, SendArpTimeoutException {
        Log2.debug(logTag, "onInputResponse");
        lastMessage = EventHelper.buildInputMessage(response);
        sendArpMessage(lastMessage);
    }

    @Override
    public void sendAbortRequest(ArpMessage message) {
        // A new payment handler from TaskFactory parses the fields instead of this handler. Abort
        // fields therefore follow the payment rules whatever RESULT is here, and the result type
        // is always ABORT_REQUEST.
        TaskCallbacks<XPayTransactionResponse> callbacks = TaskFactory.createPaymentResponseHandler();
        XPayTransactionResponse response = callbacks.createResult(XPayTransactionType.ABORT_REQUEST);
        callbacks.handleField(message, response);
        sendObject(response);
    }

    @Override
    public void handleField(ArpMessage message, RESULT result) {
        // Each top-level field goes first to handleCommonField, and only the fields it declines
        // reach parseField. A subclass therefore cannot change how the common fids are read, while
        // nested fields always go to parseField.
        for(ArpFid field : message.getFids()) {
            if(!handleCommonField(field, result)) {
                parseField(field, result);
            }
        }
    }

    @Override
    public void onMessageTransaction(TransactionRequestMessage arpMessage) throws ArpException, SendArpTimeoutException {
        // Unlike sendTransactionRequest, this does not update lastMessage. A NAK that follows
        // resends the previously stored message instead.
        sendArpMessage(arpMessage);
    }

    @Override
    public void setTransport(TerminalTransport transport) {
        this.transport = transport;
    }

    @Override
    public void setTerminalLink(TransactionChannel terminalLink) {
        this.terminalLink = terminalLink;
    }

    /**
     * Provide access for sub-classes to parse ARP-message fields specific to
     * each XPayTransactionType.
     *
     * @param field  a field to handle
     * @param result the result
     * @see #handleCommonField(ArpFid, TransactionResponse)
     */
    abstract void parseField(ArpFid field, RESULT result);

    @Override
    public void dispatchEvents(List<ArpFid> fields) throws ArpException, SendArpTimeoutException {
        // search for specific events and dispatch them to client
        char eventType = 0;
        // Only the first top-level EVENT_TYPE fid counts. If there is none, eventType stays 0 and
        // the default branch does nothing.
        for(ArpFid arpFid : fields) {
            if(arpFid.isTopLevel()) {
                if(arpFid.fid == FidEnum.EVENT_TYPE.getCode()) {
                    // An empty value would make charAt throw StringIndexOutOfBoundsException. Only
                    // the first character selects the event.
                    eventType = arpFid.value.charAt(0);
                    break;
                }
            }
        }

        // 'Q', 'M' and 'T' may reply to the terminal immediately, and 'L' only informs the client.
        // 'I', 'C' and 'F' forward a request to the client, and the terminal reply follows later
        // from onInput, onCustomerRecognition or onFinalAmount.
        switch(eventType) {
        case 'Q':
            sendMessageEventResponse();
            break;
        case 'M':
            // message with prompt for menu selection
            handlePromptEvent(fields);
            break;
        case 'T':
            // ticket
            handleTicketEvent(fields);
            break;
        case 'L':
            // message for display
            handleProgressEvent(fields);
            break;
        case 'I':
            sendInputRequest(fields);
            break;
        case 'C':
            sendCustomerRecognitionRequest(fields);
            break;
        case 'F':
            sendFinalAmountRequest(fields);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onTransactionTimeout(TransactionTimeout.TransactionTimeoutType transactionTimeoutType) throws ArpException, SendArpTimeoutException {
        XPayConfirmationResponse response;
        // A card or signature confirmation timeout is treated as a client rejection and sent
        // through onConfirmation. Any other timeout type returns false so that the caller handles
        // it.
        if(transactionTimeoutType == TransactionTimeout.TransactionTimeoutType.CARD_CONFIRMATION_TIMEOUT) {
            response = new XPayConfirmationResponse(XPayConfirmationType.CARD, XPayConfirmationState.REJECT);
        } else if(transactionTimeoutType == TransactionTimeout.TransactionTimeoutType.SIGNATURE_CONFIRMATION_TIMEOUT) {
            response = new XPayConfirmationResponse(XPayConfirmationType.SIGNATURE, XPayConfirmationState.REJECT);
        } else {
            return false;
        }
        // reject the pending confirmation
        onConfirmation(response);
        return true;
    }

    @Override
    public void sendCancelEvent() {
        // Notifies only the client; nothing is sent to the terminal.
        sendObject(new XPayEFTCommunicationFinished());
    }

    @Override
    public void sendTransactionRequest(TransactionRequestMessage builder) throws ArpException, SendArpTimeoutException {
        Log2.debug(logTag, "sendMessageTransactionRequest");
        // Stored before sending so that a NAK from the terminal resends the request.
        lastMessage = builder;
        sendArpMessage(builder);
    }

    @Override
    public void sendAck() {
        // Send failures are logged and not rethrown, even though the interface allows checked
        // exceptions. ACK and NAK are never stored in lastMessage, so a NAK from the terminal
        // never repeats them.
        try {
            sendArpMessage(new AckMessage());
        } catch(ArpException | SendArpTimeoutException ignore) {
            Log2.error(logTag, "Unable to send ACK to the terminal");
        }
    }

    @Override
    public void sendNak() {
        try {
            sendArpMessage(new NakMessage());
        } catch(ArpException | SendArpTimeoutException ignore) {
            Log2.error(logTag, "Unable to send NAK to the terminal");
        }
    }

}
