/*
 * A MessageTask whose request sending, service disposal and registration hooks are all empty,
 * leaving only the base class behaviour with the given callbacks and terminal; ExternalDeviceTask
 * uses it as its inner task.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.service.TerminalCommunication;

public class PassiveTask<T extends TerminalCommunication, RESULT extends TransactionResponse> extends MessageTask<T, RESULT> {

	public PassiveTask(TaskCallbacks callback, T terminal, XPayTransactionType transactionType) {
		super(callback, terminal, transactionType);
	}

	@Override
	public void sendRequest(ArpMessage... request) {
		// Nothing to do
	}

	@Override
	public void disposeService() {
		// Nothing to do
	}

	@Override
	public void registerTask() {
		// Nothing to do
	}

	@Override
	public void unregisterTask() {
		// Nothing to do
	}
}
