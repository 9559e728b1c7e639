/*
 * Decodes printer replies into fields: parseReceiptRecord fills the shared TaxiDataRecord from one
 * fixed-layout block, and parseTariffBlock fills value1 to value5. Both keep the status byte. When
 * it is nonzero they set FAILED and return early, leaving earlier values in place; after a full
 * parse they set COMPLETED.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.io.UnsupportedEncodingException;

public class ReceiptListModule extends NationalParameters {
	MPT5 printer;
	
	enum ReceiptState {COMPLETED, REQUEST_SENDED, FAILED}
	ReceiptState state = ReceiptState.COMPLETED;
	
	/**
	 * One record object is reused, and each successful parse overwrites its fields in place.
	 */
	MPT5Records.TaxiDataRecord record = new MPT5Records().new TaxiDataRecord();
	int value1, value2, value3, value4, value5;
	byte status;
	int defaultLength = 10 * 2;
	private int pageWidth = 2 * 10;
	
	ReceiptListModule(MPT5 p) {
		printer = p;
	}
	
	/**
	 * The parse always reads index 147, and reads up to index 235 when the last text field has no
	 * zero byte, so a 236-byte block covers every case; a shorter one can throw
	 * ArrayIndexOutOfBoundsException. Text fields end at a zero byte or fill their whole width and
	 * are decoded as windows-1250. An unsupported charset gives "?".
	 */
	void parseReceiptRecord(byte status, int paramId, byte[] blockBuffer) {
		this.status = status;
		
		if(status != 0) {
			setState(ReceiptState.FAILED);
			return;
		}
		
		
		try {
			byte[] name = new byte[31];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			// The driver name is bytes 0 to 30, and i ends as the text length: a zero at index 5
			// gives a 5-byte name.
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i] == 0)
					break;
				name[i] = blockBuffer[i];
			}
			record.driverName = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.driverName = "?";
		}
		
		try {
			byte[] name = new byte[13];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			// The vehicle id occupies the 13 bytes from 31 to 43, and the page number follows at
			// 44.
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+31] == 0)
					break;
				name[i] = blockBuffer[i+31];
			}
			record.vehicleId = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.vehicleId = "?";
		}
		
		record.pageNumber = CodecUtils.readBytesAsInt(blockBuffer, 44, 4);
		// Two time ranges sit at 48 and 54, then 13 raw bytes are copied unchanged from 60 to 72.
		record.startPoint = new MPT5Records().new TimeRange(blockBuffer, 48);
		record.endPoint = new MPT5Records().new TimeRange(blockBuffer, 54);
		
		for(int i=0;i<13;i++)
			record.rawBytes[i] = blockBuffer[i+60];

		// Money and distance values are stored in hundredths: a raw 1250 gives 12.5.
		record.totalFare = (double)CodecUtils.readBytesAsInt(blockBuffer, 73, 4) / 100;
		record.distanceKm = (double)CodecUtils.readBytesAsInt(blockBuffer, 77, 4) / 100;
		record.waitingFare = (double)CodecUtils.readBytesAsInt(blockBuffer, 81, 4) / 100;
		
		// The licence, company, receipt and card numbers each take 11 bytes, at 85, 100, 115 and
		// 131, with 4-byte amounts between them.
		try {
			byte[] name = new byte[11];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+85] == 0)
					break;
				name[i] = blockBuffer[i+85];
			}
			record.licenseNo = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.licenseNo = "?";
		}
		
		record.tariffRate = (double)CodecUtils.readBytesAsInt(blockBuffer, 96, 4) / 100;
		
		try {
			byte[] name = new byte[11];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+100] == 0)
					break;
				name[i] = blockBuffer[i+100];
			}
			record.companyName = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.companyName = "?";
		}
		
		record.extraFare = (double)CodecUtils.readBytesAsInt(blockBuffer, 111, 4) / 100;
			
		try {
			byte[] name = new byte[11];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+115] == 0)
					break;
				name[i] = blockBuffer[i+115];
			}
			record.receiptNo = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.receiptNo = "?";
		}
		
		// The tip is read as a single byte and, unlike the amounts around it, is not divided by
		// 100.
		record.tipAmount = CodecUtils.readBytesAsInt(blockBuffer, 126, 1);
		record.discount = (double)CodecUtils.readBytesAsInt(blockBuffer, 127, 4) / 100;
		
		try {
			byte[] name = new byte[11];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+131] == 0)
					break;
				name[i] = blockBuffer[i+131];
			}
			record.cardNo = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.cardNo = "?";
		}
		
		record.finalFare = (double)CodecUtils.readBytesAsInt(blockBuffer, 142, 4) / 100;
		// Only the byte 1 gives FIXED_PRICE_JOURNEY; any other value means TARIFF_JOURNEY.
		record.journeyType = 
				blockBuffer[146] == 1 ? 
						JourneyTypeIDs.FIXED_PRICE_JOURNEY : JourneyTypeIDs.TARIFF_JOURNEY;
		// Likewise, paid is true only for the byte 1.
		record.paid = blockBuffer[147] == 1 ? true : false; 

		try {
			byte[] name = new byte[16];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+148] == 0)
					break;
				name[i] = blockBuffer[i+148];
			}
			record.note = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.note = "?";
		}
		
		// The start and end positions take 11 bytes each, at 164 and 175, before the plate at 186.
		record.startTime.parseCoordinatesAt(blockBuffer, 164);
		record.endTime.parseCoordinatesAt(blockBuffer, 175);
			
		try {
			byte[] name = new byte[25];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+186] == 0)
					break;
				name[i] = blockBuffer[i+186];
			}
			record.plate = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.plate = "?";
		}

		try {
			byte[] name = new byte[25];
			for(int i=0;i<name.length; i++) {
				name[i] = 0;
			}
			
			int i=0;
			for(;i<name.length;i++) {
				if(blockBuffer[i+211] == 0)
					break;
				name[i] = blockBuffer[i+211];
			}
			record.cityCode = new String(name, 0, i, "windows-1250");
		} catch (UnsupportedEncodingException e) {
			record.cityCode = "?";
		}
		
		setState(ReceiptState.COMPLETED);
	}
	
	void parseTariffBlock(byte status, byte[] blockBuffer) {
		this.status = status;
		
		if(status != 0) {
			setState(ReceiptState.FAILED);
			return;
		}
		
		// Bytes 0 to 2 are skipped, and five 2-byte values follow back to back from offset 3 to
		// 12.
		value1 = CodecUtils.readBytesAsInt(blockBuffer, 3, 2);
		value2 = CodecUtils.readBytesAsInt(blockBuffer, 5, 2);
		value3 = CodecUtils.readBytesAsInt(blockBuffer, 7, 2);
		value4 = CodecUtils.readBytesAsInt(blockBuffer, 9, 2);
		value5 = CodecUtils.readBytesAsInt(blockBuffer, 11, 2);
		
		setState(ReceiptState.COMPLETED);
	}
	
	void setState(ReceiptState s) {
		synchronized(state) {
			state = s;
		}
	}
	
	public enum JourneyTypeIDs {
		TARIFF_JOURNEY,
		FIXED_PRICE_JOURNEY
	}

}
