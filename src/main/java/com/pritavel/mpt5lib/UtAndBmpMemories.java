/*
 * Builds a printer memory image from element buffers and uploads it. encodeRequest frames each
 * buffer with a header and checksum. writeMemory joins the frames plus a closing command, sends
 * them block by block, and after each block waits for the state to become COMPLETED.
 * setStateFromResult turns the printer's result byte into that state, which ties each block to its
 * answer.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.UtAndBmpMemoryTypes;

import java.util.ArrayList;

/* class provide support of UT and BMP memories */
public class UtAndBmpMemories {
	public enum ErrorIDs_t {OK, WRITE_FAILED, CONNECTION_ERROR}
	final int memorySize = 16384;
	final int maxRecords = 100;
	final int recordLimit = 165;
	final int retryCount = 4;
	final int blockSize = 200;
	
	public enum FontIDs_t {
		ARIAL_NARROW_26,
		ARIAL_NARROW_33_BOLD,
		ARIAL_NARROW_22_BOLD
	}
	
	public enum ControlCharIDs_t {
		NULL(0x00),
		LEFT(0x01),
		CENTER(0x02),
		RIGHT(0x03),
		ROW_UNDERLINE(0x04),
		ROW_FRAME(0x05),
		HORIZONTAL_TABULATOR(0x06),
		VERTICAL_TABULATOR(0x07);
		
		private final int value;
		ControlCharIDs_t(int v) {
			value = v;
		}
	}
	
	public enum BmpUtElementIDs_t {
		TEXT_ROW,
		BITMAP_LINE,
		COMMAND
	}
	
	enum MemoryState {COMPLETED, SENDING, WRITE_FAILED;
		public static MemoryState[] copyValues() {
			return MemoryState.values().clone();
		}}
	MemoryState state = MemoryState.COMPLETED;
	
	MPT5 printer;
	
	enum SubsetEndType {END_OF_PRINT_SUBSET, END_OF_PART_OF_SUBSET}
	
	public UtAndBmpMemories(MPT5 p) {
		printer = p;
	}
	
	/**
	 * Maps the memory type to its wire code, 0 to 4; any other type gives 0x7F.
	 */
	byte getMemoryIdCode(UtAndBmpMemoryTypes.BmpUtMemoryIDs memoryId) {
		int code;
		
		switch(memoryId) {
		case UT_AND_BMP_1:
			code = 0;
			break;
		case UT_AND_BMP_2:
			code = 1;
			break;
		case UT_AND_BMP_COMMERCIAL_AREA_SERVICE:
			code = 2;
			break;
		case USER_EXTERNAL_PRINTOUT:
			code = 3;
			break;
		case UT_AND_BMP_COMMERCIAL_AREA_API:
			code = 4;
			break;
		default:
			code = 0x7F;
			break;
		}
		
		return (byte)code;
	}
	
	/**
	 * The checksum is the XOR of the first count bytes, seeded with 0xCA: bytes 0x01 and 0x02 give
	 * 0xCA^0x03 = 0xC9.
	 */
	byte checksum(byte[] bytes, int count) {
		byte cs = (byte)0xCA;
		for(int i=0;i<count;i++) {
			cs ^= bytes[i];
		}
		
		return cs;
	}
	
	/**
	 * Encodes every element, then an END_OF_PRINT_SUBSET command, and sends the result in 200-byte
	 * blocks at increasing offsets. After each block it waits for the printer's result. Any state
	 * other than COMPLETED before the next block, or after the last one, gives WRITE_FAILED.
	 */
	ErrorIDs_t writeMemory(UtAndBmpMemoryTypes.BmpUtMemoryIDs memoryId, GrowableByteBuffer[] requests) {
		ArrayList<Byte> sendBytes = new ArrayList<Byte>();
		GrowableByteBuffer endSubset = new GrowableByteBuffer(1);
		endSubset.elementId = BmpUtElementIDs_t.COMMAND;
		// The closing command is a COMMAND element whose single payload byte is the
		// END_OF_PRINT_SUBSET ordinal, 0.
		endSubset.append((byte)SubsetEndType.END_OF_PRINT_SUBSET.ordinal());
		
		int offset = 0;
		int totalBytes;
		
		for(int i=0;i<requests.length;i++) {
			ArrayList<Byte> encoded = encodeRequest(requests[i]);
			if(encoded == null) {
				return ErrorIDs_t.WRITE_FAILED;
			}
			sendBytes.addAll(encoded);
		}
		sendBytes.addAll(encodeRequest(endSubset));
		
		// The first block is sent only when the state is COMPLETED, so the state is reset here.
		setState(MemoryState.COMPLETED);
		
		totalBytes = 0;
		offset = 0;
		
		while(totalBytes < sendBytes.size()) {
			byte memId = getMemoryIdCode(memoryId);			
			// Each block gets a fresh zeroed buffer, so the last block is padded: 450 bytes go out
			// at offsets 0, 200 and 400, the last carrying 50 data bytes and 150 zeros.
			byte sendBuffer[] = new byte[blockSize];
			
			switch(getState()) {
			case COMPLETED:
				for(int i=0;i<blockSize;i++) {
					if(offset+i >= sendBytes.size()) {
						break;
					}
					sendBuffer[i] = sendBytes.get(offset+i);
				}
				
				setState(MemoryState.SENDING);
				
				MessageDispatcher.sendMemoryBlock(memId, offset, sendBuffer, printer);
				waitForCompletion();
				
				totalBytes += blockSize;
				offset += blockSize;
				break;
			default:
				return ErrorIDs_t.WRITE_FAILED;
			}			
		}
		// The last block is checked like the others: a rejection or timeout fails the write.
		return getState() == MemoryState.COMPLETED ? ErrorIDs_t.OK : ErrorIDs_t.WRITE_FAILED;
	}

	/**
	 * Polls for up to about 10 s. On timeout the state stays SENDING, so writeMemory fails.
	 */
	void waitForCompletion() {
		int loopCount = 1000;
		
		while(getState() != MemoryState.COMPLETED) {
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
	
	MemoryState getState() {
		synchronized(state) {
			return state;
		}
	}

	ArrayList<Byte> encodeRequest(GrowableByteBuffer req) {
		byte[] dataBytes = new byte[req.count + 4];
		ArrayList<Byte> encoded = new ArrayList<Byte>();
		
		// Buffers over 100 bytes are refused, and at most 48 payload bytes are copied because the
		// loop stops after index 47.
		if(req.count > 100) {
			return null;
		}
		
		int bytesFited = 0;
		for(int i=0;i<req.count; i++) {
			dataBytes[bytesFited++ + 3] = req.buffer[i];
			
			if(i >= 47)
				break;
		}
		
		// The frame is 0xA5, then the total frame length, the element id ordinal, the payload and
		// the checksum; a 2-byte payload gives length 6 and six bytes.
		dataBytes[0] = (byte)0xA5;
		dataBytes[1] = (byte)(bytesFited + 4);
		dataBytes[2] = (byte)req.elementId.ordinal();
		dataBytes[bytesFited + 3] = checksum(dataBytes, bytesFited + 3);
		
		for(int i=0;i<bytesFited + 4;i++) {
			encoded.add(dataBytes[i]);			
		}

		return encoded;
	}
	
	/**
	 * Zero means the printer accepted the block.
	 */
	void setStateFromResult(byte result) {		
		setState(result == 0 ? MemoryState.COMPLETED : MemoryState.WRITE_FAILED);
	}
	
	void setState(MemoryState s) {
		synchronized(state) {
			state = s;
		}
	}
}
