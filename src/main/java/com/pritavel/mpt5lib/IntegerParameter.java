/*
 * Holds the result of reading one row from a device list as a label and a small whole amount.
 * onResponse is called by MessageDispatcher with the row status and bytes, fills value and sets
 * state to COMPLETED, or to FAILED for any nonzero status while leaving value unchanged.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.io.UnsupportedEncodingException;

class IntegerParameter extends NationalParameters {

	enum RequestState {
		COMPLETED,
		REQUEST_SENDED,
		FAILED,
	}
	byte status;
	int valueLength = 5;
	private int defaultLength = 5;
	RequestState state = RequestState.COMPLETED;
	MPT5Records.PriceInfo value = (new MPT5Records()).new PriceInfo();
	MPT5 device;

	IntegerParameter(MPT5 device) {
		this.device = device;
	}

	void onResponse(byte status, int param_id, byte[] payload) {
		this.status = status;

		RequestState newState;

		if (status != 0) {
			newState = RequestState.FAILED;
		} else {
			String partRead;
			String label = "";
			try {
				byte[] array = new byte[11];
				int arrayLength;

				for (arrayLength = 0; arrayLength < array.length; arrayLength++) {
					if (payload[arrayLength] != 0)
						array[arrayLength] = payload[arrayLength];
					else
						break;
				}
				label += new String(array, 0, arrayLength, "windows-1250");
			} catch (UnsupportedEncodingException e) {
				label = "";
				label += "?";
			}
			partRead = label;
			// The amount here is the single byte at offset 11, right after the 11-byte label, and
			// it is stored unscaled.
			value.amount = CodecUtils.readBytesAsInt(payload, 11, 1);
			value.label = partRead;

			newState = RequestState.COMPLETED;
		}
		setState(newState);
	}
	void setState(RequestState newState) {
		synchronized (state) {
			state = newState;
		}
	}
}
