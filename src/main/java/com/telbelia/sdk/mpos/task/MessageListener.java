package com.telbelia.sdk.mpos.task;

public interface MessageListener {

	/**
	 * Callback when a new message has been received
	 * @param message received from connected host
	 */
	void onMessage(byte[] message);

}
