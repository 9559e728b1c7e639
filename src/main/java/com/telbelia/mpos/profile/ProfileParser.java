/*
 * Gathers profile-dependent settings from two sources. The constructor eagerly reads Android
 * resources into lists and a map: disabled currencies, countries, languages and payment methods,
 * MCM banks, delete periods, per-currency nominals and button order. A later parse() call reads a
 * UTF-8 properties asset for up to three contacts, the bug report address and the profile name.
 * Contacts, email and the file's name are therefore only available after parse() has run. The
 * getters hand back the parser's own collections.
 */
package com.telbelia.mpos.profile;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.Bank;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import securetrading.mpos.trust.R;

import static com.telbelia.mpos.util.StringUtils.isEmpty;

class ProfileParser {

    private final static String TAG = Log2.shortTagOf(ProfileParser.class);
    /**
     * Characters before this index in the package name are dropped, so for a 20-character package
     * name the suffix is its last 7 characters.
     */
    private final static int PACKAGE_SUFFIX_START = 13; // index in the package name where the suffix starts

    private final Resources resources;

    /**
     * List of contacts read during parsing
     */
    private final List<ContactInfo> contacts = new ArrayList<>();

    /**
     * Currencies that has to be removed from list of all available currencies.
     */
    private final List<XPayCurrency> disabledCurrencies = new ArrayList<>();

    /**
     * Countries that has to be removed from list of all available countries.
     */
    private final List<CountryEnum> disabledCountries = new ArrayList<>();

    /**
     * List of all MCM enabled banks.
     */
    private final List<Bank> mcmBanks = new ArrayList<>();

    /**
     * List of periods to keep transactions.
     */
    private final List<Integer> deletePeriods = new ArrayList<>();

    private final List<String> disabledLanguages = new ArrayList<>();

    /**
     * Map containing all predefined nominals for given currency.
     */
    private final Map<XPayCurrency, BigDecimal[]> nominals = new HashMap<>();

    private final List<PaymentMethodEnum> disabledPaymentMethods = new ArrayList<>();

    /**
     * Kept in resource order and unfiltered, so disabled methods can still appear here.
     */
    private final List<PaymentMethodEnum> paymentButtonsOrder = new ArrayList<>();
    /**
     * Bug report email specific for active profile.
     */
    private String bugReportEmail = "bugreport@mpos.example";

    /**
     * Name of the profile
     */
    private String profileName;

    /**
     * Suffix of package name
     */
    private final String packageSuffix;


    /**
     * Runs every resource loader before parse() can be called. The passed profileName is only a
     * fallback that a profile_name key in the file replaces.
     */
    ProfileParser(final Context context, final String profileName) {
        resources = context.getResources();
        this.profileName = profileName;

        Log2.debug(TAG, "ProfileParser");

        loadDisabledCurrencies();
        loadDisabledCountries();
        loadMcmBanks();
        loadDisabledLanguages();
        loadDeletePeriods();
        loadNominals(context.getPackageName());
        loadDisabledPaymentMethods();
        loadPaymentButtonsOrder();
        packageSuffix = context.getPackageName().substring(PACKAGE_SUFFIX_START);
    }

    /**
     * Reads keys of the form contact_N_..., with N written by %d under the given locale. Returns
     * null when the name key is absent or empty. Returns the shared EMPTY_CONTACT marker when the
     * name is the literal __empty_contact__, so callers can tell an unset slot from one cleared on
     * purpose.
     */
    private ContactInfo parseContact(final Properties properties, final int contactIndex, final Locale locale) throws IOException {

        String name = properties.getProperty(String.format(locale, "contact_%d_name", contactIndex));

        if (isEmpty(name)) {
            // We skip this contact, it's empty (not defined)
            return null;
        }

        if ("__empty_contact__".equals(name)) {
            // We return special indicator that tells that contact was annulled because it exists in default application's content.
            return ProfileSettings.EMPTY_CONTACT;
        }

        // Declared outside the try so that the catch can quote the offending value in its
        // IOException message.
        String url = null;
        String urlText;
        try {

            // Title and contact_info carry no index, so every contact from one file shares the
            // same title and description.
            String title = properties.getProperty("contact_title");
            String telephone1Text = properties.getProperty(String.format(locale, "contact_%d_telephone_%d_text", contactIndex, 1));
            String telephone1 = properties.getProperty(String.format(locale, "contact_%d_telephone_%d", contactIndex, 1));
            String telephone2Text = properties.getProperty(String.format(locale, "contact_%d_telephone_%d_text", contactIndex, 2));
            String telephone2 = properties.getProperty(String.format(locale, "contact_%d_telephone_%d", contactIndex, 2));
            String email = properties.getProperty(String.format(locale, "contact_%d_email", contactIndex));
            String description = properties.getProperty("contact_info");
            urlText = properties.getProperty(String.format(locale, "contact_%d_www_text", contactIndex));
            url = properties.getProperty(String.format(locale, "contact_%d_www", contactIndex));

            return new ContactInfo(title, name, telephone1Text, telephone1, telephone2Text, telephone2, email, urlText, parseUrl(url), description);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as IOException, which ends parse() at this contact.
            throw new IOException("Cannot parse " + url + " as valid url");
        }
    }

    /**
     * From API 24 the first entry of the configuration's locale list is used; earlier releases
     * read the single legacy locale field.
     */
    private Locale getLocale(final Context context) {

        Locale locale;
        final int version = Build.VERSION.SDK_INT;
        Configuration config = context.getResources().getConfiguration();

        if (version >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {

            //noinspection deprecation
            locale = config.locale;
        }

        return locale;
    }

    /**
     * Loads all nominals for each currency if defined.
     *
     * @param packageName Name of package where to look for values.
     */
    private void loadNominals(final String packageName) {
        for (XPayCurrency currency : XPayCurrency.values()) {
            // A constant named ABC is looked up as the integer array nominals_ABC. getIdentifier
            // returns 0 when no such array exists, and that currency then gets no map entry.
            final String resourceName = String.format("nominals_%s", currency.name());
            final int arrayId = resources.getIdentifier(resourceName, "array", packageName);

            if (arrayId == 0) {
                continue;
            }

            final int[] nominalValues = resources.getIntArray(arrayId);
            BigDecimal[] nominals = new BigDecimal[nominalValues.length];
            for (int i = 0; i < nominalValues.length; i++) {
                // Values get scale 0, so 50 becomes 50 and not 50.00.
                nominals[i] = BigDecimal.valueOf(nominalValues[i]);
            }

            this.nominals.put(currency, nominals);
        }
    }

    /**
     * Parses all three possible contacts.
     *
     * @param properties Source file properties to look up.
     * @throws IOException when a contact URL cannot be parsed
     */
    private void parseContacts(final Properties properties, final Locale locale) throws IOException {

        // Slots 1 to 3 are read in order and null results are skipped, so the list keeps file
        // order without gaps. EMPTY_CONTACT results are kept, so a file whose only contact is slot
        // 2 set to __empty_contact__ yields a one-element list holding the marker.
        final ContactInfo contact1 = parseContact(properties, 1, locale);
        if (contact1 != null) {
            this.contacts.add(contact1);
        }

        final ContactInfo contact2 = parseContact(properties, 2, locale);
        if (contact2 != null) {
            this.contacts.add(contact2);
        }

        final ContactInfo contact3 = parseContact(properties, 3, locale);
        if (contact3 != null) {
            this.contacts.add(contact3);
        }
    }

    private String parseUrl(final String url) throws MalformedURLException {
        if (isEmpty(url)) {
            return null;
        }
        return toUrl(url).toString();
    }

    private Properties loadProperties(final Context context, final String profileName) throws IOException {

        // The profile name doubles as the asset path. A missing asset makes open throw IOException
        // before any field is changed.
        final InputStream stream = context.getAssets().open(profileName);
        final InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        try {
            final Properties properties = new Properties();
            properties.load(reader);

            return properties;
        } finally {
            // Closing the reader also closes the underlying asset stream.
            reader.close();
        }
    }

    private URL toUrl(final String url) throws MalformedURLException {

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return new URL("http://" + url);
        }

        return new URL(url);
    }

    private void loadDisabledLanguages() {
        final String[] languages = resources.getStringArray(R.array.disabled_languages);
        Collections.addAll(disabledLanguages, languages);
    }

    private void loadDisabledPaymentMethods() {
        // Each flag set to false adds its method to the list, always in cash, card, MCM order.
        // With all three flags true the list stays empty.
        if (!resources.getBoolean(R.bool.feature_cash_support)) {
            disabledPaymentMethods.add(PaymentMethodEnum.CASH);
        }
        if (!resources.getBoolean(R.bool.feature_card_support)) {
            disabledPaymentMethods.add(PaymentMethodEnum.CARD);
        }
        if (!resources.getBoolean(R.bool.feature_mcm_support)) {
            disabledPaymentMethods.add(PaymentMethodEnum.MCM);
        }
    }

    private void loadPaymentButtonsOrder() {
        final String[] paymentMethodsStr = resources.getStringArray(R.array.payment_buttons_order);
        Log.d(TAG, "ProfileParser.parsePaymentButtonsOrder: " + Arrays.asList(paymentMethodsStr));
        for (String s : paymentMethodsStr) {
            // Each item must exactly match a constant name. Otherwise valueOf throws
            // IllegalArgumentException and construction aborts.
            PaymentMethodEnum pme = PaymentMethodEnum.valueOf(s);
            paymentButtonsOrder.add(pme);
        }
    }

    /**
     * Loads all banks that are defined as MCM enabled.
     */
    private void loadMcmBanks() {
        for (String bankAcquirerCode : resources.getStringArray(R.array.mcm_bank_list)) {
            // Codes are trimmed first, so whitespace around resource items is ignored.
            mcmBanks.add(Bank.fromAcquirerCode(bankAcquirerCode.trim()));
        }
    }

    /**
     * Loads delete periods
     */
    private void loadDeletePeriods() {
        // Values are copied in resource order. A list holding only 0 is the case the settings
        // class treats as deletion disabled.
        for (int value : resources.getIntArray(R.array.delete_periods)) {
            deletePeriods.add(value);
        }
    }


    private void loadDisabledCurrencies() {
        for (int currencyValue : resources.getIntArray(R.array.disabled_currencies)) {
            // Items are numeric currency values converted through fromValue, not constant names.
            disabledCurrencies.add(XPayCurrency.fromValue(currencyValue));
        }
    }

    private void loadDisabledCountries() {
        for (final String disabledCountryValue : resources.getStringArray(R.array.disabled_countries)) {
            // Items must be exact CountryEnum names; any other text makes valueOf throw
            // IllegalArgumentException.
            disabledCountries.add(CountryEnum.valueOf(disabledCountryValue));
        }
    }

    /**
     * List of contacts inside the profile.
     *
     * @return Collection of {@link ContactInfo} which can be empty.
     */
    List<ContactInfo> getContacts() {
        // Stays empty until parse() reads at least one non-empty contact name.
        return contacts;
    }

    void parse(final Context context, final String profileName) throws IOException {

        // Properties are fully loaded before any field changes. A bad URL in a later contact can
        // still throw after earlier contacts were already added.
        final Properties properties = loadProperties(context, profileName);
        final Locale locale = getLocale(context);

        parseContacts(properties, locale);

        // Keys missing from the file fall back to the built-in address and to the name passed to
        // the constructor.
        this.bugReportEmail = properties.getProperty("bug_report_email", "bugreport@mpos.example");
        this.profileName = properties.getProperty("profile_name", this.profileName);
    }

    List<XPayCurrency> getDisabledCurrencies() {
        return disabledCurrencies;
    }

    List<CountryEnum> getDisabledCountries() {
        return disabledCountries;
    }

    List<Bank> getMcmBanks() {
        return mcmBanks;
    }

    public String getProfileName() {
        return profileName;
    }

    String getPackageSuffix() {
        return packageSuffix;
    }

    List<Integer> getDeletePeriods() {
        return deletePeriods;
    }

    List<String> getDisabledLanguages() {
        return disabledLanguages;
    }

    /**
     * Holds keys only for currencies that have a nominals array resource.
     */
    public Map<XPayCurrency, BigDecimal[]> getNominals() {
        return nominals;
    }

    String getBugReportEmail() {
        return bugReportEmail;
    }

    List<PaymentMethodEnum> getPaymentButtonsOrder() {
        // Returns the parser's own list, so removing items from it changes the parser's state too.
        return paymentButtonsOrder;
    }

    Collection<PaymentMethodEnum> getDisabledPaymentMethods() {
        return disabledPaymentMethods;
    }
}
