/*
 * Formats each record as a header of timestamp, padded tag and level letter, followed by the
 * message lines; later lines and any stack trace are indented to align under the first message
 * line.
 */
package com.telbelia.mpos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogRecordFormatter extends Formatter {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Shared by every buildHeader call; format is synchronized because both this builder and the
     * date format are reused.
     */
    private static final StringBuilder sharedBuilder = new StringBuilder(1000);
    /**
     * Declared after dateFormat and sharedBuilder so they exist when this initializer runs; every
     * header character becomes a space, giving a 53-character indent (23 for the date, 2 spaces,
     * 23 for the name, 5 for "(V): ").
     */
    private static final String blankPrefix = buildHeader(new Date(), "name", 'V').toString().replaceAll(".", " ");

    /**
     * With appendFirstLines false, the first line follows the header directly; every line ends
     * with a newline, and an empty message still yields one empty line.
     */
    private StringBuilder appendLines(StringBuilder builder, String[] lines, boolean appendFirstLines) {
        builder.append(appendFirstLines ? blankPrefix : "");
        builder.append(lines[0]);

        for (int i = 1; i < lines.length; i++) {
            builder.append('\n');
            builder.append(blankPrefix);
            builder.append(lines[i]);
        }
        builder.append('\n');
        return builder;
    }

    private static StringBuilder buildHeader(Date date, String name, char levelChar) {
        sharedBuilder.setLength(0);
        // Names shorter than 23 characters are padded, and all spaces, including those inside the
        // name, become underscores; longer names are kept whole and push the message right.
        return sharedBuilder.append(dateFormat.format(date)).append("  ")
                .append(String.format("%-23s", name).replace(' ', '_'))
                .append('(').append(levelChar).append(')').append(": ");
    }


    @Override
    public synchronized String format(LogRecord record) {
        String[] messageLines = formatMessage(record).split("\\r?\\n");

        // The returned builder is the shared one, so it must be turned into a string before
        // buildHeader runs again.
        StringBuilder stringBuilder = buildHeader(new Date(record.getMillis()), record.getLoggerName(), LogLevelMapper.toLogChar(record.getLevel()));

        appendLines(stringBuilder, messageLines, false);

        if (record.getThrown() != null) {
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                record.getThrown().printStackTrace(printWriter);
                printWriter.close();

                // Every stack trace line is indented, and an extra blank line follows the trace.
                appendLines(stringBuilder, stringWriter.toString().split("\\r?\\n"), true).append('\n');
            } catch (Exception ex) {
                // Stack trace could not be added; the lines collected so far are still returned.
            }
        }
        return stringBuilder.toString();
    }
}
