/*
 * Sends a user printout and waits for the printer's verdict. printUserData writes the data into
 * the USER_EXTERNAL_PRINTOUT memory, marks the state REQUEST_SENDED, sends the print request and
 * polls the state. onPrinterStatus, onPrintFailed and markCompleted move the state to FAILED or
 * COMPLETED. On failure they also store an ErrorIDs_t ordinal in lastErrorCode, which
 * printUserData turns back into its result.
 */
package com.pritavel.mpt5lib;

import android.os.SystemClock;

import com.pritavel.mpt5lib.NationalSpecific.UtAndBmpMemoryTypes;

public class PrintUserTask extends UtAndBmpMemoryTypes {
	MPT5 printer;
	
	enum PrintState {COMPLETED, START, REQUEST_SENDED, FAILED;
		public static PrintState[] copyValues() {
			return PrintState.values().clone();
		}}
	PrintState state = PrintState.COMPLETED;
	
	long startTime = SystemClock.elapsedRealtime();
	
	/**
	 * This field is static, so every instance shares it. It holds an ErrorIDs_t ordinal, which
	 * printUserData reads back when the state is FAILED.
	 */
	static byte lastErrorCode;
	
	PrintUserTask(MPT5 p) {
		printer = p;
	}
	
	public enum ErrorIDs_t {
		OK,
		PRINTER_BUSSY,
		MEMORY_WRITE_FAIL,
		INVALID_ELEMENT,
		END_OF_PAPER,
		OTHER_ERROR,
		CONNECTION_ERROR}
	
	ErrorIDs_t result = ErrorIDs_t.OK;;
	
	ErrorIDs_t printUserData(GrowableByteBuffer[] printData) {
		if(printer.memories.writeMemory(UtAndBmpMemoryTypes.BmpUtMemoryIDs.USER_EXTERNAL_PRINTOUT, 
				printData) != UtAndBmpMemories.ErrorIDs_t.OK) {
			return ErrorIDs_t.MEMORY_WRITE_FAIL;
		}
		
		// The state is set before the request goes out, so a reply that arrives quickly is not
		// overwritten by REQUEST_SENDED.
		setState(PrintState.REQUEST_SENDED);
		MessageDispatcher.sendPrintMemoryRequest(printer);
		
		waitForRequest(); 
		
		ErrorIDs_t result = ErrorIDs_t.CONNECTION_ERROR;
		switch(getState()) {
		case COMPLETED:
			return ErrorIDs_t.OK;
		case FAILED:
			return ErrorIDs_t.values()[lastErrorCode];
		// This case is reached when the wait ended with the state still REQUEST_SENDED, that is
		// after the timeout or an interrupt.
		default:
			return result;
		}
	}
	
	PrintState getState() {
		synchronized(state) {
			return state;
		}
	}
	

	void onPrinterStatus(byte statusCode) {
		// Negative status codes and those at or above LAST_ITEM (8) are ignored and leave the state as it is.
		if(statusCode < 0 || statusCode >= PrintErrorCode.LAST_ITEM.ordinal()) {
			return;
		}
		
		// For example, status 6 selects PRINT_END_OF_PAPER and ends as END_OF_PAPER.
		PrintErrorCode code = PrintErrorCode.copyValues()[statusCode];
		ErrorIDs_t error;
		
		switch(code) {
		case PRINT_NEXT_PART_GENERING_ERR:
		case PRINT_SET_BODY_GENERATION_TIMEOUT:
			error = ErrorIDs_t.OTHER_ERROR;
			lastErrorCode = (byte)error.ordinal();
			break;
		
		case PRINT_FAIL_ELEMENT_CONTENT:
		case PRINT_INVALID_ELEMENT_ID:
		case PRINT_FAIL_TOO_LONG_ROW:
			error = ErrorIDs_t.INVALID_ELEMENT;
			lastErrorCode = (byte)error.ordinal();
			break;
		case PRINT_END_OF_PAPER:
			error = ErrorIDs_t.END_OF_PAPER;
			lastErrorCode = (byte)error.ordinal();
			break;
		// Codes 0 and 3 land here: lastErrorCode keeps its earlier value, yet the state below
		// still becomes FAILED.
		default:
			break;
		}
		
		setState(PrintState.FAILED);
	}
	
	void onReset() {
		
	}
	
	void onPrintFailed(byte errorCode) {
		// Zero means no error and leaves the state untouched.
		if(errorCode==0) {
			return;
		}
		
		setState(PrintState.FAILED);
		lastErrorCode = (byte)ErrorIDs_t.PRINTER_BUSSY.ordinal();
	}
	
	void setState(PrintState s) {
		synchronized(state) {
			state = s;
		}
	}
	void markCompleted() {
		setState(PrintState.COMPLETED);
	}
	
	void waitForRequest() {
		// 1000 passes of 10 ms give roughly a 10 s limit. An interrupt ends the wait and is kept.
		int loopCount = 1000;
		
		while(getState() == PrintState.REQUEST_SENDED) {
			try {
				Thread.sleep(10);
				loopCount--;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			if(loopCount < 0)
				break;
		}
	}
	
	enum PrintErrorCode {
		PRINT_ERROR_NONE,
		PRINT_FAIL_ELEMENT_CONTENT,
		PRINT_INVALID_ELEMENT_ID,
		PRINT_INVALID_COMMAND_ID,
		PRINT_NEXT_PART_GENERING_ERR,
		PRINT_SET_BODY_GENERATION_TIMEOUT,
		PRINT_END_OF_PAPER,
		PRINT_FAIL_TOO_LONG_ROW,
		LAST_ITEM;
		
		public static PrintErrorCode[] copyValues() {
			return values().clone();
		}
	}
	
}
