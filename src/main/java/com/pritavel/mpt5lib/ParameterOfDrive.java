/*
 * Runs one request at a time to set a drive parameter or change a mode, as a state machine polled
 * from the receive loop. A caller fills parameter or mode and sets START_SET or
 * START_CHANGE_STATE. startRequest then sends the frame with a fresh request id and enters a
 * loading state. handleReply completes the request when a reply with that id arrives, and
 * checkTimeout completes it with parameter.ready false after 2000 ms.
 */
package com.pritavel.mpt5lib;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

public class ParameterOfDrive {

	ParameterRecord parameter=new ParameterRecord();
	final byte[] defaultData={1};
	final byte cmdSet=0x1A;
	final byte cmdSetReply=0x1B;
	final byte cmdChange=0x20;
	final byte cmdChangeReply=0x21;
	ParamState state=ParamState.COMPLETED;
	long requestTime;
	boolean changeResult;
	MPT5 mpt5;
	byte requestId;
	byte mode;
	enum ParamState {
		COMPLETED,
		START_SET,
		LOADING,
		START_CHANGE_STATE,
		LOADING_CHANGE_STATE;

		public static ParamState[] copyValues()
		{
			return values().clone();
		}
	}

	ParamState getState() {
		synchronized (state) {
			return state;
		}
	}

	void setState(ParamState value) {
		synchronized (state) {
			state=value;
		}
	}

	ParameterOfDrive(MPT5 mainInstance) {
		mpt5=mainInstance;
	}

	/**
	 * Reads the reply code, id and status at payloadStart-1, payloadStart and payloadStart+1,
	 * where status 0 means success. While loading, any reply of the matching code returns true,
	 * but only one with the current request id completes the request. A change reply outside
	 * LOADING_CHANGE_STATE falls through to default and returns false.
	 */
	boolean handleReply(ArrayList<Byte> frames,int length,int payloadLen,byte frameHead,int payloadStart,Handler handler) {
		byte replyCode=frames.get(payloadStart-1);
		byte replyId=frames.get(payloadStart);
		byte replyStatus=frames.get(payloadStart+1);
		switch (replyCode) {
			case cmdSetReply:
				if (getState() == ParamState.LOADING) {
					if (replyId == requestId) {
						parameter.ready = replyStatus == 0;
						setState(ParamState.COMPLETED);
					}
					return true;
				}

				return false;
			case cmdChangeReply:
				if (getState() == ParamState.LOADING_CHANGE_STATE) {
					if (replyId == requestId) {
						changeResult = replyStatus == 0;
						setState(ParamState.COMPLETED);
					}
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * Called every receive cycle; in any other state it only checks the timeout.
	 */
	void startRequest() {
		switch (getState()) {
			case START_SET:
				this.requestId = mpt5.nextSeq();
				byte[] data = parameter.buildPacket();
				mpt5.sendRaw(mpt5.buildFrameWithLength(cmdSet, (byte) 1, this.requestId & 0xFF, data, data.length));

				requestTime = SystemClock.elapsedRealtime();
				setState(ParamState.LOADING);
				break;
			case START_CHANGE_STATE:
				this.requestId = mpt5.nextSeq();
				mpt5.sendRaw(mpt5.buildFrameWithLength(cmdChange, (byte) 1, this.requestId & 0xFF, new byte[]{mode}, 1));
				requestTime = SystemClock.elapsedRealtime();
				setState(ParamState.LOADING_CHANGE_STATE);
				break;
		}
		checkTimeout();
	}


	void checkTimeout() {
		switch (getState()) {
			case LOADING:
			case LOADING_CHANGE_STATE:
				if (CodecUtils.isExpired(requestTime, 2000)) {
					parameter.ready = false;
					setState(ParamState.COMPLETED);
				}
				break;
		}
	}


	public enum TaxiState {

		FREE,
		HIRED,

		KASA,
		UNKNOWN,
		OFF,


	}


	class ParameterRecord {
		ParameterType type;
		byte code;
		int length;
		double amount;
		String text;
		boolean ready = false;

		private ParameterRecord() {
		}

		/**
		 * Layout: code in bytes 0-1, a value of length bytes from offset 2, then up to 10 text
		 * bytes, with trailing bytes left zero. TARIFF and DISCOUNT_PERCENT take the low byte of
		 * the whole amount, written only when length is 1. SUPPLEMENT and DISCOUNT_ABSOLUTE take
		 * amount times 100, truncated, written only when length is 4. Example: length 4 and amount
		 * 12.5 give 1250 in a 17-byte packet, with text at 6-15.
		 */
		byte[] buildPacket() {
			int packetLen = 2 + length + 11;
			byte[] packet = new byte[packetLen];
			CodecUtils.writeUnsignedShort(packet, 0, code);

			byte byteValue = 0;
			int scaledValue = 0;

			switch (type) {
				case TARIFF:
				case DISCOUNT_PERCENT:

					byteValue = (byte)((int)(amount) & 0xFF);
					break;

				case SUPPLEMENT:
				case DISCOUNT_ABSOLUTE:
					scaledValue = (int)(amount * 100);
					break;
			}
			switch (length) {
				case 1: packet[2] = byteValue; break;
				case 4: CodecUtils.writeInt(packet, 2, scaledValue); break;
			}

			int offset = this.length + 2;
			if (text != null) {
				byte[] textBytes = CodecUtils.encodeText(text);
				for (int i = 0; i < 10 && i < textBytes.length; i++) {
					packet[offset + i] = textBytes[i];
				}
			}
			return packet;
		}
	}
	public enum ParameterType {


		TARIFF,

		SUPPLEMENT,

		DISCOUNT_ABSOLUTE,

		DISCOUNT_PERCENT,

	}
}
