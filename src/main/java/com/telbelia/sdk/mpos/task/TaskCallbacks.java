package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.InputResponse;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.util.List;

/**
 * This interface defines the methods that are necessary for sending and receiving ARP
 * messages to and from the external device
 *
 * @param <RESULT> an sub-type of {@link TransactionResponse}
 * @see BaseTaskHandler
 */
public interface TaskCallbacks<RESULT extends TransactionResponse> {

    /**
     * Creates a new, empty result object of the specified transaction type.
     *
     * @param transactionType the transaction type associated with the object
     * @return a new, empty, result object of specified Payment GateWay XPayTransactionType.
     */
    RESULT createResult(XPayTransactionType transactionType);

    /**
     * Converts received message to ARP-message.
     */
    ArpMessage parseMessage(ReceivedMessage response) throws ArpException, SendArpTimeoutException;

    /**
     * Sends specified object over the terminal link and returns the received message.
     *
     * @param data the data to send
     * @return the received message
     */
    ReceivedMessage exchange(Object data);

    /** Resends the last ARP-message to the associated terminal */
    void resendLastMessage() throws ArpException, SendArpTimeoutException;

    /**
     * Delivers the specified result to the external application.
     *
     * @param result the result to deliver to external application
     */
    void deliverResult(RESULT result);

    /**
     * Processes the empty response i.e. the whole receiving operation did not return any results.
     *
     * @param result          the result to fill
     * @param transactionType the transaction type associated with the result object
     * @param readStatus      the result of the reading operation
     * @param ackSent         <code>true</code> if the acknowledge to the terminal was sent,
     *                        <code>false</code>otherwise
     */
    void processEmptyResponse(RESULT result, XPayTransactionType transactionType, boolean readStatus, boolean ackSent);

    /**
     * Performs handling needed when client confirms card scheme or signature.
     *
     * @param response the incoming {@link XPayConfirmationResponse}
     */
    void onConfirmation(XPayConfirmationResponse response) throws ArpException, SendArpTimeoutException;

    /**
     * Performs handling for incoming customer recognition response.
     *
     * @param response incoming {@link XPayCustomerRecognitionResponse}
     */
    void onCustomerRecognition(XPayCustomerRecognitionResponse response) throws ArpException, SendArpTimeoutException;

    /**
     * Handles the client's answer to a final-amount request. In BaseTaskHandler the amount message
     * built from it is kept as the last message, so a following NAK resends it. Failures while
     * building or sending the message propagate as ArpException or SendArpTimeoutException.
     */
    void onFinalAmount(XPayFinalAmountResponse response) throws ArpException, SendArpTimeoutException;

    /**
     * Handles the client's answer to an input request. In BaseTaskHandler the reply built from it
     * is stored as the last message before sending, so a NAK from the terminal repeats it. Send
     * failures propagate to the caller.
     */
    void onInput(InputResponse response) throws ArpException, SendArpTimeoutException;

    /**
     * Turns the given ARP message into an abort-request result for the client. In BaseTaskHandler
     * the fields are parsed by the handler from TaskFactory.createPaymentResponseHandler, and only
     * the client is notified; nothing goes to the terminal. No checked exceptions are declared here.
     */
    void sendAbortRequest(ArpMessage message);

    /**
     * Parses specified message and fills the result object with parsed data.
     *
     * @param message the ARP-message to parse
     * @param result  a blank result to set data on i.e. amount, stan, etc.
     */
    void handleField(ArpMessage message, RESULT result);

    /**
     * Transfer the specified ARP-message to the terminal.
     *
     * @param arpMessage the ARP-message to transfer
     * @throws ArpException            if an error in the ARP-message occurs
     * @throws SendArpTimeoutException if a communication error occurs while sending
     */
    void onMessageTransaction(TransactionRequestMessage arpMessage) throws ArpException, SendArpTimeoutException;

    /**
     * Sets the transport facility to talk to underlying ARP interface.
     *
     * @param transport the transport
     */
    void setTransport(TerminalTransport transport);

    /**
     * Sets the terminal link to use for transferring the ARP-messages over.
     *
     * @param terminalLink the terminal link to set
     */
    void setTerminalLink(TransactionChannel terminalLink);

    /**
     * Dispatches the events that corresponds to an event type of the received message.
     *
     * @param fields the individual fields of an {@code ArpMessage}
     * @throws ArpException            if an error in the ARP-message occurs
     * @throws SendArpTimeoutException if a communication error occurs while sending
     */
    void dispatchEvents(List<ArpFid> fields) throws ArpException, SendArpTimeoutException;

    /**
     * Handles the specified transaction timeout.
     *
     * @return <code>true</code> if the timeout was handled, <code>false</code> otherwise
     * @throws ArpException            if an error in the ARP-message occurs
     * @throws SendArpTimeoutException if a communication error occurs while sending
     */
    boolean onTransactionTimeout(TransactionTimeout.TransactionTimeoutType transactionTimeoutType) throws ArpException, SendArpTimeoutException;

    /** Notifies the client that the EFT communication has finished */
    void sendCancelEvent();

    /**
     * Sends transaction request to the Host EFT-terminal.
     *
     * @param builder the transaction-request that has to be sent
     * @throws ArpException            if an error in the ARP-message occurs
     * @throws SendArpTimeoutException if a communication error occurs while sending
     */
    void sendTransactionRequest(TransactionRequestMessage builder) throws ArpException, SendArpTimeoutException;

    /**
     * Send a ACK-message to host EFT-terminal.
     */
    void sendAck() throws ArpException, SendArpTimeoutException;

    /**
     * Sends a NAK-message to host EFT-terminal.
     */
    void sendNak() throws ArpException, SendArpTimeoutException;

}
