/*
 * Builds the main settings list from the settings XML, fills the language and checkout-sort
 * choices, and drops entries that the current profile or build resource flags do not support.
 * Clicks on entries open the matching settings activity, send an analytics screen event, or start
 * the bug report flow. That flow runs through the host activity as a ResultCallback: message 30
 * carries the description, which is formatted and kept in bugReportMessage, and message 20 carries
 * the picked recipient, to whom the kept text is mailed. The kept text is written in
 * onSaveInstanceState and read back in setupPreferences, and summaries are refreshed through the
 * shared preference listener while the fragment is resumed.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.logging.BugReportFragment;
import com.telbelia.mpos.logging.BugReportMailer;
import com.telbelia.mpos.logging.BugReportMailer.BugReportRecipient;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.model.CheckoutSortVariant;
import com.telbelia.mpos.printing.SettingsPrintingActivity;
import com.telbelia.mpos.printing.SettingsScannerActivity;
import com.telbelia.mpos.security.PasscodePreferencesActivity;
import com.telbelia.mpos.settings.cards.SettingsCardReaderActivity;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.SettingsAppInfoActivity;
import com.telbelia.mpos.ui.activity.SettingsPaymentMethodsActivity;
import com.telbelia.mpos.ui.activity.SettingsSaleActivity;
import com.telbelia.mpos.ui.activity.SettingsShopActivity;
import com.telbelia.mpos.ui.dialog.BugReportDialogFragment;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardVATSettingsFragment;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Map;

import securetrading.mpos.trust.R;

/**
 * Main settings screen with links to the individual settings sections.
 */
public class SettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                                       Handler.Callback {

    private static final String TAG = Log2.shortTagOf(SettingsFragment.class);

    /**
     * Bundle key under which bugReportMessage survives recreation of the fragment.
     */
    private static final String BUG_REPORT_MESSAGE = "bugReportMessage";

    /**
     * Set in setupPreferences, so it exists only once onCreate has run; both the list setup and
     * onSharedPreferenceChanged rely on it.
     */
    private PreferenceSummaryUpdater prefHelper;

    /**
     * Handler whose callback is this fragment; the messages it creates are handed to the activity
     * in onActivityCreated and come back to handleMessage.
     */
    private Handler handler = new Handler(this);
    /**
     * The bundle passed to onCreate, kept so setupPreferences can restore bugReportMessage; null
     * on a first start.
     */
    private Bundle savedState;
    /**
     * Text built when message 30 arrives and mailed when message 20 arrives, so it has to outlive
     * the gap between the two steps, including a recreation.
     */
    private String bugReportMessage;

    /**
     * Expects two strings, index 0 for what happened and index 1 for when, and joins them as
     * "<what heading>:\n<first>\n\n<when heading>:\n<second>".
     */
    private String formatBugReport(Object[] messages) {
        return getString(R.string.what_happened) + ":\n" + (String) messages[0]
               + "\n\n" + getString(R.string.when_it_happened) + ":\n" + (String) messages[1];
    }

    private void bindPreference(Preference preference) {
        prefHelper.updateSummary(preference);
    }

    /**
     * Does nothing when either argument is null, for instance when the XML lacks the key or the
     * entry is not there to remove.
     */
    private void removePreferenceFrom(PreferenceCategory screen, Preference preference) {
        if (screen == null || preference == null) {
            return;
        }
        screen.removePreference(preference);
    }

    @Override
    public void onCreatePreferences(Bundle args, String key) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed; the matching unregister is in onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Turns a key-to-name map into list arrays: row 0 holds the display names (map values), row 1
     * the stored values (map keys), in the map's iteration order. For example {"de" -> "Deutsch"}
     * gives entries ["Deutsch"] and values ["de"].
     */
    private CharSequence[][] toEntryArrays(Map<String, String> map) {
        CharSequence[][] arrays = new CharSequence[2][map.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            arrays[0][index] = entry.getValue(); // text
            arrays[1][index] = entry.getKey(); // value
            index++;
        }
        return arrays;
    }

    /**
     * Same two-row layout for the sort variants: row 0 is the localized text from each variant's
     * string id, row 1 the enum constant name, which matches the name() value written back in
     * setupPreferences.
     */
    private CharSequence[][] toSortEntryArrays(CheckoutSortVariant[] variants) {
        CharSequence[][] arrays = new CharSequence[2][variants.length];
        int index = 0;
        for (CheckoutSortVariant variant : variants) {
            arrays[0][index] = getString(variant.getStringId()); // text
            arrays[1][index] = variant.name(); // value
            index++;
        }
        return arrays;
    }

    /**
     * Removes the whole cash category from the screen when the feature_pos_settings flag is false;
     * returns early if the category is not in the XML.
     */
    private void hideCashSettingsIfUnsupported() {
        PreferenceCategory category = (PreferenceCategory) findPreference("prefCategoryCash");
        if (category == null) {
            return;
        }

        if (!getResources().getBoolean(R.bool.feature_pos_settings)) {
            getPreferenceScreen().removePreference(category);
        }
    }

    private void setupPreferences() {
        // Needs the preference screen already inflated, so it must run after
        // addPreferencesFromResource.
        prefHelper = new PreferenceSummaryUpdater(getPreferenceScreen());
        // On recreation, restores the bug report text saved in onSaveInstanceState(Bundle).
        if (savedState != null) {
            bugReportMessage = savedState.getString(BUG_REPORT_MESSAGE);
        }

        // App language
        ListPreference preference = (ListPreference) findPreference("prefLanguageCode");
        // Row 0 becomes the visible language names, row 1 the language codes stored in the
        // preference.
        CharSequence[][] values = toEntryArrays(SmartPosApp.getProfile().getLanguageNames());
        preference.setEntries(values[0]);
        preference.setEntryValues(values[1]);
        // Shows the language LocaleHelper has saved as the current choice before the summary is
        // refreshed.
        preference.setValue(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));

        prefHelper.updateSummary(preference);

        // Check-out sort option
        ListPreference sortPreference = (ListPreference) findPreference("prefCheckoutSort");
        CharSequence[][] sortEntries = toSortEntryArrays(CheckoutSortVariant.values());
        sortPreference.setEntries(sortEntries[0]);
        sortPreference.setEntryValues(sortEntries[1]);
        // The value is the variant's enum name, matching row 1 built above.
        sortPreference.setValue(AppPreferences.getInstance().getCheckoutSortVariant().name());
        prefHelper.updateSummary(sortPreference);

        // hide shop settings when the profile or the enabled features don't need them
        if (SmartPosApp.getProfile().hideShopSettings || (!getResources().getBoolean(R.bool.feature_cash_receipt_support) &&
                getResources().getBoolean(R.bool.skip_wizard_country) &&
                !getResources().getBoolean(R.bool.feature_vat_support))) {
            // The shop entry goes if the profile asks for it, or if cash receipts and VAT support
            // are both off and the country wizard step is skipped; all three flags must hold for
            // that second case.
            Preference pref = findPreference("prefShop");
            PreferenceCategory category = (PreferenceCategory) findPreference("prefCategoryPointOfSale");
            removePreferenceFrom(category, pref);
        }

        // hide language settings if the profile says so
        if (SmartPosApp.getProfile().skipWizardLanguage) {
            Preference pref = findPreference("prefLanguageCode");
            PreferenceCategory category = (PreferenceCategory) findPreference("prefCategoryPersonal");
            removePreferenceFrom(category, pref);
        }

        // hide scanner without inventory or barcode scanning support
        if (!getResources().getBoolean(R.bool.feature_inventory_support) || !getResources().getBoolean(R.bool.feature_barcode_scanning)) {
            // The scanner entry needs both inventory and barcode support; either flag being false
            // removes it.
            Preference pref = findPreference("prefScannerSwitch");
            PreferenceCategory category = (PreferenceCategory) findPreference("prefCategoryPeripherals");
            removePreferenceFrom(category, pref);
        }

        // hide inventory sort options if inventory is not enabled
        if (!getResources().getBoolean(R.bool.feature_inventory_support)) {
            // The sort list is filled above even when it is removed here.
            Preference pref = findPreference("prefCheckoutSort");
            PreferenceCategory category = (PreferenceCategory) findPreference("prefCategoryPersonal");
            removePreferenceFrom(category, pref);
        }

        // hide payment methods from builds that don't support payment methods
        if (!getResources().getBoolean(R.bool.feature_mcm_support) && !getResources().getBoolean(R.bool.feature_cash_support)) {
            // Removed only when both MCM and cash support are off; either one alone keeps the
            // entry.
            Preference pref = findPreference("prefPaymentMethods");
            PreferenceCategory category = (PreferenceCategory) findPreference("prefCategoryPointOfSale");
            removePreferenceFrom(category, pref);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setupPreferences, which looks up the inflated entries by key.
        addPreferencesFromResource(R.xml.settings);

        // Stored before setupPreferences, which reads it to restore the bug report text.
        savedState = savedInstanceState;

        setupPreferences();
        hideCashSettingsIfUnsupported();
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_settings;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // handle each preference click
        if ("prefInfo".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsAppInfoActivity.class));
            // Entries that open another screen return false here and skip super.onPreferenceTreeClick.
            return false;
        } else if ("prefSale".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsSaleActivity.class));
            return false;
        } else if ("prefShop".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsShopActivity.class));
            return false;
        } else if ("prefPrintSwitch".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsPrintingActivity.class));
            return false;
        } else if ("prefScannerSwitch".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsScannerActivity.class));
            return false;
        } else if ("prefCreditCards".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsCardReaderActivity.class));
            return false;
        } else if ("prefSecurityPinSpecialActions".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), PasscodePreferencesActivity.class));
            return false;
        } else if ("prefVATSettings".equals(preference.getKey())) {
            startActivity(WizardActivity.createIntent(getActivity(), WizardVATSettingsFragment.class));
            return false;
        } else if ("prefPaymentMethods".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsPaymentMethodsActivity.class));
            return false;
        } else if ("prefDefaultCurrencyCode".equals(preference.getKey())) {
            GoogleAnalyticsScreen.Screen.SETTINGS_DEFAULT_CURRENCY.sendScreen(getBaseActivity());
            return false;
        } else if ("prefCheckoutSort".equals(preference.getKey())) {
            GoogleAnalyticsScreen.Screen.SETTINGS_INVENTORY_SORT.sendScreen(getBaseActivity());
            return false;
        } else if ("prefBugReport".equals(preference.getKey())) {
            // Unlike the branches above this one does not return, so the click also reaches
            // super.onPreferenceTreeClick below; 30 is the same code that handleMessage treats as
            // a finished description.
            BugReportDialogFragment fragment = BugReportDialogFragment.newInstance(30);
            ((BaseActivity) getActivity()).addFragment(fragment);
        }

        // Checked apart from the chain above, so after the analytics event the language click
        // still falls through to super.
        if ("prefLanguageCode".equals(preference.getKey())) {
            GoogleAnalyticsScreen.Screen.SETTINGS_LANGUAGE.sendScreen(getActivity());
        }

        // Check for "move cursor to end" preferences
        if (preference instanceof EditTextPreference) {
            // Places the cursor after the text already in the field so typing continues from its
            // end.
            EditText editText = ((EditTextPreference) preference).getEditText();
            editText.setSelection(editText.length());
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host activity implements ResultCallback and casts without a check; it is
        // given one message for code 20 and one for code 30, both aimed at this fragment's
        // handler.
        ResultCallback bugLogger = (ResultCallback) getActivity();
        bugLogger.onMessage(handler.obtainMessage(20));
        bugLogger.onMessage(handler.obtainMessage(30));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the text kept between the two bug report steps; setupPreferences reads it back on
        // recreation.
        outState.putString(BUG_REPORT_MESSAGE, bugReportMessage);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 30 has to arrive before 20, since 20 mails the text that 30 stored in
        // bugReportMessage.
        switch (msg.what) {
            case 30:
                // bug report described, let the user pick a recipient
                BaseActivity activity = ((BaseActivity) getActivity());
                // msg.obj is the two-string Object[] that formatBugReport expects.
                bugReportMessage = formatBugReport((Object[]) msg.obj);
                // Passes 20, the code that the recipient step below handles.
                activity.addFragment(BugReportFragment.newInstance(bugReportMessage, 20));

                return true;
            case 20:
                // recipient picked, send the report
                Object[] addRecipientArgs = (Object[]) msg.obj;
                // With a null recipient nothing is sent, but the message still counts as handled.
                BugReportRecipient recipient = (BugReportRecipient) addRecipientArgs[0];
                if (recipient != null) {
                    // Stores the recipient's contact name, then mails the kept text to the
                    // recipient's address with its attachment.
                    AppPreferences.getInstance().setContactsProfileName(recipient.getContactName());
                    BugReportMailer.sendBugReport(getActivity(), recipient.email, bugReportMessage, recipient.attachmentUri);
                }
                return true;
        }

        // Any other code is left unhandled for the handler to ignore.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes the summary of whichever entry's stored value changed.
        bindPreference(findPreference(key));
    }
}
