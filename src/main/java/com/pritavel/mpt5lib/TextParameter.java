/*
 * Holds a text row read from a device list. onResponse decodes the name and sets state to
 * COMPLETED, or sets it to FAILED for a nonzero status and leaves the previous name in place.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.io.UnsupportedEncodingException;

class TextParameter extends NationalParameters {
	enum RequestState {
		COMPLETED,
		REQUEST_SENDED,
		FAILED,
	}
	byte status;
	int valueLength = 10;
	private int defaultLength = 10;
	RequestState state = RequestState.COMPLETED;
	MPT5Records.NameRecord value = (new MPT5Records()).new NameRecord();
	MPT5 device;

	TextParameter(MPT5 device) {
		this.device = device;
	}

	void onResponse(byte status, int param_id, byte[] payload) {
		this.status = status;

		RequestState newState;

		if (status != 0) {
			newState = RequestState.FAILED;
		} else {
			try {
				int arrayLength;
				byte[] array = new byte[21];
				for (arrayLength = 0; arrayLength < 21; arrayLength++) {
					array[arrayLength] = 0;
				}
				// Copies at most 21 bytes, stopping at the first zero. The payload needs a zero
				// byte or at least 21 bytes, otherwise indexing past its end throws.
				for (arrayLength = 0; arrayLength < 21; arrayLength++) {
					if (payload[arrayLength] != 0)
						array[arrayLength] = payload[arrayLength];
					else
						break;
				}
				// The name is decoded as windows-1250 from only the bytes before the zero.
				value.name = new String(array, 0, arrayLength, "windows-1250");
			} catch (UnsupportedEncodingException e) {
				value.name = "?";
			}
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
