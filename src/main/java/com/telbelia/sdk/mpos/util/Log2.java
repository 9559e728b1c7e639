/*
 * Routes SDK log calls to an optional LogHandler and otherwise prints them to the console, with
 * errors going to System.err and every other level to System.out. Each public log method pads the
 * tag to 23 chars and offers the level, tag and message to the handler. It prints only if no
 * handler is set or the handler returns false. Level labels are seven chars wide so printed lines
 * align.
 */
package com.telbelia.sdk.mpos.util;

import android.util.Log;

public class Log2 {

	/**
	 * Shared by all threads and every log call; null means every message is printed to the
	 * console.
	 */
	private static LogHandler delegate = null;

	public static String tagOf(Class<?> clazz) {
		return padTag(clazz.getSimpleName());
	}

	/**
	 * Names of 23 or more chars are cut to 22, then underscores fill to 23, so "CommonUtils" (11
	 * chars) gains 12 underscores. Padding an already padded tag gives the same string, which
	 * matters because the log methods re-pad tags that tagOf already padded.
	 */
	public static String padTag(final String name) {
		int TAG_MAX_LENGTH = 23;
		String result = truncateTag(name);
		for (int i = result.length(); i < TAG_MAX_LENGTH; i++) {
			result = result.concat("_");
		}
		return result;
	}

	/**
	 * Truncates without padding, so "CommonUtils" stays 11 chars; the log methods still pad it
	 * when it is used.
	 */
	public static String shortTagOf(Class<?> clazz) {
		return truncateTag(clazz.getSimpleName());
	}

	private static String truncateTag(String name) {
		int TAG_MAX_LENGTH = 23;
		if (name.length() >= TAG_MAX_LENGTH) {
			name = name.substring(0, TAG_MAX_LENGTH - 1);
		}
		return name;
	}

	public interface LogHandler {
		/**
		 * Returns true when the message has been consumed, which suppresses the console line; the
		 * shown callers pass no params.
		 */
		boolean handle(int level, String tag, String message, Throwable throwable, Object... params);
	}


	public static void setDelegate(LogHandler instance) {
		delegate = instance;
	}

	public static void debug(final String tag, final String message) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.DEBUG, paddedTag, message, null)) {
			printLine("\u2705\ufe0f", "DEBUG__", paddedTag, message);
		}
	}

	/**
	 * Console line layout is icon, the bracketed level label, the tag, then the message.
	 */
	private static void printLine(String icon, String level, String tag, String message) {
		final String format = icon+" [" + level + "] " + tag + " " + message;
		System.out.println(format);
	}
	private static void printLine(String icon, String level, String tag, String message, Throwable throwable) {
		final String format = icon+" [" + level + "] " + tag + " " + message;
		System.out.println(format);
		throwable.printStackTrace(System.out);
	}

	public static void verbose( final String tag, final String message) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.VERBOSE, paddedTag, message, null)) {
			printLine("\u2139\ufe0f", "VERBOSE", paddedTag, message);
		}
	}

	public static void debug(final String tag, final String message, final Throwable throwable) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.DEBUG, paddedTag, message, throwable)) {
			printLine("\u2705\ufe0f", "DEBUG__", paddedTag, message, throwable);
		}
	}

	public static void verbose(final String tag, final String message, final Throwable throwable) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.VERBOSE, paddedTag, message, throwable)) {
			printLine("\u2139\ufe0f", "VERBOSE", paddedTag, message, throwable);
		}
	}

	/**
	 * Same layout as printLine but written to System.err, used only by the error methods.
	 */
	private static void printErrLine(String icon, String level, String tag, String message) {
		final String format = icon+" [" + level + "] " + tag + " " + message;
		System.err.println(format);
	}
	private static void printErrLine(String icon, String level, String tag, String message, Throwable throwable) {
		final String format = icon+" [" + level + "] " + tag + " " + message;
		System.err.println(format);
		throwable.printStackTrace(System.err);
	}


	public static void error(final String tag, final String message, final Throwable throwable) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.ERROR, paddedTag, message, throwable)) {
			printErrLine("\u274c", "\ufe0fERROR__", paddedTag, message, throwable);
		}
	}

	public static void info(final String tag, final String message) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.INFO, paddedTag, message, null)) {
			printLine("\u2139\ufe0f", "INFO___", paddedTag, message);
		}
	}

	public static void warn(final String tag, final String message, final Throwable throwable) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.WARN, paddedTag, message, throwable)) {
			printLine("\u274c\ufe0f", "WARN___", paddedTag, message, throwable);
		}
	}

	public static void warn(final String tag, final String message) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.WARN, paddedTag, message, null)) {
			printLine("\u274c\ufe0f", "WARN___", paddedTag, message);
		}
	}

	public static void error(final String tag, final String message) {
		final String paddedTag = padTag(tag);
		if (delegate == null || !delegate.handle(Log.ERROR, paddedTag, message, null)) {
			printErrLine("\u274c", "ERROR__", paddedTag, message);
		}
	}

	/**
	 * The message is a String.format pattern expanded before the handler is consulted, so the
	 * handler receives the finished text rather than the args.
	 */
	public static void debugFormat(String tag, String message, Object... args) {
		final String paddedTag = padTag(tag);
		final String format = String.format(message, args);
		if (delegate == null || !delegate.handle(Log.DEBUG, paddedTag, format, null)) {
			printLine("\u2705\ufe0f", "DEBUG__", paddedTag, format);
		}
	}
}
