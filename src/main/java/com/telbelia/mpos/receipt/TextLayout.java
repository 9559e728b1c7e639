package com.telbelia.mpos.receipt;

import com.telbelia.mpos.printing.model.Alignment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for placing text into specified column.
 */
public class TextLayout {

    /**
     * Place a segment into proper column and take care that it will not overlap the previous content.
     *
     * @param columnWidths    All column widths.
     * @param columnIndex     Index of a column to place text into
     * @param lines           List of lines.
     * @param desiredLineIndex Line index to start with (will be increased if not enough free space is in that line).
     * @param content         Content to place into a column.
     * @return Line index where the value was placed.
     */
    private static int placeSegment(int[] columnWidths, int columnIndex, List<String> lines, int desiredLineIndex, String content) {
        // columnWidths[columnIndex] is the column's right edge, counted from the start of the
        // line. The value ends exactly there and needs at least one space before it. Example: edge
        // 20, line "2kg×12.50" (9 chars), value "25.00" (5): 9+5+1 = 15 ≤ 20, so 6 spaces are
        // added.
        int lineIndex = desiredLineIndex;
        int valueLength = content.length();
        int freeSpace;
        int lastLineLength = lines.get(lineIndex).length();
        if (lastLineLength + valueLength + 1 > columnWidths[columnIndex]) {
            lines.add(lineIndex + 1, "");
            lineIndex++;
            freeSpace = columnWidths[columnIndex] - valueLength;
            // A value wider than its own column is wrapped right-aligned over new lines. The index
            // of the last line is returned.
            if (freeSpace < 0) {
                String[] segments = alignLines(content, columnWidths[columnIndex], Alignment.RIGHT).split("\n");
                for (int j = 0; j < segments.length - 1; j++) {
                    lines.set(lineIndex, segments[j]);
                    lines.add(lineIndex + 1, "");
                    lineIndex++;
                }
                lines.set(lineIndex, segments[segments.length - 1]);
                return lineIndex;
            }
        } else {
            freeSpace = columnWidths[columnIndex] - (lastLineLength + valueLength);
        }
        String currentText = lines.get(lineIndex);
        currentText += StringUtils.repeatChar(' ', freeSpace);
        currentText += content;
        lines.set(lineIndex, currentText);
        return lineIndex;
    }

    /**
     * @param text     Text to align.
     * @param maxWidth Aligned width.
     * @return String of spaces followed by text.
     */
    static String padLeft(CharSequence text, int maxWidth) {
        // Text longer than maxWidth comes back unchanged, not cut.
        return String.format(Locale.getDefault(),"%1$" + maxWidth + "s", text);
    }

    /**
     * @param lineText      Line to space-pad.
     * @param lineWidth     Desired (or current) width.
     * @param maxLineLength The line length for maximal line.
     * @return Padded line
     */
    static String centerLine(CharSequence lineText, int lineWidth, int maxLineLength) {
        if (lineText.length() > maxLineLength) {
            throw new IllegalArgumentException("Line '" + lineText + "' is longer than maximal line width ("
                    + lineText.length() + ">" + maxLineLength + ")");
        }
        final String line = StringUtils.toStringSafe(lineText, false);
        int padding = (maxLineLength - lineWidth) / 2;
        return new String(new char[padding]).replace('\0', ' ') + line;
    }

    /**
     * @param contentText Text to align
     * @param lineWidth   The width to which wrap and align to.
     * @param alignment   Alignment.
     * @return Aligned text.
     */
    static String alignLines(CharSequence contentText, int lineWidth, Alignment alignment) {
        // Null or empty input gives "".
        if(StringUtils.isEmpty(contentText)) {
            return "";
        }
        List<String> lines = StringUtils.wrapText(contentText, lineWidth);
        StringBuilder b = new StringBuilder();
        final int lineCount = lines.size();
        for (int i = 0; i < lineCount; i++) {
            String line = lines.get(i).trim();
            if (!line.isEmpty()) {
                switch (alignment) {
                    case RIGHT:
                        line = padLeft(line, lineWidth);
                        break;
                    case CENTER:
                        line = centerTrimmed(line, lineWidth);
                        break;
                    case LEFT:
                    default:
                        break;
                }
                b.append(line);
                b.append(i + 1 == lineCount ? "" : '\n');
            }
        }
        return b.toString();
    }

    /**
     * Join left and right aligned strings.
     */
    static String justifyPair(CharSequence leftAlign, CharSequence rightAlign, int lineWidth) {
        // Example, width 10: "Total" plus "5.00" is 9 chars, so the result is "Total 5.00". If the
        // pair exceeds the width, the right value moves to a right-aligned line below. If that
        // value alone exceeds the width, it is wrapped.
        int currentWidthRemained = leftAlign.length() + rightAlign.length();
        if (currentWidthRemained > lineWidth) {
            // put value to next line
            String leftSide = leftAlign + "\n";
            int spaceCount = lineWidth - rightAlign.length();
            if (spaceCount < 0) {
                return leftSide + alignLines(rightAlign, lineWidth, Alignment.RIGHT);
            }
            String spaceChars = new String(new char[spaceCount]).replace('\0', ' ');
            return leftSide + spaceChars + rightAlign;
        } else {
            String spaceChars = new String(new char[lineWidth - currentWidthRemained]).replace('\0', ' ');
            return leftAlign + spaceChars + rightAlign;
        }
    }

    /**
     * Perform column-based text placement into text rows.
     *
     * @param columnWidths Right bound of each column. Last column is flexible.
     * @param lineWidth    Width to wrap text rows
     * @param columnValues Values to put into columns.
     * @return Formatted rows.
     */
    static String formatRow(int[] columnWidths, int lineWidth, Object... columnValues) {
        // The first value is wrapped to the full line width. Each later value is placed after the
        // line where the previous one ended.
        if (columnValues.length == 0) {
            return "";
        }
        List<String> rows = new ArrayList<>(columnValues.length);
        String firstColumnString = StringUtils.objectToString(columnValues[0], false);
        rows.add(0, alignLines(firstColumnString, lineWidth, Alignment.LEFT));
        int row = 0;
        for (int column = 1; column < columnValues.length; column++) {
            String value = StringUtils.objectToString(columnValues[column], false);
            row = placeSegment(columnWidths, column, rows, row, value);
        }
        return StringUtils.joinWith(rows.subList(0, row + 1), "\n", false);
    }

    /**
     * Splits text into lines.
     */
    static String[] splitLines(CharSequence s) {
        return StringUtils.splitLines(s);
    }


    /**
     * @param charSequence The text to process
     * @return String of digits and special chars.
     */
    static String keepAmountChars(CharSequence charSequence) {
        if (StringUtils.isEmpty(charSequence)) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : charSequence.toString().toCharArray()) {
            // Keeps the Unicode minus '−' but not the ASCII '-'. Both '.' and ',' are kept
            // whatever the locale.
            if (Character.isDigit(c) || c == '−' || c == '.' || c == ',' || c == '%') {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static String centerTrimmed(CharSequence lineText, int maxLineLength) {
        if (lineText.length() > maxLineLength) {
            throw new IllegalArgumentException("Line '" + lineText + "' is longer than maximal line width ("
                    + lineText.length() + ">" + maxLineLength + ")");
        }
        final String line = StringUtils.toStringSafe(lineText, false).trim();
        // Any right side is left unpadded. Example: "abc" at width 10 gets 3 leading spaces.
        int padding = (maxLineLength - line.length()) / 2;
        return new String(new char[padding]).replace('\0', ' ') + line;
    }

    /**
     * Filter out all unwanted chars from decimal number.
     */
    static String keepDecimalChars(CharSequence charSequence) {
        if (StringUtils.isEmpty(charSequence)) {
            return "";
        }
        // Only the current amount format's decimal separator survives. With ',' as the separator,
        // "1.234,50 €" becomes "1234,50". Both '−' and '-' are kept.
        char decimal = DisplayFormatter.getAmountFormat().getDecimalFormatSymbols().getDecimalSeparator();
        StringBuilder b = new StringBuilder();
        for (char c : charSequence.toString().toCharArray()) {
            if (Character.isDigit(c) || c == '−' || c == '-' || c == decimal) {
                b.append(c);
            }
        }
        return b.toString();
    }
}
