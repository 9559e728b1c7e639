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
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.service.TerminalCommunication;
import com.telbelia.sdk.mpos.util.arp.ArpMessageParser;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * The implementation of the {@link TerminalAsyncTask} that represents a single ARP task
 *
 * @param <RESULT> the type of the result
 */
public class TerminalMessageTask<RESULT extends TransactionResponse> extends TerminalAsyncTask<TerminalCommunication, RESULT> {

    /**
     * Instantiates a new message task.
     *
     * @param terminalCommunication the terminal communication
     * @param callbacks             the callbacks
     * @param transactionType       the task type
     */
    public TerminalMessageTask(TerminalCommunication terminalCommunication, TaskCallbacks<RESULT> callbacks, XPayTransactionType transactionType) {
        // The same callbacks object goes both to the base task and to the MessageTask built on
        // this communication channel, so both drive one handler.
        super(callbacks, new MessageTask<>(callbacks, terminalCommunication, transactionType));
    }

    /**
     * Every received message is deserialized here. Unlike PmgMessageTask, nothing is forwarded and
     * no message is treated as already handled.
     */
    @Override
    public ArpMessage parseMessage(ReceivedMessage response) throws ArpException {
        // The parser takes the bytes as unsigned int values, so bytes of 0x80 and above arrive as
        // 128 to 255 rather than as negatives.
        return ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(response.bytes));
    }

    /**
     * Receives the device state event via Bus
     *
     * @param deviceStatusEvent the {@link DeviceStatusEvent}
     */
    @Subscribe(sticky = true)
    public void onBluetoothDeviceState(DeviceStatusEvent deviceStatusEvent) {
        // With a sticky subscription, the last posted DeviceStatusEvent is also delivered when the
        // task registers, so the current device state is seen even if it was posted earlier.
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
