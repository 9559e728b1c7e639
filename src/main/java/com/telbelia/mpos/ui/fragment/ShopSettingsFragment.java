/*
 * Shows the shop settings screen loaded from an XML resource and removes entries whose features
 * are switched off by boolean resources. Taps on the country, workshop, receipt format and VAT
 * entries open the wizard on the matching step or steps. While resumed, the fragment listens for
 * shared preference changes and refreshes the changed preference's summary through a
 * PreferenceSummaryUpdater built over the screen. onCreate must load the XML before calling
 * hideUnsupportedPreferences, because that method builds the summary helper from the screen and
 * looks up keys that exist only after loading.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCountrySettingsFragment;
import com.telbelia.mpos.wizard.WizardReceiptFormatSettingsFragment;
import com.telbelia.mpos.wizard.WizardVATSettingsFragment;
import com.telbelia.mpos.wizard.WizardWorkshopSettingsFragment;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;

import securetrading.mpos.trust.R;

public class ShopSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        Handler.Callback {

    private static final String tag = Log2.shortTagOf(ShopSettingsFragment.class);

    /**
     * Set only in hideUnsupportedPreferences during onCreate; refreshSummary depends on it, and
     * change callbacks arrive only after onResume registers the listener.
     */
    private PreferenceSummaryUpdater helper;

    /**
     * Created with this fragment as its callback, so posted messages reach handleMessage below.
     */
    private Handler handler = new Handler(this);

    private void refreshSummary(Preference aPreference) {
        helper.updateSummary(aPreference);
    }

    /**
     * Skips the call when either lookup returned null, so a key absent from the XML or already
     * removed does not throw.
     */
    private void removePreference(PreferenceScreen aScreen, Preference pref) {
        if (aScreen != null && pref != null) {
            aScreen.removePreference(pref);
        }
    }

    private void hideUnsupportedPreferences() {
        // Built over the whole screen before any entries are removed below.
        helper = new PreferenceSummaryUpdater(getPreferenceScreen());

        // hide cash register receipt and workshop settings if not supported
        if (!getResources().getBoolean(R.bool.feature_cash_receipt_support)) {
            // Every removal looks up the parent by the key "prefSettingsShop" and casts it to
            // PreferenceScreen; the cast throws if that key ever names a preference of another
            // type.
            removePreference((PreferenceScreen) findPreference("prefSettingsShop"), findPreference("prefReceiptFormatSettings"));
            removePreference((PreferenceScreen) findPreference("prefSettingsShop"), findPreference("prefWorkshopSettings"));
        }

        // hide country selection if hardcoded in resources
        if (getResources().getBoolean(R.bool.skip_wizard_country)) {
            // This flag works the other way from the two feature flags: the entry is removed when
            // the flag is true, not false.
            removePreference((PreferenceScreen) findPreference("prefSettingsShop"), findPreference("prefCompanyCountry"));
        }

        // hide VAT settings if not supported
        if (!getResources().getBoolean(R.bool.feature_vat_support)) {
            removePreference((PreferenceScreen) findPreference("prefSettingsShop"), findPreference("prefVATSettings"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so summaries refresh only while the screen
        // is visible; the two calls must stay paired.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty because the preferences are loaded in onCreate with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public int getTitleResId() {
        return R.string.settings_shop;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_shop);

        // Must follow the XML load above; before it, findPreference finds none of the keys and
        // getPreferenceScreen has nothing to wrap.
        hideUnsupportedPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // Stays null only in the branches that return early, so startActivity below always
        // receives an intent.
        Intent intent = null;
        if ("prefCompanyCountry".equals(preference.getKey())) {
            intent = WizardActivity.createIntent(getActivity(), WizardCountrySettingsFragment.class);
        } else if ("prefWorkshopSettings".equals(preference.getKey())) {
            // Raw list of wizard step classes, passed in this order: workshop settings first, then
            // receipt format.
            ArrayList fragments = new ArrayList<>();
            fragments.add(WizardWorkshopSettingsFragment.class);
            fragments.add(WizardReceiptFormatSettingsFragment.class);

            intent = WizardActivity.createIntent(getActivity(), fragments);
        } else if ("prefReceiptFormatSettings".equals(preference.getKey())) {
            intent = WizardActivity.createIntent(getActivity(), WizardReceiptFormatSettingsFragment.class);
        } else if ("prefVATSettings".equals(preference.getKey())) {
            intent = WizardActivity.createIntent(getActivity(), WizardVATSettingsFragment.class);
        } else if (preference instanceof EditTextPreference) {
            EditText fromET = ((EditTextPreference) preference).getEditText();
            // Places the cursor after the stored text before the default handling opens the edit
            // dialog.
            fromET.setSelection(fromET.length());

            return super.onPreferenceTreeClick(preference);
        } else {
            return super.onPreferenceTreeClick(preference);
        }

        startActivity(intent);
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Never set to true, so every message is reported as not consumed.
        boolean isConsumed = false;

        return isConsumed;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Can be null when the changed key has no entry on this screen, for example a removed
        // entry or a key from another screen; it is passed on unchecked.
        Preference pref = findPreference(key);
        refreshSummary(pref);
    }

}
