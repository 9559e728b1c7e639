/*
 * Relays raw messages from an external terminal to the host and decides when the relay is over.
 * parseMessage sends each received buffer through the TerminalLink, reacts to the send result, and
 * returns TASK_FINISHED_MESSAGE for DISCONNECT and TRANSACTION_RES commands or the
 * NOT_CONNECT_WHEN_DISCONNECTED result, HANDLED_MESSAGE otherwise. The task also listens on the
 * bus for device state and cancels itself on DISCONNECTED; both normal completion and cancellation
 * end by posting DeviceDisconnectedEvent.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.service.TerminalLink;
import com.telbelia.sdk.mpos.service.adapter.SendResult;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import org.greenrobot.eventbus.Subscribe;

public class ExternalDeviceTask extends TerminalAsyncTask<TerminalLink, XPayTransactionResponse> {

	private static final String logTag = Log2.shortTagOf(ExternalDeviceTask.class);

	public ExternalDeviceTask(TerminalLink terminal, TaskCallbacks<XPayTransactionResponse> callbacks) {
		// Delegates to a PassiveTask with no transaction type, whose request and registration
		// hooks do nothing.
		super(callbacks, new PassiveTask<TerminalLink, XPayTransactionResponse>(callbacks, terminal, null));
	}

	@Override
	protected void onPostExecute(Object result) {
		// The background result is expected to be an ArpMessage; any other type would throw
		// ClassCastException here.
		handleResult((ArpMessage) result);
	}

	@Override
	public ArpMessage parseMessage(ReceivedMessage message) throws ArpException, SendArpTimeoutException {
		byte[] buf = message.bytes;
		Log2.debug(logTag, getClass().getSimpleName() + " is processing message " + ArpUtils.toHex(buf));

		boolean disconnect;

		// The buffer is forwarded before its command is inspected, so DISCONNECT and
		// TRANSACTION_RES also reach the host.
		SendResult result = getTerminal().send(buf);
		switch (result) {
			case SUCCESS:
				break;
			case DISCONNECT_WHEN_DISCONNECTED:
				Log2.warn(logTag, "Unable to send DISCONNECT message to host because there is no connection to PMG.");
				break;
			// Any result other than the two above, NOT_CONNECT_WHEN_DISCONNECTED included, calls
			// onTaskFinished on the terminal.
			default:
				Log2.warn(logTag, "Unable to send message to host (" + result + "). Sending NACK to the terminal");
				terminal.onTaskFinished();
				break;
		}

		byte messageCode = ArpUtils.getCommand(buf);
		// This send result alone forces finishing; a DISCONNECT or TRANSACTION_RES command below
		// sets it to true regardless.
		disconnect = result == SendResult.NOT_CONNECT_WHEN_DISCONNECTED;

		if (messageCode == MessageType.DISCONNECT.getCode()) {
			Log2.debug(logTag, "==> Got DISCONNECT message -- scheduling disconnect");
			// When scheduleDisconnect reports nothing to disconnect, onTaskStarted is called on
			// the terminal instead.
			if (!getTerminal().scheduleDisconnect()) {
				Log2.debug(logTag, "==> Scheduling disconnect failed -- nothing to disconnect. Sending ACK to the terminal");
				terminal.onTaskStarted();
			}
			disconnect = true;
		} else if (messageCode == MessageType.TRANSACTION_RES.getCode()) {
			Log2.debug(logTag, "==> Got TRANSACTION RESPONSE message -- scheduling disconnect");
			getTerminal().scheduleDisconnect();
			disconnect = true;
		}
		return disconnect ? MessageTask.TASK_FINISHED_MESSAGE : MessageTask.HANDLED_MESSAGE;
	}

	@Override
	public void applyArpMessage(ArpMessage message) {

	}

	@Override
	public void writeObject(Object object) {
	}

	/**
	 * Posts DeviceDisconnectedEvent; called after the base handling in both handleResult and
	 * handleCancelled.
	 */
	private void applyTerminalTimeouts() {
		BusProvider.getBus().post(new DeviceDisconnectedEvent());
	}

	/**
	 * Cancel this task because the external device got disconnected
	 */
	private synchronized void registerBus() {
		Log2.debug(logTag, "onDisconnect: external device has been disconnected. This task will be cancelled.");
		// The argument true lets the running background thread be interrupted.
		cancel(true);
	}

	@Override
	protected void handleResult(ArpMessage message) {
		super.handleResult(message);
		applyTerminalTimeouts();
	}

	@Override
	protected void handleCancelled(ArpMessage message) {
		super.handleCancelled(message);
		applyTerminalTimeouts();
	}

	/**
	 * Sticky, so once the task is registered the latest DeviceStatusEvent is delivered at once,
	 * and a DISCONNECTED state already posted cancels the task immediately.
	 */
	@Subscribe(sticky = true)
	public void onBluetoothDeviceState(DeviceStatusEvent event) {
		Log2.debug(logTag, "Got bluetoothDeviceState event with device " + event.device + " and state " + event.status);

		// writeObject is empty in this class, so this call has no effect here.
		writeObject(event);

		if (event.status == XPayExternalDeviceStatus.DISCONNECTED) {
			registerBus();
		}
	}

	/**
	 * Marker event with no fields.
	 */
	public static class DeviceDisconnectedEvent {
	}

}
