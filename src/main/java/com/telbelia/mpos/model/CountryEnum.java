/*
 * Supported countries with their per-country defaults: display name resource, a two-letter locale
 * code, ISO alpha-3 code, default currency, an ico format number, the AmountCalculator class to
 * instantiate and the VAT rates preset for the country. Lookups go by alpha-3 code or by Locale,
 * and every lookup falls back to OTHER when nothing matches.
 */
package com.telbelia.mpos.model;

import com.telbelia.mpos.allocation.AmountCalculator;
import com.telbelia.mpos.allocation.DiscountAllocator;
import com.telbelia.mpos.allocation.RoundedAmount;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import securetrading.mpos.trust.R;

/**
 * Possible choice to select.
 */
public enum CountryEnum {

    /**
     * Arguments in order: name resource, locale code, alpha-3 code, currency, ico format,
     * calculator class, then any number of VAT items; a till date of Long.MAX_VALUE milliseconds
     * leaves a rate open-ended.
     */
    CZE(R.string.czech_republic, "CZ", "CZE", XPayCurrency.CZK, 2, RoundedAmount.class,
            createVatItem(BigDecimal.valueOf(10), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(15), DateParser.parseDate("2013/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(21), DateParser.parseDate("2013/01/01"), new Date(Long.MAX_VALUE))
    ),

    NLD(R.string.netherlands, "NL", "NLD", XPayCurrency.EUR, 1, DiscountAllocator.class,
            createVatItem(BigDecimal.valueOf(6), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(21), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE))
    ),

    UK(R.string.united_kingdom, "GB", "GBR", XPayCurrency.GBP, 1, DiscountAllocator.class,
            createVatItem(BigDecimal.valueOf(5), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(20), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE))
    ),

    CY(R.string.cyprus, "CY", "CYP", XPayCurrency.EUR, 1, DiscountAllocator.class,
            createVatItem(BigDecimal.valueOf(5), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(9), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(19), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE))
    ),

    MALTA(R.string.country_malta, "MT", "MLT", XPayCurrency.EUR, 1, DiscountAllocator.class,
            createVatItem(BigDecimal.valueOf(5), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE)),
            createVatItem(BigDecimal.valueOf(18), DateParser.parseDate("2015/01/01"), new Date(Long.MAX_VALUE))
    ),

    /**
     * OTHER has no VAT items, a null alpha-3 code and the locale code "en".
     */
    OTHER(R.string.countryOther, "en", null, XPayCurrency.EUR, 1, DiscountAllocator.class);

    private static final String TAG = Log2.shortTagOf(CountryEnum.class);

    private final int countryNameId;
    private final String locale;
    private final String isoAlpha3Value;
    public final XPayCurrency defaultCurrency;
    private final Class<? extends AmountCalculator> amountCalculator;
    private final List<VatItem> vatItems;
    private final int icoFormat;

    CountryEnum(int countryNameId, String locale, String isoAlpha3Value, XPayCurrency defaultCurrency, int icoFormat, Class<? extends
            AmountCalculator> amountCalculator,
                VatItem... vatItems) {
        this.countryNameId = countryNameId;
        this.locale = locale;
        this.isoAlpha3Value = isoAlpha3Value;
        this.icoFormat = icoFormat;
        this.amountCalculator = amountCalculator;
        // An empty VAT list becomes Collections.emptyList, and a non-empty one is a fixed-size
        // view over the varargs array, so neither can be added to.
        this.vatItems = vatItems.length > 0 ? Arrays.asList(vatItems) : Collections.<VatItem>emptyList();
        this.defaultCurrency = defaultCurrency;
    }

    public static CountryEnum fromIsoAlpha3(String isoAlpha3Value) {
        for (CountryEnum country : CountryEnum.values()) {
            // Objects.equal treats two nulls as equal, so a null code matches OTHER, whose alpha-3
            // code is null.
            if (com.google.common.base.Objects.equal(isoAlpha3Value, country.isoAlpha3Value)) {
                return country;
            }
        }
        return CountryEnum.OTHER;
    }

    /**
     * Tries the country code first, then the language; for example en_GB matches UK through "GB",
     * while en_US misses on "US" and reaches findByLanguage("en"), which ends at OTHER. Matching
     * is case-sensitive, so a language such as "nl" never equals "NL".
     */
    public static CountryEnum fromLocale(Locale locale) {
        CountryEnum countryEnum = findByCountryCode(locale.getCountry());
        return countryEnum == CountryEnum.OTHER ? findByLanguage(locale.getLanguage()) : countryEnum;
    }

    private static VatItem createVatItem(BigDecimal value, Date validSince, Date validTill) {
        VatItem vatItem = new VatItem();
        vatItem.setValue(value);
        vatItem.setValidSince(validSince);
        vatItem.setCloudSynchronized(false);
        vatItem.setValidTill(validTill);
        return vatItem;
    }

    private static CountryEnum findByCountryCode(String countryCode) {
        for (CountryEnum countryEnum : CountryEnum.values()) {
            if (countryEnum.locale.equals(countryCode)) {
                return countryEnum;
            }
        }
        return CountryEnum.OTHER;
    }

    private static CountryEnum findByLanguage(String language) {
        for (CountryEnum countryEnum : CountryEnum.values()) {
            if (countryEnum.locale.equals(language)) {
                return countryEnum;
            }
        }
        return CountryEnum.OTHER;
    }

    public AmountCalculator createAmountCalculator() {
        try {
            // Reflection needs a public no-argument constructor; any failure is logged and
            // rethrown as an IllegalStateException.
            return amountCalculator.newInstance();
        } catch (Exception ex) {
            Log2.error(TAG, "Unable to create instance of " + amountCalculator + " class", ex);
            throw new IllegalStateException(ex);
        }
    }

    public List<VatItem> getVatItems() {
        return vatItems;
    }

    public int getIcoFormat() {
        return icoFormat;
    }

    public String getIsoAlpha3Value() {
        return isoAlpha3Value;
    }

    @Override
    public String toString() {
        // Resolves the name through the app context on each call, so the text follows the current
        // resources.
        return SmartPosApp.getContext().getString(countryNameId);
    }

    private static class DateParser {

        /**
         * Dates are parsed in the default time zone, giving local midnight; this parser serves
         * only the constant initialisers above.
         */
        private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

        public static Date parseDate(String text) {
            try {
                return DATE_FORMAT.parse(text);
            } catch (ParseException ex) {
                // A text that fails to parse yields the epoch, Date(0), instead of an exception.
                return new Date(0);
            }
        }
    }
}
