/*
 * Turns bytes read from a printer connection into reply messages for a separate handler, driven by
 * a numeric state that names the request whose answer is awaited. handleMessage receives
 * connection events. For read events it first lets parseStatus take off a leading four-byte status
 * block, then passes the rest to dispatchData. dispatchData gathers bytes in receiveBuffer until
 * the current state's expected frame is complete, then posts a result, may write follow-up
 * commands through the connection, and moves the state on. State 0 treats incoming bytes as
 * magnetic stripe card data, and setState discards any partial data when a new request starts.
 */
package com.bixolon.printer.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.printer.Printer;
import com.bixolon.printer.codec.PacketParser;
import com.bixolon.printer.codec.SettingCodes;
import com.bixolon.printer.codec.TextEncoder;
import com.bixolon.printer.util.ByteUtils;
import com.bixolon.printer.util.CommandConstants;
import com.bixolon.printer.util.FontLoader;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * @file PrinterHandler.java
 * 
 * @brief Handles messages from the printer connection and forwards the
 *        results to the reply handler
 */
public final class PrinterHandler extends Handler {
	/**
	 * Read once from Printer.DEBUG when the class loads; it only gates the log output below.
	 */
	private static final boolean debugEnabled = Printer.DEBUG;

	/**
	 * @brief Target we send status to
	 */
	private Handler replyHandler;

	/**
	 * Status bytes assumed before the printer reports any.
	 */
	private final byte[] defaultStatus = { 0x10, 0x00, 0x00, 0x0F };

	/**
	 * Status bits collected while querying the printer status.
	 */
	private int statusBits;

	/**
	 * Last status bytes received from the printer.
	 */
	private byte[] lastStatus = new byte[4];

	/**
	 * Connection settings and status information
	 */
	private PrinterConnection printer;

	/**
	 * @brief Current process awaiting a printer response
	 */
	private int state;

	/**
	 * Setting bytes read back before the code page is changed.
	 */
	private byte[] pendingData;

	/**
	 * Buffer in which we collect incoming data until we receive a complete
	 * response
	 */
	private ByteBuffer receiveBuffer;

	/**
	 * @brief Parser for magnetic stripe card data
	 */
	private PacketParser parser;

	/**
	 * Used only to read font asset files while handling state 11.
	 */
	private Context context;

	/**
	 * Runs on the calling thread's looper. State 0 means unsolicited bytes are parsed as card
	 * tracks. lastStatus starts equal to defaultStatus, so a first status block identical to it
	 * produces no report. The 1024-byte buffer holds one pending response at a time.
	 */
	public PrinterHandler(PrinterConnection printer, Context context, Handler handler) {
		this.printer = printer;
		this.context = context;
		this.replyHandler = handler;
		this.state = 0;

		this.parser = new PacketParser();

		for (int i = 0; i < lastStatus.length; i++) {
			lastStatus[i] = defaultStatus[i];
		}

		receiveBuffer = ByteBuffer.allocate(1024);
	}

	/**
	 * Same setup as the other constructor, but messages are handled on the given looper.
	 */
	public PrinterHandler(PrinterConnection printer, Context context, Handler handler, Looper looper) {
		super(looper);
		this.printer = printer;
		this.context = context;
		this.replyHandler = handler;
		this.state = 0;

		this.parser = new PacketParser();

		for (int i = 0; i < lastStatus.length; i++) {
			lastStatus[i] = defaultStatus[i];
		}

		receiveBuffer = ByteBuffer.allocate(1024);
	}

	/**
	 * A block counts as status only when at least four bytes arrived, byte 1 is 0x00 and byte 3 is
	 * 0x0F. It returns true for any such block, even an unchanged one, so the caller always strips
	 * those four bytes. A report goes out only when the block differs from lastStatus.
	 */
	private boolean parseStatus(byte[] buffer, int len) {
		if (len >= 4 && buffer[1] == 0x00 && buffer[3] == 0x0F) {
			// The four bytes are copied, so later reads into the same buffer cannot alter the
			// stored status.
			final byte[] status = ByteUtils.subArray(buffer, 0, 4);

			if (!Arrays.equals(status, lastStatus)) { // If there are any changes
				lastStatus = status;

				int msg = 0;

				// Bits 0x08, 0x20 and 0x40 of byte 0 are passed through at the same positions.
				if ((lastStatus[0] & 0x08) == 0x08) {
					msg |= 0x08;
				}
				if ((lastStatus[0] & 0x20) == 0x20) {
					msg |= 0x20;
				}
				if ((lastStatus[0] & 0x40) == 0x40) {
					msg |= 0x40;
				}

				if ((lastStatus[1] & 0x20) == 0x20) {
					msg |= 0x02;
				}

				if ((lastStatus[1] & 0x40) == 0x40) {
					msg |= 0x04;
				}

				// Byte 2 counts only when both 0x0C bits are set. Example: {0x18,0x00,0x0C,0x0F}
				// gives 0x08 from byte 0, then 0x0C, so msg is 0x0C.
				if ((lastStatus[2] & 0x0C) == 0x0C) {
					msg |= 0x0C;
				}

				// what 2, arg1 6, arg2 the mapped bits, obj the connection id.
				replyHandler.obtainMessage(
						2, 6, msg, printer.getConnectionId())
						.sendToTarget();
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns to card reading and restores the default status, so the next status block is
	 * compared against defaults. receiveBuffer is left as it is.
	 */
	void resetState() {
		this.state = 0;

		for (int i = 0; i < lastStatus.length; i++) {
			lastStatus[i] = defaultStatus[i];
		}
	}

	/**
	 * Clearing here keeps bytes left from an earlier exchange from being mixed into the response
	 * to the new request.
	 */
	void setState(int state) {
		this.state = state;

		((Buffer) receiveBuffer).clear();
	}

	public void dispatchData(byte[] data)
	{
		// The listed states inspect only the chunk just delivered, so nothing is added to the
		// buffer for them and a reply split across reads is not reassembled.
		switch (state) {
			// These processes evaluate the raw data only
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
			case 19:
			case 20:
			case 25:
				break;
			default:
				// On overflow the collected bytes are discarded and the chunk is stored alone. A
				// chunk longer than 1024 bytes overflows again, and that exception leaves the
				// method.
				try {
					receiveBuffer.put(data);
				} catch (BufferOverflowException e) {
					e.printStackTrace();
					((Buffer) receiveBuffer).clear();
					receiveBuffer.put(data);
				}
				break;
		}

		if (debugEnabled) {
			Log.d("PrinterHandler", "dispatchMessage(" + ByteUtils.toHex(data) + ")");
			Log.d("PrinterHandler", "CurrentProcess: " + state + ", ReceiveBuffer: " + ByteUtils.toHex(ByteUtils.subArray(receiveBuffer.array(), 0, receiveBuffer.position())));
		}

		switch (state) {
			// Magnetic stripe card tracks
			case 0: {
				// The whole buffer is parsed again on every read. False means the tracks are
				// incomplete, and returning here skips the final clear so the bytes stay for the
				// next read.
				if (!parser.parse(ByteUtils.subArray(receiveBuffer.array(), 0, receiveBuffer.position()))) {
					return;
				}

				Message msg = obtainMessage(2, 23, -1, printer.getConnectionId());
				Bundle args = new Bundle();
				// Indexes 0 to 2 are read, so getBlocks must return at least three entries. An
				// empty entry is still stored under its key.
				byte[][] tracks = parser.getBlocks();
				args.putByteArray("msr_track1", tracks[0]);
				args.putByteArray("msr_track2", tracks[1]);
				args.putByteArray("msr_track3", tracks[2]);
				msg.setData(args);
				replyHandler.sendMessage(msg);

				break;
			}

			// _BIXOLON message
			case 1: {
				// The buffer is decoded with the platform charset and trimmed. The method waits
				// until the marker text appears anywhere in it.
				String res = new String(receiveBuffer.array(), 0, receiveBuffer.position()).trim();

				if (res.indexOf("_BIXOLON") < 0) {
					return;
				}

				state = 0;

				Message msg = replyHandler.obtainMessage(8, printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			// Printer status, first byte
			case 3:
				// Any other length is ignored, and the state stays 3 until a single byte arrives.
				if (data.length != 1) {
					return;
				}

				// Bits 0x04, 0x08, 0x20 and 0x40 are OR-ed into statusBits, which carries them
				// over to the second byte.
				if ((data[0] & 0x04) == 0x04) {
					statusBits |= 0x04;
				}

				if ((data[0] & 0x08) == 0x08) {
					statusBits |= 0x08;
				}

				if ((data[0] & 0x20) == 0x20) {
					statusBits |= 0x20;
				}

				if ((data[0] & 0x40) == 0x40) {
					statusBits |= 0x40;
				}

				// Both the local state and the connection move to 4, so the next single byte is
				// read as the second status byte.
				state = 4;
				printer.setState(4, 0);

				return;

			// Printer status, second byte
			case 4:
				if (data.length != 1) {
					return;
				}

				// Only the two bits together count. Example: a first byte 0x0C and a second byte
				// 0x60 report arg2 0x6C.
				if ((data[0] & 0x60) == 0x60) {
					statusBits |= 0x60;
				}

				state = 0;
				replyHandler.obtainMessage(
						2, 2, statusBits,
						printer.getConnectionId()).sendToTarget();
				// Zeroed after the report so the next query starts from no bits.
				statusBits = 0;

				return;

			// Printer id
			case 5: {
				// The frame must start with 0x5F and end with 0x00. Until then the bytes stay
				// buffered.
				if (receiveBuffer.get(0) != 0x5F
						|| receiveBuffer.get(receiveBuffer.position() - 1) != 0x00) {
					return;
				}

				state = 0;

				// Sized to the frame minus its leading byte. Slots the loop leaves as zero are
				// removed by trim, because trim drops characters up to space. Example: 5F 41 42 00
				// gives "AB".
				byte[] id = new byte[receiveBuffer.position() - 1];
				for (int i = 1; receiveBuffer.get(i) != 0 && i < receiveBuffer.position(); i++) {
					id[i - 1] = receiveBuffer.get(i);
				}

				Message msg = replyHandler.obtainMessage(2, 5, -1, printer.getConnectionId());
				Bundle bundle = new Bundle();
				bundle.putString("printer_id", new String(id).trim());
				msg.setData(bundle);
				replyHandler.sendMessage(msg);

				break;
			}

			case 7: {
				if (data.length != 1) {
					return;
				}

				// arg2 is 0x04 when that bit is set in the byte, otherwise 0.
				int status = (data[0] & 0x04) != 0x04 ? 0x00 : 0x04;

				state = 0;

				Message msg = replyHandler.obtainMessage(2, 7, status, printer.getConnectionId());
				msg.sendToTarget();
				return;
			}

			case 8: {
				if (data.length != 1) {
					return;
				}

				// arg2 is 0x40 when that bit is set, otherwise 0.
				int status = (data[0] & 0x40) == 0x40 ? 0x40 : 0x00;

				state = 0;

				Message msg = replyHandler.obtainMessage(2, 8, status, printer.getConnectionId());
				msg.sendToTarget();
				return;
			}

			// Direct I/O
			case 9: {
				// Any chunk, of any length, completes the request and is passed on unchanged as
				// "direct_io".
				state = 0;

				Message msg = replyHandler.obtainMessage(
						2, 9, -1,
						printer.getConnectionId());
				Bundle args = new Bundle();

				args.putByteArray("direct_io", data);

				msg.setData(args);
				replyHandler.sendMessage(msg);

				return;
			}

			// Send font command and font data for the charset
			case 11: {
				// Waits for the three-byte acknowledgement 37 20 00 before sending the font
				// command.
				if (receiveBuffer.position() < 3
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x20
						|| receiveBuffer.get(2) != 0x00) {
					return;
				}

				// The slot sized by SEPARATOR holds the result of fontCommand, so that result must
				// fit in SEPARATOR.length bytes.
				ByteBuffer fontcommand = ByteBuffer.allocate(CommandConstants.PREFIX.length +
								CommandConstants.COMMAND_PREFIX.length +
								CommandConstants.PREFIX.length +
								CommandConstants.SEPARATOR.length +
								CommandConstants.TRAILER.length +
								CommandConstants.TERMINATOR.length);

				fontcommand.put(CommandConstants.PREFIX);
				fontcommand.put(CommandConstants.COMMAND_PREFIX);
				fontcommand.put(CommandConstants.PREFIX);
				fontcommand.put(TextEncoder.fontCommand(
						printer.getCharset(), true));
				fontcommand.put(CommandConstants.TRAILER);
				fontcommand.put(CommandConstants.TERMINATOR);

				printer.write(fontcommand.array(), false);

				String folder = null;

				// The model code picks the asset subfolder. Unlisted models leave folder null.
				switch (printer.getModelCode()) {
					case 310:
					case 312:
						folder = "st";
						break;
					case 330:
					case 350:
					case 1032:
					case 35072:
					case 35272:
						folder = "nec";
						break;
					case 1002:
					case 35025:
						folder = "rx";
						break;
					default:
						break;
				}

				int charset = printer.getCharset();

				// Only charsets 124 to 127 upload a font file. Example: model 310 with charset 127
				// reads "st/shift_jis.bin", runs it through FontLoader.parseFont and writes the
				// result.
				switch (charset) {
					case 124:
					case 125:
					case 126:
					case 127: {
						String file = folder + "/";

						switch (charset) {
							case 127:
								file += "shift_jis.bin";
								break;
							case 125:
								file += "big5.bin";
								break;
							case 126:
								file += "gb2312.bin";
								break;
							case 124:
								file += "ks5601.bin";
								break;
						}

						printer.write(FontLoader.parseFont(
								ByteUtils.readAsset(context, file)), false);

						break;
					}
					default:
						break;
				}

				// The next step waits for the printer to confirm the upload.
				state = 13;
				printer.setState(13, 0);
				break;
			}

			case 13: {
				// Waits for a frame that starts with 0x5F and ends with 0x00, then reports
				// completion as what 3, arg1 11.
				if (receiveBuffer.get(0) != 0x5F
						|| receiveBuffer.get(receiveBuffer.position() - 1) != 0) {
					return;
				}

				state = 0;

				Message msg = replyHandler.obtainMessage(
						3, 11,
						-1, printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			// Query printer mode
			case 14: {
				// A settings frame is 11 bytes: 37 21, eight setting bytes at offsets 2 to 9, and
				// 00 at offset 10.
				if (receiveBuffer.position() < 11
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x21
						|| receiveBuffer.get(10) != 0x00) {
					return;
				}

				// Bytes 2 to 9 are copied and decoded into the mode value reported in arg2.
				ByteBuffer statusBuffer = ByteBuffer.allocate(8);
				statusBuffer.put(receiveBuffer.array(), 2, 8);

				Message msg = replyHandler.obtainMessage(
						2,
						14,
						SettingCodes.decodeMode(statusBuffer.array()),
						printer.getConnectionId());
				msg.sendToTarget();

				state = 0;
				break;
			}

			// Change printer status
			case 15:
				// A two-step exchange. The settings frame updates the stored status and is
				// acknowledged, while the state stays 15. Then exactly 37 20 00 triggers writing
				// the new settings and returns to state 0.
				if (receiveBuffer.position() >= 11
						&& receiveBuffer.get(0) == 0x37 && receiveBuffer.get(1) == 0x21
						&& receiveBuffer.get(10) == 0x00) {
					// Send ACK
					ByteBuffer statusBuffer = ByteBuffer.allocate(8);
					statusBuffer.put(receiveBuffer.array(), 2, 8);
					printer.setStatus(
							SettingCodes.decodeStatus(statusBuffer.array()));
					printer.write(CommandConstants.ACK, false);
				} else if (receiveBuffer.position() == 3
						&& receiveBuffer.get(0) == 0x37
						&& receiveBuffer.get(1) == 0x20
						&& receiveBuffer.get(2) == 0x00) {
					// The size PREFIX + 8 + 1 + TERMINATOR expects buildSettings to return nine
					// bytes.
					ByteBuffer settingsCommand = ByteBuffer.allocate(
							CommandConstants.PREFIX.length +
							8 + 1 +
							CommandConstants.TERMINATOR.length);

					settingsCommand.put(CommandConstants.PREFIX);
					settingsCommand.put(SettingCodes.buildSettings(
							1, printer.getSettingX(),
							printer.getSettingY()));
					settingsCommand.put(CommandConstants.TERMINATOR);

					printer.write(settingsCommand.array(), false);

					state = 0;
				} else {
					return;
				}

				break;

			// Same frame check as state 14, but the decoded status is reported in arg2.
			case 16: {
				if (receiveBuffer.position() < 11
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x21
						|| receiveBuffer.get(10) != 0x00) {
					return;
				}

				state = 0;

				ByteBuffer statusBuffer = ByteBuffer.allocate(8);
				statusBuffer.put(receiveBuffer.array(), 2, 8);

				Message msg = replyHandler.obtainMessage(
						2, 16,
						SettingCodes.decodeStatus(statusBuffer.array()),
						printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			// Change printer settings
			case 17:
				// Same exchange as state 15, but the frame is decoded as a mode and stored with
				// setMode. Here the acknowledgement only needs to be at least three bytes.
				if (receiveBuffer.position() >= 11
						&& receiveBuffer.get(0) == 0x37 && receiveBuffer.get(1) == 0x21
						&& receiveBuffer.get(10) == 0x00) {
					// Send ACK
					ByteBuffer statusBuffer = ByteBuffer.allocate(8);
					statusBuffer.put(receiveBuffer.array(), 2, 8);
					printer.setMode(SettingCodes.decodeMode(statusBuffer.array()));
					printer.write(CommandConstants.ACK, false);
				} else if (receiveBuffer.position() >= 3
						&& receiveBuffer.get(0) == 0x37 && receiveBuffer.get(1) == 0x20
						&& receiveBuffer.get(2) == 0x00) {
					ByteBuffer settingsCommand = ByteBuffer.allocate(CommandConstants.PREFIX.length +
									8 + 1 + CommandConstants.TERMINATOR.length);

					settingsCommand.put(CommandConstants.PREFIX);
					settingsCommand
							.put(SettingCodes.buildSettings(
									1, printer.getSettingX(),
									printer.getSettingY()));
					settingsCommand.put(CommandConstants.TERMINATOR);

					printer.write(settingsCommand.array(), false);

					state = 0;
				} else {
					return;
				}

				break;

			// NV image key codes, given as pairs of decimal digits
			case 18: {
				// The frame is 37 72 40, then ASCII digit pairs, then a 00 terminator.
				if (receiveBuffer.position() < 4
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x72
						|| receiveBuffer.get(2) != 0x40
						|| receiveBuffer.get(receiveBuffer.position() - 1) != 0x00) {
					return;
				}

				state = 0;

				// The single byte 0x06 is written as an acknowledgement before the codes are
				// parsed.
				printer.write(new byte[] { 0x06 }, false);

				ArrayList<Integer> list = new ArrayList<>();

				// Each pair becomes a number from its two ASCII digits. Example: 30 31 31 32 gives
				// 1 and 12. Non-digit bytes give values outside 0 to 99.
				for (int i = 3; i < receiveBuffer.position() - 1 && receiveBuffer.get(i) != 0x00; i += 2) {
					list.add((receiveBuffer.get(i) - 0x30) * 10 +
							(receiveBuffer.get(i + 1) - 0x30));
				}

				Message msg = replyHandler.obtainMessage(
						2, 18, -1,
						printer.getConnectionId());

				// With no codes, the message is sent without a bundle.
				if (list.size() > 0) {
					int[] array = new int[list.size()];

					for (int i = 0; i < array.length; i++) {
						array[i] = list.get(i);
					}

					Arrays.sort(array);

					Bundle bundle = new Bundle();
					bundle.putIntArray("nv_image_key_codes", array);
					msg.setData(bundle);
				}

				replyHandler.sendMessage(msg);

				break;
			}

			// Any chunk completes the request and is reported as what 3, arg1 19.
			case 19: {
				state = 0;

				Message msg = replyHandler.obtainMessage(
						3, 19,
						-1, printer.getConnectionId());
				msg.sendToTarget();
				return;
			}

			// Any chunk completes the request and is reported as what 3, arg1 20.
			case 20: {
				state = 0;

				Message msg = replyHandler.obtainMessage(
						3, 20,
						-1, printer.getConnectionId());
				msg.sendToTarget();
				return;
			}

			// Model name after connecting
			case 22: {
				// Accepts either a 5F ... 00 frame or any text that contains "300". This finishes
				// the model query that handleMessage sends after connecting.
				String model = new String(receiveBuffer.array(), 0, receiveBuffer.position()).trim();
				if ((receiveBuffer.get(0) != 0x5F || receiveBuffer
						.get(receiveBuffer.position() - 1) != 0x00)
						&& model.indexOf("300") < 0) {
					return;
				}

				// The connected notification (what 1, arg1 2) reaches the reply handler only when
				// the model matches. Otherwise the connection is restarted.
				if (printer.matchModel(model)) {
					Message msg = replyHandler.obtainMessage(
							1, 2,
							-1, printer.getConnectionId());
					msg.sendToTarget();
				} else {
					printer.reconnect();
				}

				state = 0;
				break;
			}

			case 24: {
				// The frame is four bytes: 5F, a flag, a value and 00. The value is reported
				// unsigned, and only when the flag is 1; otherwise 0 is reported.
				if (receiveBuffer.position() < 4
						|| receiveBuffer.get(0) != 0x5F || receiveBuffer.get(3) != 0x00) {
					return;
				}

				state = 0;

				int value = receiveBuffer.get(1) == 1 ? receiveBuffer.get(2) & 0xFF : 0;

				Message msg = replyHandler.obtainMessage(
						2, 24, value,
						printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			case 25: {
				if (data.length != 1) {
					return;
				}

				// arg2 is 0x20 when that bit is set, otherwise 0.
				int status = (data[0] & 0x20) != 0x20 ? 0x00 : 0x20;

				state = 0;

				Message msg = replyHandler.obtainMessage(
						2, 25,
						status, printer.getConnectionId());
				msg.sendToTarget();
				return;
			}

			// Query code page
			case 26: {
				// Also reached after state 28 writes a new setting, so the reply reports the code
				// page that results.
				if (receiveBuffer.position() < 11
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x21
						|| receiveBuffer.get(10) != 0x00) {
					return;
				}

				state = 0;

				// Bytes 2 to 9 are mapped to a code page name, sent under "code_page".
				String codePage = TextEncoder.pageNameOf(
						ByteUtils.subArray(receiveBuffer.array(), 2, 10));

				Message msg = replyHandler.obtainMessage(
						2, 26, -1,
						printer.getConnectionId());
				Bundle bundle = new Bundle();
				bundle.putString("code_page", codePage);
				msg.setData(bundle);
				replyHandler.sendMessage(msg);

				break;
			}

			// Set code page: keep the current setting bytes
			case 27:
				if (receiveBuffer.position() < 11
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x21
						|| receiveBuffer.get(10) != 0x00) {
					return;
				}

				// The current eight setting bytes are kept so that state 28 can send them back
				// with the new font command.
				pendingData = ByteUtils.subArray(receiveBuffer.array(), 2, 10);

				state = 28;
				printer.setState(28, 0);

				break;

			// Set code page: send the new setting
			case 28: {
				// Waits for 37 20 00, then writes START, the charset's font command without its
				// first byte, the kept setting bytes and END.
				if (receiveBuffer.position() < 3
						|| receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x20
						|| receiveBuffer.get(2) != 0x00) {
					return;
				}

				byte[] response = TextEncoder.fontCommand(printer.getCharset(), false);
				byte[] fontcommand = ByteUtils.subArray(response, 1, response.length);

				ByteBuffer command = ByteBuffer.allocate(CommandConstants.START.length
								+ fontcommand.length + pendingData.length
								+ CommandConstants.END.length);

				command.put(CommandConstants.START);
				command.put(fontcommand);
				command.put(pendingData);
				command.put(CommandConstants.END);

				// The state becomes 26 before the write, so the printer's reply to it is read as a
				// code page query.
				state = 26;
				printer.write(command.array(), false);

				break;
			}

			case 29: {
				// Needs exactly four bytes: 37 45, a value and 00.
				if (receiveBuffer.position() != 4 || receiveBuffer.get(0) != 0x37
						|| receiveBuffer.get(1) != 0x45
						|| receiveBuffer.get(3) != 0x00) {
					return;
				}

				// The value keeps Java's signed byte, so 0x90 is reported as -112.
				int value = receiveBuffer.get(2);
				state = 0;

				Message msg = replyHandler.obtainMessage(
						2,
						29,
						value,
						printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			case 30: {
				// Byte 1 is masked before the compare, because 0x80 read as a signed byte is -128.
				// The arg2 value stays signed.
				if (receiveBuffer.position() < 4
						|| receiveBuffer.get(0) != 0x37 || (receiveBuffer.get(1) & 0xFF)
						!= 0x80 || receiveBuffer.get(3) != 0x00) {
					return;
				}

				state = 0;

				Message msg = replyHandler.obtainMessage(
						2,
						30,
						receiveBuffer.get(2),
						printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			// Two byte value, low byte first
			case 31: {
				// Needs exactly two bytes, read low byte first. Example: 34 12 gives 0x1234, which
				// is 4660.
				if (receiveBuffer.position() != 2) {
					return;
				}

				int value = ((receiveBuffer.get(1) & 0xFF) << 8)
						| (receiveBuffer.get(0) & 0xFF);
				state = 0;

				Message msg = replyHandler.obtainMessage(
						2,
						31,
						value,
						printer.getConnectionId());
				msg.sendToTarget();

				break;
			}

			// Smart card
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38: {
				// The frame is 02 80, a length, a response byte, then payload bytes and a final
				// FF. The length counts the payload plus that footer.
				final byte SMART_CARD_RESPONSE_HEADER1 = 0x02;
				final byte SMART_CARD_RESPONSE_HEADER2 = (byte)0x80;
				final byte SMART_CARD_RESPONSE_FOOTER = (byte)0xFF;

				if (receiveBuffer.position() < 4) {
					return;
				}

				if (debugEnabled) {
					Log.d("PrinterHandler",
						"SMART_CARD_RESPONSE_HEADER1: " + SMART_CARD_RESPONSE_HEADER1 +
						", SMART_CARD_RESPONSE_HEADER2: " + SMART_CARD_RESPONSE_HEADER2 +
						", SMART_CARD_RESPONSE_FOOTER: " + SMART_CARD_RESPONSE_FOOTER +
						"\n" +
						"Header: [" + receiveBuffer.get(0) + " ," + receiveBuffer.get(1) + "]\n" +
						"Footer: " + receiveBuffer.get(receiveBuffer.position() - 1));
				}

				if (receiveBuffer.get(0) != SMART_CARD_RESPONSE_HEADER1
						|| receiveBuffer.get(1) != SMART_CARD_RESPONSE_HEADER2
						|| receiveBuffer.get(receiveBuffer.position() - 1) != SMART_CARD_RESPONSE_FOOTER) {
					return;
				}

				// Example: 02 80 03 90 AA BB FF has length 3 and position 7. That meets the 4 + 3
				// check, so the payload is AA BB and the response is 0x90.
				int dataLength = (receiveBuffer.get(2) & 0xFF);

				if (receiveBuffer.position() < 4 + dataLength) {
					return;
				}

				byte[] atr = null;

				// A length of 0 or 1 leaves no payload, and the message carries null.
				if (dataLength > 1) {
					atr = Arrays.copyOfRange(receiveBuffer.array(), 4, 4 + dataLength - 1);
				}

				int response = (receiveBuffer.get(3) & 0xFF);

				// Unlike the other replies, arg1 is the current state (33 to 38) and obj is the
				// payload, not the connection id.
				Message msg = replyHandler.obtainMessage(2, state,
						response, atr);
				msg.sendToTarget();

				if (Printer.DEBUG) {
					Log.d("PrinterHandler",
							"Data length: " + dataLength + ", "
							+ "Response: " + response + ", ATR/APDU/STAT: "
							+ ByteUtils.toHex(atr));
				}

				state = 0;
				break;
			}

			default:
				return;
		}

		((Buffer) receiveBuffer).clear();
	}

	/**
	 * Routes connection events by what. Read events feed dispatchData, and most other events are
	 * re-posted to the reply handler with the connection id.
	 */
	@Override
	public void handleMessage(Message msg) {
		Message send;

		switch (msg.what) {
			case 1: // State change; once connected, query the model
				if (debugEnabled) {
					Log.d("PrinterHandler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				}

				// After a 100 ms pause the model query is sent with state 22. The connected event
				// itself is only forwarded once state 22 accepts the model.
				if (msg.arg1 == 2) { // Connected
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					printer.sendCommand(22,
							CommandConstants.CONNECT_CMD);
				} else {
					// Any other state value is forwarded with the connection id in place of the
					// original obj.
					send = replyHandler.obtainMessage(msg.what, msg.arg1,
							msg.arg2, printer.getConnectionId());
					send.sendToTarget();
				}
				break;

			case 2:
				// construct a string from the valid bytes in the buffer
				if (msg.arg1 > 0) {
					// arg1 is the number of valid bytes and obj is the read buffer. Example: six
					// bytes that start with a status block pass only bytes 4 and 5 on.
					byte[] readBuf = (byte[]) msg.obj;

					if (debugEnabled) {
						String readMessage = new String(readBuf, 0, msg.arg1);
						Log.d(
								"PrinterHandler",
								"["
										+ msg.arg1
										+ "] MESSAGE_READ: "+ ByteUtils.toHex(ByteUtils.subArray(readBuf, 0,
																msg.arg1))
								+ "\n"
								+ "readMessage: " + readMessage);
					}

					// Did we receive a printer status response?
					if (parseStatus(readBuf, msg.arg1)) {
						// Data following the status bytes
						if (msg.arg1 > 4) {
							dispatchData(ByteUtils.subArray(readBuf, 4, msg.arg1));
						}
					} else {
						dispatchData(ByteUtils.subArray(readBuf, 0, msg.arg1));
					}

				}
				break;

			// This event counts only while state 21 is awaited. It then completes that request as
			// what 3, arg1 21, and is ignored otherwise.
			case 3:
				if (state == 21)
				{
					state = 0;
					send = replyHandler.obtainMessage(
							3,
							21, -1,
							printer.getConnectionId());
					send.sendToTarget();
				}
				break;

			// The device name is copied into a new bundle. Sending the message through the reply
			// handler delivers it there, even though it was obtained from this handler.
			case 4:
				Bundle bundle = msg.getData();
				String name = bundle.getString("device_name");
				send = obtainMessage(4,
						printer.getConnectionId());
				bundle = new Bundle();
				bundle.putString("device_name", name);
				send.setData(bundle);
				replyHandler.sendMessage(send);
				break;

			// The toast text is forwarded the same way as the device name.
			case 5:
				bundle = msg.getData();
				String status = bundle.getString("toast");
				send = obtainMessage(5,
						printer.getConnectionId());
				bundle = new Bundle();
				bundle.putString("toast", status);
				send.setData(bundle);
				replyHandler.sendMessage(send);
				break;

			// Only logged; it is never forwarded.
			case 6: {
				if (debugEnabled) {
					Log.d("PrinterHandler", (String) msg.obj);
				}
			}
			break;

			// Forwarded with the original obj and zero args, and without the connection id.
			case 7:
			case 10:
			case 11:
			case 12:
				send = replyHandler.obtainMessage(msg.what, msg.obj);
				send.sendToTarget();
				break;

			default:
				break;
		}
	}
}
