/*
 * Tracks the state of one print request and the last error code for the receive loop. poll runs
 * each receive cycle and ends a request left in REQUEST_SENDED over 2000 ms past stateTime with
 * the CONNECTION_ERROR code. finishWithError ends it with a given code.
 */
package com.pritavel.mpt5lib;

import android.os.SystemClock;

import com.pritavel.mpt5lib.NationalSpecific.NationalHooks;

public class PrintSets extends NationalHooks {

	PrintState state = PrintState.COMPLETED;
	/**
	 * Static, so the code is shared by all instances.
	 */
	static byte lastError;
	long stateTime=SystemClock.elapsedRealtime();
	MPT5 mpt5;
	PrintState getState()  {
		synchronized (state) {
			return state;
		}
	}
	void finishWithError(byte type){
		lastError = type;
		setState(PrintState.COMPLETED);
	}


	void setState(PrintState value) {
		synchronized (state) {
			state=value;
		}
	}

	PrintSets(MPT5 mainInstance) {
		mpt5=mainInstance;
	}
	void poll() {
		checkTimeout();
	}

	void checkTimeout() {
		switch (getState()) {
			case REQUEST_SENDED:
				if (CodecUtils.isExpired(stateTime, 2000)) {
					lastError=(byte)ErrorIDs_t.CONNECTION_ERROR.ordinal();
					setState(PrintState.COMPLETED);
				}
				break;
		}
	}
	/**
	 * Error codes are these ordinals, so the order must stay fixed: CONNECTION_ERROR is 8.
	 */
	public enum ErrorIDs_t {
		OK,
		NO_PAPER,
		INVALID_PARAMETER_FORMAT,
		PRINTER_BUSSY,
		PARAMETER_OUT_OF_RANGE,
		MEMORY_DATA_READ_FAIL,
		FUNCTIONALITY_IS_NOT_ACTIVATED,
		BLOCKED_BY_TAXIMETER_STATE,
		CONNECTION_ERROR }

	enum PrintState {
		COMPLETED,
		START,
		REQUEST_SENDED;

		public static PrintState[] copyValues()
		{
			return values().clone();
		}
	}
	
	
}
