/*
 * Formats and parses dates with US-locale formatters in the default time zone, choosing the parse
 * pattern from the string's length alone; unrecognised lengths raise ArpException.
 */
package com.telbelia.sdk.mpos.util;

import com.telbelia.sdk.mpos.exception.ArpException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	public static String format(Date date) {
		// The output is 25 chars (19 for date and time, a space, a five-char zone offset), so
		// parse maps it back through its 21-or-more branch.
		final SimpleDateFormat formatter = createFormatter("yyyy-MM-dd HH:mm:ss Z");
		return formatter.format(date);
	}

	public static Date parse(String date) throws ArpException {
		final String detectedDateFormat = detectDateFormat(date);
		return parseWithPattern(date, detectedDateFormat);
	}

	private static Date parseWithPattern(String date, String pattern) throws ArpException {
		try {
			final SimpleDateFormat formatter = createFormatter(pattern);
			return formatter.parse(date);
		} catch (ParseException e) {
			throw new ArpException("Unable to parse '" + date + "' as date using format '" + pattern + "'", e);
		}
	}

	/**
	 * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
	 * callers.
	 */
	private static SimpleDateFormat createFormatter(String format) {
		final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter;
	}

	// date can be in following formats:
	// - YYYY-MM-DD hh:mm:ss Z
	// - YYMMDDhhmmss
	// - YYYYMMDD
	private static String detectDateFormat(String date) throws ArpException {
		String detectedFormat;
		// Lengths 9 to 11 and 13 to 20 fall through to the exception; date must be non-null.
		if (date.length() == 8) {
			detectedFormat = "yyyyMMdd";
		}
		else if (date.length() == 12) {
			detectedFormat = "yyMMddHHmmss";
		}
		else if (date.length() >= 21) {
			detectedFormat = "yyyy-MM-dd HH:mm:ss Z";
		}
		else {
			throw new ArpException("Unable to get date format '" + date + "' as date");
		}
		return detectedFormat;
	}
}
