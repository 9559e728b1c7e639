/*
 * Static helpers shared across the SDK: two-stage executor shutdown, a bounded sleep that can end
 * early when a flag clears, closing streams and sockets while logging close errors instead of
 * throwing them, and string checks and cleaning. No state is kept apart from the log tag.
 */
package com.telbelia.sdk.mpos.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.text.Normalizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommonUtils {

	private static final String TAG = Log2.shortTagOf(CommonUtils.class);

	/**
	 * Waits up to awaitTimeInSeconds for queued tasks, then interrupts running ones and waits the
	 * same time again, so the total wait can reach twice that value; a null pool is ignored.
	 */
	public static void shutdownPool(int awaitTimeInSeconds, ExecutorService pool) {
		if (pool == null) {
			return;
		}

		pool.shutdown(); // Disable new tasks from being submitted

		try {
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(awaitTimeInSeconds, TimeUnit.SECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!pool.awaitTermination(awaitTimeInSeconds, TimeUnit.SECONDS)) {
					Log2.error(TAG,"Pool did not terminate");
				}
			}
		}
		catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sleeps up to timeout milliseconds measured from entry, re-sleeping for the remaining time
	 * only while time remains and cancelIndicator is true. An interrupt is caught so the wait goes
	 * on, and the thread's interrupt flag is restored before returning.
	 */
	public static void sleepUnlessCancelled(long timeout, AtomicBoolean cancelIndicator) {
		long timeoutCountdown = timeout;
		long startTime = System.currentTimeMillis();
		boolean interrupted = false;
		do {
			try {
				Thread.sleep(timeoutCountdown);
			}
			catch (InterruptedException e) {
				interrupted = true;
			}
			timeoutCountdown = (startTime + timeout) - System.currentTimeMillis();
		} while (timeoutCountdown > 0 && cancelIndicator.get());

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		}
		catch (IOException ex) {
			Log2.error(TAG,"Unable to close the closeable properly", ex);
		}
	}

	public static void closeSocket(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		}
		catch (IOException e) {
			Log2.error(TAG,"Unable to close the socket properly", e);
		}
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Returns true only for a non-empty string whose every char is at most 0xFF; the first wider
	 * char is logged as a warning.
	 */
	public static boolean isLatin1(String terminalIP) {
		if (terminalIP == null || terminalIP.isEmpty()) {
			return false;
		}
		final char[] chars = terminalIP.toCharArray();
		for (char aChar : chars) {
			if (aChar > 0xFF) {
				Log2.warn(TAG, "TerminalID '" + terminalIP + "' contains unsupported character '" + aChar + "' (ascii code="+(int)aChar+")");
				return false;
			}
		}
		return true;
	}

	/**
	 * Crude sanitiser. Limits length, converts to ASCII or removes relentlessly.
	 */
	public static String sanitize(String str) {
		if (str == null) {
			return "";
		}
		try {
			// Truncation comes before normalisation, so the 20-char limit counts input chars, not
			// decomposed ones.
			if (str.length() > 20) {
				str = str.substring(0, 20);
			}
			str = Normalizer.normalize(str, Normalizer.Form.NFD);
			str = str.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");

			String result = "";
			for (char aChar : str.toCharArray()) {
				// Keeps only printable ASCII, 0x20 to 0x7E, so once the combining marks are
				// stripped "Café" becomes "Cafe".
				if (aChar < 0x7F && aChar > 0x1F) {
					result += aChar;
				}
			}
			return result;
		} catch (Exception e){
			return "";
		}
	}
}
