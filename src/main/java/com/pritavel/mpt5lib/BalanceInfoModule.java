/*
 * Parses the printer's balance reply into priceInfo. A nonzero status only marks the state FAILED;
 * a zero status decodes a name and an amount, then marks it COMPLETED.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.io.UnsupportedEncodingException;

class BalanceInfoModule extends NationalParameters {
	MPT5 printer;
	
	enum BalanceState {COMPLETED, REQUEST_SENDED, FAILED}
	BalanceState state = BalanceState.COMPLETED;
	
	MPT5Records.PriceInfo priceInfo = new MPT5Records().new PriceInfo();
	byte status;
	
	int defaultLength=5;
	private int defaultWidth = 5;
	
	BalanceInfoModule(MPT5 p) {
		printer = p;
	}
	
	void parseBalanceInfo(byte status, int paramId, byte[] blockBuffer) {
		this.status = status;
		
		if(status != 0) {
			setState(BalanceState.FAILED);
			return;
		}
		
		String balName = "";
		
		try {
			byte[] name = new byte[11];
			
			// The name runs up to the first zero byte or 11 bytes, whichever comes first, and i
			// ends as its length.
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i] == 0)
					break;
				name[i] = blockBuffer[i];
			}
			balName += new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			balName += "?";
		}
		
		int priceCode = CodecUtils.readBytesAsInt(blockBuffer, 11, 4);
		// The 4-byte value at offset 11 is in hundredths: 1999 gives 19.99.
		double d = priceCode;
		priceInfo.amount = d / 100;
		priceInfo.label = balName;
		
		setState(BalanceState.COMPLETED);
	}
	
	void setState(BalanceState s) {
		synchronized(state) {
			state = s;
		}
		
	}
}
