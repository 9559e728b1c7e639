package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.bus.event.device.InputResponse;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayCustomerRecognitionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.service.TerminalLink;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpMessageParser;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;
import com.telbelia.sdk.mpos.util.message.MessageTypeUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * An implementation of the {@link TerminalAsyncTask} that forwards host messages over the {@link TerminalLink}
 *
 * @param <RESULT> the type of the {@link com.telbelia.sdk.mpos.bus.event.device.TransactionResponse} that is expected as result
 */
public class PmgMessageTask<RESULT extends TransactionResponse> extends TerminalAsyncTask<TerminalLink, RESULT> {

    private static final String logTag = Log2.tagOf(PmgMessageTask.class);

    /**
     * Only the first message this task receives gets the ACK check. The flag is cleared on that
     * first message whatever its type.
     */
    private boolean firstMessage = true;

    /**
     * Instantiates a new BT message task.
     *
     * @param terminalLink    the terminal link
     * @param callbacks       the callbacks
     * @param transactionType the transaction type
     */
    public PmgMessageTask(TerminalLink terminalLink, TaskCallbacks<RESULT> callbacks, XPayTransactionType transactionType) {
        super(callbacks, new MessageTask<>(callbacks, terminalLink, transactionType));
    }

    @Override
    public ArpMessage parseMessage(ReceivedMessage response) throws ArpException, SendArpTimeoutException {
        byte[] bytes = response.bytes;
        byte msgType = ArpUtils.getCommand(bytes);
        if (firstMessage) {
            firstMessage = false;
            // A leading ACK confirms the request just sent and is consumed here. Later ACKs fall
            // through to the forwarding rules below.
            if (msgType == MessageType.ACK.getCode()) {
                Log2.debug(logTag, "==> Got confirmation of request - first message is ACK");
                return MessageTask.HANDLED_MESSAGE;
            }
        }

        boolean isForwardedType = MessageTypeUtils.isForwardedType(msgType);
        // Forwarded types always go to the host. ACK and NAK go only while the terminal link has
        // an ACK pending. Anything else is parsed locally.
        if (isForwardedType || (MessageTypeUtils.isAckOrNak(msgType) && getTerminal().isAckPending())) {
            if (isForwardedType) {
                Log2.debug(logTag, "==> Got message with type 0x" + Integer.toHexString(msgType) + ". Message will be forwarded to Host");
            } else {
                String message = msgType == MessageType.ACK.getCode() ? "ACK" : "Nack";
                Log2.debug(logTag, "==> Got " + message + " and host is waiting for it → message will be forwarded to Host");
            }
            // The message is sent before the DISCONNECT check, so a DISCONNECT reaches the host
            // before the disconnect is scheduled. Only failures other than
            // DISCONNECT_WHEN_DISCONNECTED answer the terminal with a NAK.
            switch(getTerminal().send(bytes)) {
                case SUCCESS:
                    break;
                case DISCONNECT_WHEN_DISCONNECTED:
                    Log2.warn(logTag, "Sending DISCONNECT when there is no connection with PMG.");
                    break;
                default:
                    String hexCode = Integer.toHexString(msgType);
                    Log2.error(logTag, "Sending message of type '0x" + hexCode + "' to host failed. Sending Nack to the terminal");
                    terminal.onTaskFinished();
                    break;
            }
            if (msgType == MessageType.DISCONNECT.getCode()) {
                Log2.debug(logTag, "==> Got DISCONNECT message -- scheduling disconnect");
                // A false result means there is no connection to close. The terminal then gets its
                // ACK here instead of waiting for one.
                if (!getTerminal().scheduleDisconnect()) {
                    Log2.debug(logTag, "==> Scheduling disconnect failed -- nothing to disconnect. Sending ACK to the terminal");
                    terminal.onTaskStarted();
                }
            }
            // Returned for every forwarded message, whatever the send result, so no ARP message is
            // parsed for it.
            return MessageTask.HANDLED_MESSAGE;
        } else {

            Log2.debug(logTag, "==> Got message with type 0x" + Integer.toHexString(msgType) + ". Message will be deserialized");
            // Type 0 is only logged together with the full hex dump. Parsing still goes ahead.
            if (msgType == 0) {
                Log2.warn(logTag, "The message has type 0x0. Message is " + ArpUtils.toHex(bytes));
            }
            return ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(bytes));
        }
    }

    /**
     * Receives the device state event via Bus
     *
     * @param deviceStatusEvent the {@link DeviceStatusEvent}
     */
    @Subscribe(sticky = true)
    public void onBluetoothDeviceState(DeviceStatusEvent deviceStatusEvent) {
        // This is a sticky subscription, as in TerminalMessageTask, so the latest device state is
        // delivered on registration.
        super.onDeviceStatus(deviceStatusEvent);
    }

    /** Receives the confirmation response via Bus. */
    @Subscribe
    public void onConfirmResponse(XPayConfirmationResponse response) {
        super.onScheduledConfirmation(response);
    }

    /** Receives the customer recognition response via Bus. */
    @Subscribe
    public void onCustomerRecognitionResponse(XPayCustomerRecognitionResponse response) throws ArpException, SendArpTimeoutException {
        super.onCustomerRecognition(response);
    }

    /** Receives the final amount response via Bus. */
    @Subscribe
    public void onFinalAmountResponse(XPayFinalAmountResponse response) throws ArpException, SendArpTimeoutException {
        super.onFinalAmount(response);
    }

    /** Receives the input response via Bus. */
    @Subscribe
    public void onInputResponse(InputResponse response) throws ArpException, SendArpTimeoutException {
        super.onInput(response);
    }

    /** Receives the transaction request via Bus. */
    @Subscribe
    public void onMessageTransactionRequest(TransactionRequestMessage response) throws ArpException, SendArpTimeoutException {
        super.applyArpResponse(response);
    }

}
