/*
 * Records the printer's result code for a smart tariff request: zero marks the state COMPLETED,
 * and anything else marks it FAILED while keeping the code in errorCode.
 */
package com.pritavel.mpt5lib;

public class SmartTariffModule {
	MPT5 printer;
	
	enum SmartTariffState {COMPLETED, REQUEST_SENDED, FAILED}
	SmartTariffState state = SmartTariffState.COMPLETED;
	byte errorCode;
	
	SmartTariffModule(MPT5 p) {
		printer = p;
	}
	
	void setStatus(byte errcode) {
		this.errorCode = errcode;
		setState(errcode != 0 ? SmartTariffState.FAILED : SmartTariffState.COMPLETED);
	}
	
	void setState(SmartTariffState s) {
		synchronized(state) {
			state = s;
		}
	}
}
