package com.telbelia.sdk.mpos.util;

import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

/**
 * A class responsible for logging content of ARP messages sent or received.
 */
public class Logger {

	/**
	 * Printed as IN or OUT before both the content and hex parts.
	 */
	private enum Direction {
		IN,
		OUT
	}

	/**
	 * Produces a newline, the direction and message.dump(), a blank line, then the direction again
	 * with the hex of the raw bytes once trailing zeros are removed.
	 */
	private static String buildLogLine(Direction direction, ArpMessage message, byte[] rawBytes) {
		final byte[] trimmedRawBytes = trimTrailingZeros(rawBytes);

		StringBuilder header = buildHeader(direction, message);
		final StringBuilder builder = header.append(direction).append(' ')
				.append("hex:") //$NON-NLS-1$
				.append(ArpUtils.toHex(trimmedRawBytes));

		return builder.toString();
	}

	private static StringBuilder buildHeader(Direction direction, ArpMessage message) {
		return new StringBuilder()
				.append('\n')
				.append(direction)
				.append(' ')
				.append("content:") //$NON-NLS-1$
				.append(message.dump())
				.append('\n').append('\n');
	}

	public static void logIn(ArpMessage message, byte[] rawBytes) {
		final String logLine = buildLogLine(Direction.IN, message, rawBytes);
		Log2.debug("Logger",logLine);
	}

	/**
	 * Drops only trailing zero bytes and keeps interior ones: {01, 00, 02, 00, 00} scans back to
	 * index 2, steps i to 3 and copies three bytes. An all-zero or empty array leaves i at -1,
	 * which is clamped to 0 for an empty result.
	 */
	private static byte[] trimTrailingZeros(byte[] src) {
		int i = src.length - 1;
		for ( ; i >= 0; i--) {
			if ((src[i] & 0xff) != 0) {
				++i;
				break;
			}
		}
		// no non-zero byte found: result is empty
		if (i < 0) {
			i = 0;
		}
		byte[] dst = new byte[i];
		System.arraycopy(src, 0, dst, 0, i);
		return dst;
	}

	public static void logOut(ArpMessage message, byte[] rawBytes) {
		final String logLine = buildLogLine(Direction.OUT, message, rawBytes);
		Log2.debug("Logger",logLine);
	}


}
