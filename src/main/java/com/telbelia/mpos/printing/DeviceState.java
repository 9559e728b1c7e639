/*
 * Printer connection states, each with a priority from DISCONNECTING (0) to CONNECTED (5) that
 * connectToSelectedPrinter compares.
 */
package com.telbelia.mpos.printing;

public enum DeviceState {

	DISCONNECTING(0), NO_DEVICE(1), SEARCHING(2), FOUND_LIST(3), CONNECTING(4), CONNECTED(5);

	private int priority;

	DeviceState(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
