package com.telbelia.mpos.profile;

import android.content.Context;
import android.content.res.Resources;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.MasterpassEndpoint;
import com.telbelia.sdk.mpos.Bank;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import securetrading.mpos.trust.R;

import static com.telbelia.mpos.util.StringUtils.toNullIfEmpty;
import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;

/**
 * Container for all settings depending on the local market from which the application is used. In general all currencies, countries and other
 * options are enabled by default, however if they are annulled by parser it won't be possible to turn these depending features on back.
 * <p/>
 * <pre>
 * NOTE: Every profile-dependant settings introduced into the application should be available from this class.
 * </pre>
 */
public class ProfileSettings {

    private final static String TAG = Log2.shortTagOf(ProfileSettings.class);

    /* Cached profiles */
    private final static Map<String, ProfileSettings> cache = new HashMap<>();

    /* Profile parser status */
    public final boolean profileParsed;

    /* Special "empty" contact that indicates that contact was annulled by the profile */
    final static ContactInfo EMPTY_CONTACT = new ContactInfo(null, null, null, null, null, null, null, null, null, null);

    /* === BASIC === */

    /* Locally known build types */
    public final BuildType buildType;

    /* Profile specific features */
    public final boolean variableSymbolEnabled;     /* Does this profile support some kind of VS */
    public final boolean quickQrEnabled;            /* Is quick (simplified) QR payment enabled ? */
    public final boolean knzSupported;              /* Does this profile support KNZ */
    public final boolean accountsListSupported;     /* Does this profile support accounts list input preference*/
    public final boolean emailMerchantNameFromProfile;                 /* Is merchant name in e-mails taken from the profile */
    public final boolean vsAccountValidationSupported;                 /* Does this profile support VS account validation */
    public final boolean reverseSupported;                             /* Does this profile support reverse operation*/
    public final boolean discountEnabled;                              /* Does this profile support discount */
    public final boolean cloudEnabled;                                 /* Does this profile support cloud operation*/
    public final boolean mcmSupported;                                 /* Does this profile support MCM operation*/
    public final boolean cloudLoginForced;                             /* Does this profile need cloud login */

    // build specific feature flags
    public final boolean presaleCustomizations;             /* Does this build have presale customizations */
    public final boolean menuBlack;                         /* Does this build have black menu */
    public final boolean appBlockedTaskEnabled;             /* Does this build enable Blocked Task */
    public final boolean blockedTaskOnTransactionEnabled;   /* Does this build enable Blocked Task after transaction*/
    public final long blockedTaskInterval;                  /* Time period for Blocked Task */
    public final long blockedTaskNextTryError;              /* Time period for next try after Blocked Task error */
    public final boolean eftCloseBatchCheckEnabled;         /* Does this build enable EFT close batch check */
    public final boolean eftUpdateCheckEnabled;             /* Does this build enable EFT update check */
    public final int eftUpdateCheckInterval;                /* EFT update check interval */
    public final boolean actionBarLogo;                     /* Does this build have action bar logo */
    public final boolean skipWizardLanguage;                /* Does this build need skip wizard language */
    public final boolean closeBatchEnabled;                 /* Does this build support close batch */
    public final boolean hideShopSettings;                  /* Does this build hide the shop settings */
    public final boolean homeLaunch;                        /* Is the app the device's home screen */
    public final boolean lockMode;                          /* Is the device locked to this app */
    public final boolean branchesEnabled;                   /* Does the cloud account use branches */
    public final boolean dashboardOnLogout;                 /* Does a cloud logout return to the dashboard */
    public final boolean defaultExceptionHandler;           /* Are cloud configuration updates applied without a notice */

    /**
     * Suffix of package name
     */
    public final String packageSuffix;

    /**
     * Bug report email specific for active profile.
     */
    public String bugReportEmail;

    /* === Profile specific data === */

    /**
     * Name of the profile
     */
    private final String profileName;

    /**
     * Endpoint configuration for MasterPass service.
     */
    private final EndpointIps masterPassIps = new EndpointIps();

    /**
     * List of available contacts. Only first three items are considered from properties file.
     */
    private final List<ContactInfo> contacts = new ArrayList<>();

    /**
     * List of available currencies.
     */
    private final List<XPayCurrency> currencies = new ArrayList<>();

    /**
     * List of available countries.
     */
    private final List<CountryEnum> countries = new ArrayList<>();

    /**
     * List of available banks. (MCM)
     */
    private final List<Bank> banks = new ArrayList<>();

    /**
     * List of available payment methods.
     */
    private final List<PaymentMethodEnum> paymentMethods = new ArrayList<>();

    /**
     * List of periods to keep transactions.
     */
    private final List<Integer> deletePeriods;

    /**
     * Map containing all languages to display.
     */
    private final LinkedHashMap<String, String> languageNames;

    /**
     * Predefined nominals for given currency.
     */
    private final Map<XPayCurrency, BigDecimal[]> nominals;

    /**
     * Field order matters here: buildType must be set before initDefaults, which reads its
     * MasterPass endpoint. initDefaults fills every list with all enum values, and the parser's
     * disabled entries are then removed from them.
     */
    private ProfileSettings(final Context context, String profile) {
        Resources resources = context.getResources();
        // build_type is used as an index into BuildType.values(), so it must lie between 0 and the
        // number of constants minus one, or the array access throws.
        buildType = BuildType.values()[resources.getInteger(R.integer.build_type)];
        initDefaults(resources);

        variableSymbolEnabled = resources.getBoolean(R.bool.feature_variable_symbol);
        quickQrEnabled = resources.getBoolean(R.bool.feature_quick_qr_payment);
        knzSupported = resources.getBoolean(R.bool.feature_knz_support);
        accountsListSupported = resources.getBoolean(R.bool.feature_accounts_list_support);
        emailMerchantNameFromProfile = resources.getBoolean(R.bool.feature_email_merchant_name_from_profile);
        vsAccountValidationSupported = resources.getBoolean(R.bool.feature_vs_account_validation_support);
        reverseSupported = resources.getBoolean(R.bool.feature_reverse_support);
        discountEnabled = resources.getBoolean(R.bool.feature_discount);
        cloudEnabled = resources.getBoolean(R.bool.feature_cloud);
        mcmSupported = resources.getBoolean(R.bool.feature_mcm_support);
        cloudLoginForced = resources.getBoolean(R.bool.cloud_login_forced);

        presaleCustomizations = resources.getBoolean(R.bool.feature_presale_customizations);
        menuBlack = resources.getBoolean(R.bool.drawable_menu_black);

        appBlockedTaskEnabled = resources.getBoolean(R.bool.app_blocked_task_enabled);
        blockedTaskOnTransactionEnabled = resources.getBoolean(R.bool.app_blocked_task_on_transaction_enabled);
        // The integer resources are widened to long. Their units are whatever the readers of these
        // fields expect.
        blockedTaskInterval = resources.getInteger(R.integer.app_blocked_task_interval);
        blockedTaskNextTryError = resources.getInteger(R.integer.app_blocked_task_next_try_error);

        eftCloseBatchCheckEnabled = resources.getBoolean(R.bool.app_eft_close_batch_check_enabled);
        eftUpdateCheckEnabled = resources.getBoolean(R.bool.app_eft_update_check_enabled);
        eftUpdateCheckInterval = resources.getInteger(R.integer.app_eft_update_check_interval);

        actionBarLogo = resources.getBoolean(R.bool.feature_action_bar_logo);
        skipWizardLanguage = resources.getBoolean(R.bool.skip_wizard_language);
        closeBatchEnabled = resources.getBoolean(R.bool.feature_closebatch);
        hideShopSettings = resources.getBoolean(R.bool.feature_hide_shop_settings);
        homeLaunch = resources.getBoolean(R.bool.feature_home_launch);
        lockMode = resources.getBoolean(R.bool.feature_lock_mode);
        branchesEnabled = resources.getBoolean(R.bool.feature_cloud_branches);
        dashboardOnLogout = resources.getBoolean(R.bool.feature_dashboard_on_logout);
        defaultExceptionHandler = resources.getBoolean(R.bool.feature_silent_configuration_update);

        LinkedHashMap<String, String> languageNamesMap = new LinkedHashMap<>();
        String[] codes = context.getResources().getStringArray(R.array.languageCodesValues);
        String[] languages = context.getResources().getStringArray(R.array.languageCodes);
        // Pairs codes with names by index, so both arrays must have the same order. A
        // languageCodes array shorter than languageCodesValues throws here, and a duplicate code
        // keeps the later name. LinkedHashMap keeps resource order for display.
        for (int i = 0; i < codes.length; i++) {
            languageNamesMap.put(codes[i], languages[i]);
        }
        Map<XPayCurrency, BigDecimal[]> nominalsMap = new HashMap<>();

        boolean success = false;
        String unknownValue = context.getString(R.string.unknown_value_text);
        // unknownValue is the parser's fallback profile name, so the DEFAULT profile, or a file
        // without profile_name, reports it.
        ProfileParser profileParser = new ProfileParser(context, unknownValue);
        // DEFAULT only skips reading the properties file. The parser constructor has already
        // loaded the resource-based lists, so disabled currencies, countries, languages and
        // payment methods still apply.
        if ("DEFAULT".equals(profile)) {
            Log2.verbose(TAG, "Default profile is set. No file will be parsed");
        } else {
            // On IOException profileParsed stays false and construction goes on. Contacts parsed
            // before the failure are still used below, so the list can be partial.
            try {
                profileParser.parse(context, profile);
                success = true;
            } catch (IOException e) {
                Log2.error(TAG, "Unable to parse profile file '" + profile + "'", e);
            }
        }

        // A profile contact replaces the default one only when the profile defines at least one.
        // EMPTY_CONTACT counts too, so an annulled contact replaces the default and hasContacts
        // then reports false.
        if (!profileParser.getContacts().isEmpty()) {
            this.contacts.clear(); // lets clear default fallback placeholder
            this.contacts.addAll(profileParser.getContacts());
        }

        this.currencies.removeAll(profileParser.getDisabledCurrencies());
        this.countries.removeAll(profileParser.getDisabledCountries());
        this.banks.removeAll(profileParser.getMcmBanks());
        this.paymentMethods.removeAll(profileParser.getDisabledPaymentMethods());

        final String profileName = profileParser.getProfileName();
        final String packageSuffix = profileParser.getPackageSuffix();
        final List<Integer> deletePeriods = profileParser.getDeletePeriods();
        final String bugReportEmail = profileParser.getBugReportEmail();

        // Removing a code that is not present is a no-op, so disabled languages need not exist in
        // languageCodesValues.
        for (String langCode : profileParser.getDisabledLanguages()) {
            languageNamesMap.remove(langCode);
        }
        nominalsMap.putAll(profileParser.getNominals());

        this.profileParsed = success;
        this.profileName = profileName;
        this.packageSuffix = packageSuffix;
        this.bugReportEmail = bugReportEmail;
        // Wraps the parser's list without copying it. The parser is local to this constructor, so
        // nothing else keeps a reference to that list.
        this.deletePeriods = Collections.unmodifiableList(deletePeriods);
        this.languageNames = languageNamesMap;
        this.nominals = nominalsMap;

        // The payment button order is written only when the preference key is absent, so a stored
        // order is kept across later profile loads. removeAll changes the parser's own list in
        // place.
        final SmartPosApp app = SmartPosApp.getInstance();
        if (!app.getPreferences().contains("paymentButtonsOrder ")) {
            List<PaymentMethodEnum> paymentButtonsOrder = profileParser.getPaymentButtonsOrder();
            paymentButtonsOrder.removeAll(profileParser.getDisabledPaymentMethods());
            AppPreferences.getInstance().setPaymentButtonsOrder(paymentButtonsOrder);
        }
    }


    /**
     * One instance per profile string, built on the first call. Later calls get the cached object
     * and never read their context. The plain HashMap is not synchronized.
     */
    public static ProfileSettings getProfile(final Context context, final String profile) {
        ProfileSettings profileSettings = cache.get(profile);
        if (profileSettings == null) {
            profileSettings = new ProfileSettings(context, profile);
            cache.put(profile, profileSettings);
        }
        return profileSettings;
    }


    private void initDefaults(final Resources resources) {
        MasterpassEndpoint endpoint = buildType.defaultMasterPassEndpoint;

        // Needs at least one endpoint IP: an empty array throws here.
        masterPassIps.setPrimaryIp(endpoint.masterPassEndpointIps[0]);
        // With a single IP, the secondary repeats the primary, so getSecondaryIp is never null
        // after construction.
        masterPassIps.setSecondaryIp(endpoint.masterPassEndpointIps.length > 1 ? endpoint.masterPassEndpointIps[1] : endpoint.masterPassEndpointIps[0]);

        this.contacts.add(createDefaultContact(resources));
        this.currencies.addAll(asList(XPayCurrency.values()));
        this.countries.addAll(asList(CountryEnum.values()));
        this.banks.addAll(asList(Bank.values()));
        this.paymentMethods.addAll(asList(PaymentMethodEnum.values()));
    }

    /**
     * Arguments follow ContactInfo's order: title, name, phone 1 text, phone 1, phone 2 text,
     * phone 2, email, URL text, URL, description. The title string serves as both title and name.
     * Empty resources become null.
     */
    private ContactInfo createDefaultContact(final Resources resources) {
        return new ContactInfo(toNullIfEmpty(resources.getString(R.string.contact_wn_title)),
                toNullIfEmpty(resources.getString(R.string.contact_wn_title)), null,
                toNullIfEmpty(resources.getString(R.string.contact_wn_phone_1)), null,
                toNullIfEmpty(resources.getString(R.string.contact_wn_phone_2)),
                toNullIfEmpty(resources.getString(R.string.contact_wn_email)), null,
                toNullIfEmpty(resources.getString(R.string.contact_wn_url)), null);
    }

    /**
     * Gets all available contacts
     *
     * @return list of contacts
     */
    public List<ContactInfo> getContacts() {
        return unmodifiableList(contacts);
    }

    /**
     * Gets avilable nominals for given {@link XPayCurrency}.
     *
     * @param currency Target currency.
     * @return All supported nominal values.
     */
    public BigDecimal[] getNominals(final XPayCurrency currency) {
        // A currency without a nominals_<NAME> array resource has no entry, so callers must expect
        // NoSuchElementException.
        BigDecimal[] currencyNominals = nominals.get(currency);
        if (currencyNominals == null) {
            throw new NoSuchElementException("Profile does not contain nominals for currency " + currency);
        }
        return currencyNominals;
    }

    /**
     * Gets human-friendly short identification of all banks. Resulting banks should match ordering in {@link #getBankCodes()}
     *
     * @return Array of all available banks.
     */
    public CharSequence[] getBankNames() {
        // getBankNames and getBankCodes walk the same list, so index i in both arrays refers to
        // the same bank.
        final int banksCount = banks.size();
        CharSequence[] bankNames = new CharSequence[banksCount];

        for (int i = 0; i < banksCount; i++) {
            Bank bank = banks.get(i);
            bankNames[i] = bank.name;
            if (bank == Bank.RAIFFEISEN_BANK || bank == Bank.UNICREDIT_BANK) {
                bankNames[i] += " CZ";
            }
        }

        return bankNames;
    }

    /**
     * Gets only MCM backend specific codes of all available banks. Resulting banks codes should match ordering in {@link #getBankNames()}
     *
     * @return Array of all available backend codes.
     */
    public CharSequence[] getBankCodes() {
        final int banksCount = banks.size();
        CharSequence[] bankCodes = new CharSequence[banksCount];
        for (int i = 0; i < banksCount; i++) {
            bankCodes[i] = banks.get(i).mcmAcquirerCode;
        }
        return bankCodes;
    }

    /**
     * Gets human-friendly short identification of all currencies. Resulting names should match ordering in {@link #getCurrencyCodes()}
     *
     * @return Array of all available currencies.
     */
    public CharSequence[] getCurrencyNames() {
        final int currenciesCount = currencies.size();
        CharSequence[] currencyNames = new CharSequence[currenciesCount];

        for (int i = 0; i < currenciesCount; i++) {
            currencyNames[i] = currencies.get(i).name();
        }

        return currencyNames;
    }

    /**
     * Gets list of all available currencies.
     *
     * @return List of all available currencies.
     */
    public List<XPayCurrency> getCurrencies() {
        return unmodifiableList(currencies);
    }

    /**
     * Gets list of all available countries.
     *
     * @return List of all available countries.
     */
    public List<CountryEnum> getCountries() {
        return unmodifiableList(countries);
    }

    /**
     * Get list ISO codes for all available currencies. Resulting codes should match ordering in {@link #getCurrencyNames()}
     *
     * @return Array of all available currencies ISO codes.
     */
    public CharSequence[] getCurrencyCodes() {
        final int currenciesCount = currencies.size();
        CharSequence[] currencyNames = new CharSequence[currenciesCount];

        for (int i = 0; i < currenciesCount; i++) {
            // Uses the currency's numeric value as text, not its enum name. Index i matches
            // getCurrencyNames.
            currencyNames[i] = String.valueOf(currencies.get(i).getValue());
        }

        return currencyNames;
    }

    public CharSequence getProfileName() {
        return profileName;
    }

    public EndpointIps getMasterPassIps() {
        return masterPassIps;
    }

    public boolean isDeleteTransactionEnabled() {
        // Enabled unless there are no periods or the only period is 0. For example, [] and [0]
        // give false, while [30] and [0, 30] give true.
        return !deletePeriods.isEmpty() && (deletePeriods.size() != 1 || deletePeriods.get(0) != 0);
    }

    /**
     * Gets list of all periods for which to keep transactions before they are deleted.
     *
     * @return unmodifiable list of periods.
     * @throws IllegalStateException when {@link #isDeleteTransactionEnabled()} returns false.
     */
    public List<Integer> getTransactionsDeletePeriods() {
        if (!isDeleteTransactionEnabled()) {
            throw new IllegalStateException("getTransactionsDeletePeriods called when isDeleteTransactionEnabled returned false.");
        }
        return unmodifiableList(deletePeriods);
    }

    /**
     * Gets map of all languages that are not disabled by the profile, in resource order.
     *
     * @return Map containing all available languages as key,value pairs.
     */
    public Map<String, String> getLanguageNames() {
        return unmodifiableMap(languageNames);
    }

    /**
     * Get all paymentMethods which are present in current profile
     *
     * @return List<PaymentMethod>
     */
    public List<PaymentMethodEnum> getPaymentMethods() {
        return unmodifiableList(paymentMethods);
    }

    /**
     * Checks if any contact was set up
     *
     * @return {@code true} when at least one {@link ContactInfo} was set
     */
    public boolean hasContacts() {
        // EMPTY_CONTACT is matched by identity. A single annulled contact means none, but it does
        // not hide other contacts when there are several.
        if (contacts.size() == 1) {
            return contacts.get(0) != EMPTY_CONTACT;
        }
        return !contacts.isEmpty();
    }
}
