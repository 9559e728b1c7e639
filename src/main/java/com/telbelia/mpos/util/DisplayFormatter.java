/*
 * Formats amounts, prices, percentages, quantities, dates and times as display strings for the
 * app's saved language. Two static caches, a locale built from the saved language and a
 * currency-style DecimalFormat without a currency symbol, are created lazily on first use and
 * dropped together by clearCache, so the next call rebuilds them. Price methods put the formatted
 * amount and a currency code into a string-resource template and fall back to the unknown-value
 * text if formatting throws. Date and time methods choose a pattern from the locale string and the
 * style, then all go through formatDate.
 */
package com.telbelia.mpos.util;

import android.content.Context;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import securetrading.mpos.trust.R;

public class DisplayFormatter {

    private static final String tag = Log2.shortTagOf(DisplayFormatter.class);

    /**
     * Cached shared format built once by getAmountFormat; methods needing other fraction digits
     * clone it first so this instance keeps its settings until clearCache.
     */
    private static DecimalFormat amountFormat;

    /**
     * Built from the saved language alone, so its toString() is the string the switch cases in
     * formatLocalDate and formatTime compare against.
     */
    private static Locale locale;

    private DisplayFormatter() {
    }

    public static CharSequence formatDegrees(final Locale locale, final double value) {
        // Groups thousands and always prints six decimals, e.g. 1234.5 in an English locale gives
        // "1,234.500000°".
        return String.format(locale, "%,.6f\u00B0", value);
    }

    public static String formatAmount(BigDecimal amount) {
        return getAmountFormat().format(amount);
    }

    /**
     * @param amount a price amount to display
     * @param digits how many digits we want to show
     * @return nicely formatted amount to string.
     */
    public static String formatAmountWithDigits(BigDecimal amount, int digits) {
        // Cloned so fixing the digits does not alter the cached format; e.g. 5 with digits 2 gives
        // "5.00".
        NumberFormat numberFormat = (NumberFormat) getAmountFormat().clone();
        numberFormat.setMaximumFractionDigits(digits);
        numberFormat.setMinimumFractionDigits(digits);
        return numberFormat.format(amount);
    }

    public static String formatPriceWithCurrencyCode(final BigDecimal amount, final int fractionDigits,
                                                     final String currencyCode, final Context context) {
        // The template takes two arguments, the formatted amount and then the currency code.
        String text = context.getResources().getString(R.string.string_template_transaction_price_with_currency);
        try {
            text = String.format(text, formatAmountWithDigits(amount, fractionDigits), currencyCode);
        } catch (final Exception e) {
            // Any exception while formatting is logged and the text becomes the unknown-value
            // string instead of propagating.
            Log2.error(tag, "An error occurred during formatting price '" + amount + "' with currency '" + currencyCode + "'", e);
            text = context.getResources().getString(R.string.unknown_value_text);
        }

        return text;
    }

    public static String formatPrice(final BigDecimal amount, final XPayCurrency currencyCode) {
        // Uses the application context and the cached format's default fraction digits, with the
        // enum constant's name as the code.
        String text = SmartPosApp.getContext().getResources().getString(R.string.string_template_transaction_price_with_currency);
        try {
            text = String.format(text, formatAmount(amount), currencyCode.name());
        } catch (final Exception e) {
            Log2.error(tag, "an error occurred when formatting price ["
                    + amount
                    + "] with currency code ["
                    + currencyCode.getValue()
                    + "].", e);
            text = SmartPosApp.getContext().getResources().getString(R.string.unknown_value_text);
        }

        return text;
    }

    public static String formatPriceWithDigits(final BigDecimal amount, final XPayCurrency currencyCode, final int fractionDigits) {
        String text = SmartPosApp.getContext().getResources().getString(R.string.string_template_transaction_price_with_currency);
        try {
            text = String.format(text, formatAmountWithDigits(amount, fractionDigits), currencyCode.name());
        } catch (final Exception e) {
            Log2.error(tag, "an error occurred when formatting price ["
                    + amount
                    + "] with currency code ["
                    + currencyCode.getValue()
                    + "].", e);
            text = SmartPosApp.getContext().getResources().getString(R.string.unknown_value_text);
        }

        return text;
    }

    public static String formatDateTime(Date date) {
        // Fixed numeric pattern; only the locale's digits can vary.
        return formatDate(date, "dd.MM.yyyy HH:mm:ss");
    }

    public static String formatDateAndTime(Date date, int formatStyle) {
        // Date and time use the same style and are joined by one space.
        return formatLocalDate(date, formatStyle) + " " + formatTime(date, formatStyle);
    }


    public static String formatDate(Date date, String pattern) {
        Locale locale = getLocale();
        // Looked up before the try, so it is read even when formatting succeeds.
        String unknownValueText = SmartPosApp.getContext().getString(R.string.unknown_value_text);
        try {
            // A new SimpleDateFormat per call; any exception, such as one for a pattern it rejects
            // or a missing date, ends in the unknown-value text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
            return simpleDateFormat.format(date);
        } catch (Exception e) {
            // Catch and return unknown value text
        }
        return unknownValueText;
    }

    /**
     * Converts an arbitrary object to a {@link java.math.BigDecimal}
     * <p>
     * <strong>NB : Floating Point values will introduce floating point errors!</strong>
     * </p>
     *
     * @param valueObj to convert
     * @return a BIG Decimal
     * @throws ClassCastException if it wasn't possible to coerce the obj into BigDecimal
     */
    public static BigDecimal toBigDecimal(Object valueObj) {

        // Branch order matters: BigDecimal and BigInteger are also Numbers and must be tested
        // before the generic Number case.
        final BigDecimal ret;

        /* If null then return null to prevent NullPointers */
        if (valueObj == null) {
            ret = null;
        } else if (valueObj instanceof BigDecimal) {
            /* Already a big decimal. Simply cast and return. */
            ret = (BigDecimal) valueObj;
        } else if (valueObj instanceof String) {
            // Unparseable text throws NumberFormatException here, not ClassCastException.
            ret = new BigDecimal((String) valueObj);
        } else if (valueObj instanceof BigInteger) {
            // Exact conversion with scale 0.
            ret = new BigDecimal((BigInteger) valueObj);
        } else if (valueObj instanceof Number) {
            // Goes through double, so a Float 0.1f becomes 0.100000001490116119384765625 and a
            // Long above 2^53 can lose its low digits.
            ret = new BigDecimal(((Number) valueObj).doubleValue());
        } else {
            throw new ClassCastException("Not possible to coerce [" + valueObj + "]" + " from class " + valueObj.getClass() + " into a " +
                    "BigDecimal.");
        }
        return ret;
    }

    /**
     * Formats amounts as string
     *
     * @return Currency Amount Format currently set for the device locale.
     */
    public static DecimalFormat getAmountFormat() {
        // Built lazily from the cached locale; every later call returns the same instance until
        // clearCache.
        if (amountFormat == null) {
            // create a currency format without any currency symbol.
            DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance(getLocale());

            // The negative sign is U+2212 rather than the ASCII hyphen.
            format.setNegativePrefix("\u2212");

            // Empty prefixes and suffixes drop any currency-placement text, leaving just the
            // number.
            format.setPositivePrefix("");
            format.setNegativeSuffix("");
            format.setPositiveSuffix("");

            // get decimal format symbols, set CurrencySymbol to an empty string, and set it to format.

            DecimalFormatSymbols formatSymbols = format.getDecimalFormatSymbols();
            // The symbol must be replaced on a copy of the symbols and set back, because changing
            // the returned object alone does not affect the format.
            formatSymbols.setCurrencySymbol("");
            format.setDecimalFormatSymbols(formatSymbols);

            // set rounding mode
            format.setRoundingMode(RoundingMode.HALF_UP);

            // Cached only after it is fully configured.
            amountFormat = format;
        }

        return amountFormat;
    }

    /**
     * Will display a amount with a number of fraction digits as defined by parameter "digits".
     *
     * @param digits how many digits we want to show.
     * @return Currency Amount Format currently set for the device locale.
     */

    public static NumberFormat getAmountFormatWithDigits(final int digits) {
        // Only the maximum is changed, so the cached minimum fraction digits still pad trailing
        // zeros unless digits is lower than that minimum.
        DecimalFormat currencyFormat = (DecimalFormat) getAmountFormat().clone();
        currencyFormat.setMaximumFractionDigits(digits);
        return currencyFormat;
    }

    /**
     * Converts an Object array to a BigDecimal array
     *
     * @param valueArr An array of values to convert to BigDecimal
     * @return BigDecimal array
     */
    public static BigDecimal[] toBigDecimalArray(Object[] valueArr) {
        final BigDecimal[] retArr;
        // A null array gives null; null elements become null entries.
        if (valueArr != null) {
            retArr = new BigDecimal[valueArr.length];
            for (int i = 0; i < valueArr.length; i++) {
                retArr[i] = toBigDecimal(valueArr[i]);
            }
        } else {
            retArr = null;
        }

        return retArr;
    }


    /**
     * Formats a price for tight space - i.e for grid items.
     * The price is being formatted like this:
     * 0,99
     * EUR
     *
     * @param amount   the amount to format
     * @param currency the currency
     * @return nicely formatted amount to string.
     */
    public static CharSequence formatPriceMultiline(final BigDecimal amount, XPayCurrency currency) {
        // Whole amounts print as plain integers, so 5.00 in EUR gives "5" and "EUR" on two lines.
        return formatAmountOrInteger(amount) + "\n" + currency.name();
    }

    public static String formatPercent(final BigDecimal value) {
        // No space before the sign, e.g. 20 gives "20%".
        return formatAmountOrInteger(value) + "%";
    }

    public static String formatPercentWithDigits(final BigDecimal value, int digits) {
        // Unlike formatPercent this puts a space before the sign and always shows the given
        // digits.
        return formatDecimal(value, digits) + " %";
    }

    public static String formatQuantity(final BigDecimal quantity, final int digits, final String unit, final Context context) {
        // The template takes the formatted quantity and then the unit.
        return String.format(context.getString(R.string.quantity_format_template), formatDecimal(quantity, digits), unit);
    }

    public static String formatLocalDate(Date date, int formatStyle) {
        String dateString = "";

        Locale currentLocale = getLocale();

        // Compared as the whole locale string, so only an exact match such as "en" selects a
        // language case.
        String language = currentLocale.toString();
        String pattern;

        // Only SHORT has its own patterns; MEDIUM, LONG and FULL all use the longer patterns
        // below.
        if (formatStyle == DateFormat.SHORT) {
            switch (language) {
                case "cs":
                case "sk":
                    pattern = "dd.MM.yy";
                    break;
                case "hu":
                    pattern = "yy.MM.dd";
                    break;
                case "en":
                    pattern = "MM/dd/yy";
                    break;
                case "nl":
                    pattern = "dd-MM-yy";
                    break;
                default:
                    pattern = "dd.MM.yy";
            }
        } else {
            switch (language) {
                case "cs":
                    pattern = "dd. MM. yyyy";
                    break;
                case "sk":
                    pattern = "dd. MM. yyyy";
                    break;
                case "hu":
                    // MMM prints the locale's month abbreviation instead of a number.
                    pattern = "yyyy. MMM. dd.";
                    break;
                case "en":
                    pattern = "MMM dd, yyyy";
                    break;
                case "nl":
                    pattern = "dd MMM, yyyy";
                    break;
                default:
                    pattern = "dd. MM. yyyy";
            }
        }

        // Through formatDate, so a bad date yields the unknown-value text.
        dateString = formatDate(date, pattern);

        return dateString;
    }

    private static Locale getLocale() {
        // Once set, a later language change is not seen until clearCache runs.
        if (locale == null) {
            locale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
        }
        return locale;
    }

    public static void clearCache() {
        locale = null;
        amountFormat = null;
    }

    public static String formatSampleNumber() {
        Locale currentLocale = getLocale();
        // Shows the locale's grouping and digits, e.g. "20,000,000" in English.
        return NumberFormat.getNumberInstance(currentLocale).format(20000000L);
    }

    public static String formatAmountOrInteger(BigDecimal value) {
        // Null shows as "0".
        if (value == null) {
            return "0";
        } else if (DecimalHelper.isWholeNumber(value)) {
            // Whole values skip the cached format, so they get no grouping and an ASCII minus,
            // e.g. -1500 gives "-1500".
            return String.valueOf(value.longValue());
        } else {
            return formatAmount(value);
        }
    }

    public static String formatDecimal(final BigDecimal value, final int digits) {
        // Rounded HALF_UP to the scale before formatting, e.g. 2.345 with 2 digits gives 2.35; a
        // null value throws.
        return (getAmountFormatWithDigits(digits)).format(value.setScale(digits, RoundingMode.HALF_UP));
    }

    public static String formatTime(Date date, int formatStyle) {
        Locale currentLocale = getLocale();
        // Overwritten in every branch; both styles choose 12-hour with AM/PM for "en" and 24-hour
        // otherwise.
        String pattern = "hh:mm:ss a";
        String language = currentLocale.toString();

        if (formatStyle == DateFormat.SHORT) {
            switch (language) {
                case "en":
                    pattern = "hh:mm:ss a";
                    break;
                default:
                    pattern = "HH:mm:ss";
            }
        } else {
            switch (language) {
                case "en":
                    pattern = "hh:mm:ss a";
                    break;
                default:
                    pattern = "HH:mm:ss";
            }
        }

        return formatDate(date, pattern);
    }
}
