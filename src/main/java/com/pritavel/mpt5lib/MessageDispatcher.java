/*
 * Encodes outgoing commands into frames and routes decoded incoming answers to the device's
 * request objects. Outgoing calls funnel through sendCommand, which puts the subcommand byte in
 * front of the data and frames it with the command's CommandCode ordinal. Incoming frames enter at
 * dispatch, which maps the command number to a CommandCode. It hands the response list, its end
 * index counter and the start index i to a handler, and each handler slices its fields from that
 * list and calls into one MPT5 member. Taxameter answers go one level deeper through routeMessage.
 */
package com.pritavel.mpt5lib;

import android.os.Handler;

import com.pritavel.mpt5lib.NationalSpecific.NationalModules;

import java.util.ArrayList;

class MessageDispatcher extends NationalModules {

	/**
	 * Returns 0 on every path. With null data the payload is just the subcommand byte; e.g.
	 * subcommand 3 with data {7, 8} sends {3, 7, 8}.
	 */
	static byte sendCommand(CommandCode code, int subcommand, byte[] data, MPT5 device) {
		int dataLength = 0;
		if (data != null) dataLength = data.length;

		byte[] payload = new byte[dataLength + 1];
		payload[0] = (byte) subcommand;
		for (int i = 0; i < dataLength; i++) {
			payload[i + 1] = data[i];
		}
		device.sendRaw(device.buildFrame((byte) code.ordinal(), payload));
		return 0;
	}

	/**
	 * Lays out the block as the address in byte 0, bytes 1 to 6 left zero, and the subcommand as a
	 * big-endian 16-bit value in bytes 7 and 8 (0x0102 gives 0x01, 0x02), then the data. It is
	 * sent as WRITE_BMP_AND_UT_REQ with subcommand 0, so a leading zero byte precedes it.
	 */
	static void sendMemoryBlock(byte address, int subcommand, byte[] data, MPT5 device) {
		byte[] payload = new byte[data.length + 9];
		payload[0]= address;
		payload[7] = (byte) (subcommand >> 8);
		payload[8] = (byte) subcommand;
		for (int i = 0; i < data.length; i++) payload[i + 9] = data[i];
		sendCommand(CommandCode.WRITE_BMP_AND_UT_REQ, 0, payload, device);
	}

	static void sendPrintMemoryRequest(MPT5 device) {
		sendCommand(CommandCode.PRINT_EXTERNAL_PRINT_MEMORY_REQ, 0, null, device);
	}

	/**
	 * Reads a big-endian unsigned registration number from the two bytes after i and treats the
	 * rest up to counter as payload. Only number 2017 is acted on, by passing the payload to the
	 * identification parser; any other number is dropped.
	 */
	static void handleTaxameterAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		int registrationNumber = response.get(i + 1) & 0xFF;
		registrationNumber *= 256;
		registrationNumber += response.get(i + 2) & 0xFF;
		byte[] payload = new byte[counter - i - 3];
		for (int j = i + 3; j < counter; j++) payload[j - i - 3] = response.get(j);
		if (registrationNumber == 2017) {
			device.identification.parseIdentification(payload, 2);
		}
	}

	static void sendRideText(byte[] payload, MPT5 device) {
		sendCommand(CommandCode.SET_START_END_RIDE_TEXT_REQ, 0, payload, device);
	}

	/**
	 * command is the byte just before the taxameter data, and 0x05 and 0x15 are the only values
	 * handled. Returns false on every path.
	 */
	static boolean routeMessage(ArrayList<Byte> response, int command, int counter, byte b, int i, Handler mainHandler, MPT5 device) {
		switch (command) {
			case 0x05:
				handleTaxameterAnswer(response, counter, i, device);
			break;
			case 0x15:
				handleRecordMessage(response, counter, i, device);
			break;
			default:
				return false;
		}
		return false;
	}

	/**
	 * Byte i is the module, byte i+1 the record number, and the rest up to counter is the record
	 * payload.
	 */
	static void handleRecordMessage(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		byte module = response.get(i);
		byte recnum = response.get(i + 1);
		byte[] payload = new byte[counter - i - 2];
		for (int j = i + 2; j < counter; j++)
			payload[j - i - 2] = response.get(j);
		device.driveStatisticsRequest.onResponse(module, recnum, payload);
	}

	/**
	 * command must be a valid CommandCode ordinal, since it indexes the values array directly. For
	 * taxameter answers the byte before i is the sub-command, and the data starts one byte later.
	 * Returns false on every path.
	 */
	static boolean dispatch(ArrayList<Byte> response, int command, int counter, byte frameDescription, int i, Handler mainHandler, MPT5 device) {
		switch (CommandCode.copyValues()[command]) {
			case PARAM_VALUE_GET_ANSWER:
				handleParamValueAnswer(response, counter, i, device);
			break;
			case READ_LIST_ROW_ANSWER:
				handleListRowAnswer(response, counter, i, device);
			break;
			case SET_ACTUAL_TARIFF_ANSWER:
				handleActualTariff(response, counter, i, device);
			break;
			case GET_LIST_INFO_ANSWER:
				handleListInfoAnswer(response, counter, i, device);
			break;
			case TAXAMETER_ANSWER:
				routeMessage(response, response.get(i - 1), counter, frameDescription, i + 1, mainHandler, device);
			break;
			case PRINT_INTERNAL_PRINT_SET_ANSWER:
				handlePrintSetAnswer(response, counter, i, device);
			break;
			case PRINT_EXTERNAL_PRINT_MEMORY_ANWER:
				handlePrintMemoryAnswer(response, counter, i, device);
			break;
			case WRITE_BMP_AND_UT_ANSWER:
				handleBmpAnswer(response, counter, i, device);
			break;
			case SYSTEM_ERROR_EVENT:
				handleSystemError(response, counter, i, device);
			break;
			case OTHER_EVENT:
				handleOtherEvent(response, counter, i, device);
			break;
			case START_CONTRACT_JOURNEY_ANSWER:
				handleContractStart(response, counter, i, device);
			break;
			default:
			return false;
		}
		return false;
	}

	/**
	 * The byte at i is skipped. The parameter id is big-endian unsigned in the next two bytes,
	 * e.g. 0x01, 0x2C gives 300.
	 */
	static void handleParamValueAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		int param_id = response.get(i + 1) & 0xFF;
		param_id *= 256;
		param_id += response.get(i + 2) & 0xFF;
		byte[] payload = new byte[counter - i - 3];
		for (int j = i + 3; j < counter; j++) payload[j - i - 3] = response.get(j);

		device.parameterRequester.setParam(param_id, payload);
	}

	static void handlePrintSetAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		device.printSets.finishWithError(response.get(i));
	}

	static void handlePrintMemoryAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		device.printUserTask.onPrintFailed(response.get(i));
	}

	static void handleBmpAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		device.memories.setStateFromResult(response.get(i));
	}

	static void handleSystemError(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		byte module = response.get(i + 1);
		byte error = response.get(i + 2);
		// The range check keeps the module byte a valid index into ModuleIDs_t before values() is
		// indexed. Only printer errors are forwarded.
		if (module < 0 || module > ModuleIDs_t.LAST_MODULE_ID.ordinal()) return;
		switch (ModuleIDs_t.values()[module]) {
			case PRINT_MODULE_ID:
				device.printUserTask.onPrinterStatus(error);
			break;
		}
	}

	static void handleOtherEvent(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		byte eventCode = response.get(i);
		// Bounds the event code so it can index EventCode. LAST_ITEM passes the check but matches
		// no case, so only PRINT_TASK_FINISHED has an effect.
		if (eventCode < 0 || eventCode > EventCode.LAST_ITEM.ordinal()) return;
		switch (EventCode.copyValues()[eventCode]) {
			case PRINT_TASK_FINISHED:
				device.printUserTask.markCompleted();
			break;
		}
	}

	static void handleContractStart(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		device.fixedPriceJourney.handleResult(response.get(i));
	}

	/**
	 * Row header: status at i, the list number in the two bytes after it, then the parameter id in
	 * the next two bytes.
	 */
	static void handleListRowAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		byte status = response.get(i);
		int list = response.get(i + 1);
		list = list * 256 + response.get(i + 2);
		int param_id = response.get(i + 3);
		param_id = param_id * 256 + (response.get(i + 4) & 0xFF);
		byte[] payload;
		// On CZ devices the row data starts right after the parameter id.
		if (device.deviceModel == MPT5.DeviceModel.CZ) {
			payload = new byte[counter - i - 5];
			for (int j = i + 5; j < counter; j++) payload[j - i - 5] = response.get(j);
		} else {
			// Other models carry one extra byte before the row data
			byte set = response.get(i + 5);
			payload = new byte[counter - i - 6];
			for (int j = i + 6; j < counter; j++) payload[j - i - 6] = response.get(j);
		}

		// The list number picks the receiver. Lists outside 0 to 6, and list 6 on non-CZ models,
		// are ignored.
		switch (list) {
			case 0:
				device.taxiIdRequest.onResponse(status, param_id, payload);
			break;
			case 1:
				device.decimalParameter.onResponse(status, param_id, payload);
			break;
			case 2:
				device.integerParameter.onResponse(status, param_id, payload);
			break;
			case 3:
				device.balanceInfoModule.parseBalanceInfo(status, param_id, payload);
			break;
			case 4:
				device.driverInfoRequest.onResponse(status, param_id, payload);
			break;
			case 5:
				device.textParameter.onResponse(status, param_id, payload);
			break;
			case 6:
				if (device.deviceModel == MPT5.DeviceModel.CZ)
					device.receiptListModule.parseReceiptRecord(status, param_id, payload);
			break;
		}
	}

	static void handleListInfoAnswer(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		byte status = response.get(i);
		int list = response.get(i + 1);
		list = list * 256 + response.get(i + 2);
		byte[] payload = new byte[counter - i - 3];
		for (int j = i + 3; j < counter; j++) payload[j - i - 3] = response.get(j);

		// Only list 6 on a CZ device has a consumer; other list info answers are read and
		// discarded.
		if ((list == 6) && (device.deviceModel == MPT5.DeviceModel.CZ)) {
			device.receiptListModule.parseTariffBlock(status, payload);
		}
	}

	static void handleActualTariff(ArrayList<Byte> response, int counter, int i, MPT5 device) {
		byte status = response.get(i);
		device.smartTariffModule.setStatus(status);
	}

	/**
	 * Ordinals are the event codes sent by the device, so the order of the constants must not
	 * change.
	 */
	enum EventCode {
		EVENT_RESERVED,
		PRINT_TASK_FINISHED,
		LAST_ITEM;

		public static EventCode[] copyValues() {
			return values().clone();
		}
	}

	/**
	 * Each constant's ordinal is its command number on the wire, used both for sending in
	 * sendCommand and for decoding in dispatch. Constants must therefore not be reordered,
	 * inserted or removed unless the device protocol changes to match.
	 */
	enum CommandCode {
		UNKNOW_COMMAND_ANSWER,
		PARAM_VALUE_GET_REQ,
		PARAM_VALUE_GET_ANSWER,
		PARAM_VALUE_SET_REQ,
		PARAM_VALUE_SET_ANSWER,
		PARAM_LIMITS_GET_REQ,
		PARAM_LIMITS_GET_ANSWER,
		TAXIMETER_REQUEST,
		TAXAMETER_ANSWER,
		WRITE_REC_TEMP_HEAD_REQ,
		WRITE_REC_TEMP_HEAD_ANSWER,
		STORE_REC_HEAD_REQ,
		STORE_REC_HEAD_ANSWER,
		WRITE_BMP_AND_UT_REQ,
		WRITE_BMP_AND_UT_ANSWER,
		SET_LIST_WP_FLAG_REQ,
		SET_LIST_WP_FLAG_ANSWER,
		ERASE_LIST_REQ,
		ERASE_LIST_ANSWER,
		WRITE_LIST_ROW_REQ,
		WRITE_LIST_ROW_ANSWER,
		READ_LIST_ROW_REQ,
		READ_LIST_ROW_ANSWER,
		WRITE_LIST_CELL_REQ,
		WRITE_LIST_CELL_ANSWER,
		READ_LIST_CELL_REQ,
		READ_LIST_CELL_ANSWER,
		WRITE_LIST_COLUMN_REQ,
		WRITE_LIST_COLUMN_ANSWER,
		READ_LIST_COLUMN_REQ,
		READ_LIST_COLUMN_ANSWER,
		WRITE_LIST_NAME_REQ,
		WRITE_LIST_NAME_ANSWER,
		READ_LIST_NAME_REQ,
		READ_LIST_NAME_ANSWER,
		GET_LIST_INFO_REQ,
		GET_LIST_INFO_ANSWER,
		READ_LIST_ROW_RANGE_REQ,
		READ_LIST_ROW_RANGE_ANSWER,
		READ_LIST_ROW_RANGE_EVENT,
		GET_DYNAMIC_DATA_ARRAY_INFO_REQ,
		GET_DYNAMIC_DATA_ARRAY_ANSWER,
		READ_DYNAMIC_DATA_ARRAY_ITEMS_REQ,
		READ_DYNAMIC_DATA_ARRAY_ITEMS_ANSWER,
		READ_DYNAMIC_DATA_ARRAY_ITEMS_DATA_EVENT,
		PRINT_SELECTED_PRINT_TASK_TO_FILE_REQ,
		PRINT_SELECTED_PRINT_TASK_TO_FILE_ANSWER,
		PRINT_TASK_FILE_DATA_EVENT,
		DRIVER_LOGIN_REQ,
		DRIVER_LOGIN_ANSWER,
		DRIVER_LOGOUT_REQ,
		DRIVER_LOGOUT_ANSWER,
		INVENTORY_RESET_REQ,
		INVENTORY_RESET_ANSWER,
		RESERVED_1,
		RESERVED_2,
		PRINT_EXTERNAL_PRINT_MEMORY_REQ,
		PRINT_EXTERNAL_PRINT_MEMORY_ANWER,
		RESTORE_FACTORY_SETTINGS_REQ,
		RESTORE_FACTORY_SETTINGS_ANSWER,
		REGIME_PRIVATE_CHANGE_STATUS_REQ,
		REGIME_PRIVATE_CHANGE_STATUS_ANSWER,
		GET_IDENTIFICATION_REQ,
		GET_IDENTIFICATION_ANSWER,
		READ_REC_SPECIFIC_HEAD_REQ,
		READ_REC_SPECIFIC_HEAD_ANSWER,
		READ_BMP_AND_UT_REQ,
		READ_BMP_AND_UT_ANSWER,
		FP5_RESET_REQ,
		FP5_RESET_ANSWER,
		AUTHORIZE_GET_PASWORD_REQ,
		AUTHORIZE_GET_PASWORD_ANSWER,
		AUTHORIZE_KEY_REQ,
		AUTHORIZE_KEY_ANSWER,
		SET_GPS_POSITION_REQ,
		SET_GPS_POSITION_ANSWER,
		SET_START_END_RIDE_TEXT_REQ,
		SET_START_END_RIDE_TEXT_ANSWER,
		SYSTEM_WAKEUP_REQ,
		SYSTEM_WAKEUP_EVENT,
		SYSTEM_OFF_EVENT,
		READ_LIST_ROW_EVENT,
		SYSTEM_ERROR_EVENT,
		PRINT_INTERNAL_PRINT_SET_REQ,
		PRINT_INTERNAL_PRINT_SET_ANSWER,
		OTHER_EVENT,
		START_CONTRACT_JOURNEY_REQ,
		START_CONTRACT_JOURNEY_ANSWER,
		SET_ACTUAL_TARIFF_REQ,
		SET_ACTUAL_TARIFF_ANSWER,
		ERASE_MEMORY_MODULE_REQ,
		ERASE_MEMORY_MODULE_ANSWER;

		public static CommandCode[] copyValues() {
			return values().clone();
		}
	}

}
