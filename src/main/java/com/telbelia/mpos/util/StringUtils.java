/*
 * Static text helpers for the app: link spans between '$' markers, joining and splitting lines,
 * null-tolerant conversion and comparison, word wrapping to a fixed width, and small case, accent
 * and length utilities. The methods keep no state. Several pass their input through toStringSafe
 * first, so a null CharSequence is handled as an empty string. joinLines, toStringOr and
 * toNullIfEmpty delegate to joinWithSeparator, objectToString and isEmpty.
 */
package com.telbelia.mpos.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * Uses an empty replacement, so both '$' markers are simply removed from the returned text.
     */
    public static CharSequence spanBetweenMarkers(CharSequence text, URLSpan span) {
        return spanBetweenMarkers(text, span, "");
    }

    /**
     * Wraps the text between the first two '$' characters in the span and replaces every '$' with
     * replaceMentWith. With no replacement, "Tap $here$ now" becomes "Tap here now" with the span
     * over indexes 4 to 8, covering "here". Text with one marker, or whose only first marker is
     * the last character, is returned as a String with the '$' still in place and no span.
     */
    public static CharSequence spanBetweenMarkers(CharSequence text, URLSpan span, String replaceMentWith) {
        int replaceLength = replaceMentWith.length();
        String newText = toStringSafe(text, false);

        int firstDollar = newText.indexOf('$');

        if (firstDollar >= 0 && firstDollar + 1 < newText.length()) {

            int secondDollar = newText.indexOf('$', firstDollar + 1);
            if (secondDollar < 0) {
                return newText;
            }

            newText = newText.replaceAll("\\$", replaceMentWith);

            // After replacement, the enclosed text starts replaceLength past the first marker's
            // old index. It ends one before the second marker's old index (the first marker is
            // gone) plus replaceLength for its replacement, so a one-character replacement shifts
            // both bounds by one.
            int start = firstDollar + replaceLength;
            int end = secondDollar - 1 + replaceLength;

            SpannableStringBuilder sp = new SpannableStringBuilder();
            sp.append(newText);

            sp.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sp;
        }

        return newText;
    }

    public static CharSequence joinLines(Iterable<? extends CharSequence> lines) {
        return joinWithSeparator(lines, '\n');
    }

    /**
     * Returns an empty string for a null or empty iterable; otherwise the separator goes only
     * between elements, so ["a", "b"] gives "a\nb". iterator() is called twice, so the Iterable
     * must hand out a fresh iterator each time. The StringBuilder itself is returned as the
     * CharSequence.
     */
    private static CharSequence joinWithSeparator(Iterable<? extends CharSequence> sequences, char separator) {
        if (sequences == null || !sequences.iterator().hasNext()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Iterator<? extends CharSequence> lines = sequences.iterator();

        sb.append(lines.next());
        while (lines.hasNext()) {
            sb.append(separator).append(lines.next());
        }

        return sb;
    }

    public static CharSequence joinLines(String[] lines) {
        return joinLines(Arrays.asList(lines));
    }

    /**
     * Builds a char array of the requested length, all '\0', and replaces each with c, so
     * repeatChar('-', 3) gives "---" and a width of 0 gives an empty string.
     */
    public static String repeatChar(char c, int requestedWidth) {
        if (requestedWidth < 0) {
            throw new IllegalArgumentException("requestedWidth is lower 0. Was " + requestedWidth);
        }

        return new String(new char[requestedWidth]).replace('\0', c);
    }

    /**
     * Null becomes null when returnNullAsNull is set and an empty string otherwise; anything else
     * goes through toString().
     */
    public static String toStringSafe(CharSequence charSequence, boolean returnNullAsNull) {
        return charSequence == null ? (returnNullAsNull ? null : "") : charSequence.toString();
    }

    /**
     * Each part is trimmed when trimParts is set and the divider goes only between parts: [" a",
     * "b "] with ", " gives "a, b". An empty iterable yields an empty string.
     */
    public static <T> String joinWith(Iterable<T> iterable, CharSequence divider, boolean trimParts) {
        StringBuilder builder = new StringBuilder();

        Iterator<T> iter = iterable.iterator();
        while (iter.hasNext()) {
            T elem = iter.next();
            String partString = elem.toString();
            if (trimParts) {
                partString = partString.trim();
            }
            builder.append(partString);
            if (iter.hasNext()) {
                builder.append(divider);
            }
        }
        return builder.toString();
    }

    /**
     * objectToString returns null for a null object, so the alternative is used then; a null
     * alternative gives null.
     */
    public static String toStringOr(Object object, CharSequence alternative) {
        String str = objectToString(object, true);

        return str != null ? str : alternative == null ? null : alternative.toString();
    }

    public static String objectToString(Object o, boolean returnNullAsNull) {
        return toStringSafe(o == null ? null : o.toString(), returnNullAsNull);
    }

    /**
     * Keeps the first character as given and lowercases the rest with the default locale, so
     * "hELLO" becomes "hello" and "HELLO" becomes "Hello". A single character is returned
     * unchanged and null stays null.
     */
    public static String capitalize(String tag) {
        return tag == null ?
               null :
               tag.length() == 1 ?
               tag :
               tag.charAt(0) + tag.substring(1).toLowerCase(Locale.getDefault());
    }

    public static List<String> wrapText(CharSequence input, int lineLenght) {
        return wrapText(input, lineLenght, true);
    }

    /**
     * Splits the input into paragraphs at "\n" or "\r\n", and each paragraph into words at runs of
     * whitespace, then fills lines of up to lineLenght characters. Each paragraph yields at least
     * one line, and its last line is added with its trailing space even when trimming is on.
     */
    public static List<String> wrapText(CharSequence input, int lineLenght, boolean trimSignificantWhiteSpaceAtLineEnd) {
        List<String> result = new ArrayList<>();
        String inputStr = toStringSafe(input, false);

        String[] paragraphs = inputStr.split("\\r?\\n");

        for (String paragraph : paragraphs) {
            String[] words = paragraph.split("\\s+");
            String line = "";
            for (String word : words) {
                // Words at least a full line long are cut into pieces that first fill the rest of
                // the current line. With lineLenght 4, "abcdefghij" on an empty line gives "abcd"
                // and "efgh" and leaves "ij " to start the next line.
                if (word.length() >= lineLenght) {
                    int i = 0;
                    while (true) {
                        // Takes only as many characters as the current line still has room for,
                        // capped at the end of the word.
                        int endIndex = Math.min(lineLenght - line.length() + i, word.length());
                        line += word.substring(i, endIndex);
                        if (line.length() == lineLenght) {
                            result.add(line);
                            line = "";
                        }
                        if (endIndex >= word.length()) {
                            if (line.length() > 0) {
                                line += " ";
                            }
                            break;
                        }
                        i = endIndex;
                    }
                } else if (line.length() + word.length() + 1 < lineLenght) {
                    line += word + " ";
                } else {
                    if (trimSignificantWhiteSpaceAtLineEnd) {
                        line = line.trim();
                    }
                    result.add(line);
                    line = word + " ";
                }
            }
            result.add(line);
        }

        return result;
    }

    public static boolean isEmpty(CharSequence input) {
        return input == null || input.length() == 0;
    }

    /**
     * Two nulls are equal and a null never equals a non-null; otherwise the first argument's
     * equals() decides.
     */
    public static boolean equalsNullSafe(CharSequence charSequence1, CharSequence charSequence2) {
        if (charSequence1 == null && charSequence2 == null) {
            return true;
        } else if (charSequence1 != null) {
            return charSequence1.equals(charSequence2);
        }

        return false;
    }

    public static boolean equalsNullSafe(String string1, String string2) {
        if (string1 == null && string2 == null) {
            return true;
        } else if (string1 != null) {
            return string1.equals(string2);
        }

        return false;
    }

    /**
     * Null and zero-length input both give null; anything else is converted with toString().
     */
    public static String toNullIfEmpty(CharSequence text) {
        return isEmpty(text) ? null : text.toString();
    }

    /**
     * NFD decomposition splits an accented letter into a base letter and combining marks, which
     * the regex then deletes, so "é" becomes "e".
     */
    public static String stripAccents(String text) {
        String nrm = Normalizer.normalize(text, Normalizer.Form.NFD);
        return nrm.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * The strict greater-than lets the earliest string win among equally long ones; an empty array
     * gives an empty string.
     */
    public static String longest(String[] options) {
        if (options.length == 0) {
            return "";
        } else if (options.length == 1) {
            return options[0];
        }

        String longest = options[0];
        for (int i = 1; i < options.length; i++) {
            String current = options[i];
            if (current.length() > longest.length()) {
                longest = current;
            }
        }
        return longest;
    }

    /**
     * Parts between '_' are joined without separators. Parts of up to two characters are kept as
     * given, and longer ones get an upper-case first letter and a lower-case rest, so
     * "ORDER_ID_NUMBER" becomes "OrderIDNumber".
     */
    public static String toCamelCase(String toConvert) {
        String[] words = toConvert.split("_");
        String result = "";
        for (String word : words) {
            if (word.length() <= 2) {
                result += word;
            } else {
                result += Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase();
            }
        }
        return result;
    }

    /**
     * Null is treated as an empty string, which splits into a single empty element.
     */
    public static String[] splitLines(CharSequence stringToSplit) {
        return toStringSafe(stringToSplit, false).split("\\r?\\n");
    }

    /**
     * Accepts only ASCII letters and digits and needs at least one character, so an empty string
     * gives false.
     */
    public static boolean isAlphanumeric(String input) {
        return input.matches("[a-zA-Z0-9]+");
    }
}
