/*
 * Sets up the backend screen: two direct API URL fields and an environment list filled with the
 * MasterpassEndpoint constant names. Picking an environment writes its first endpoint address into
 * URL A and its second, or the first again if there is only one, into URL B. When no environment
 * has been stored yet, the profile's build type default is written and the same change listener is
 * run by hand so the URL fields are filled as well. Summaries follow stored values through the
 * shared preference listener.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.ui.helper.EmptyTextWatcher;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.util.MasterpassEndpoint;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Settings screen of MCM backend presets.
 */
public class SettingsMcmBackendFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceSummaryUpdater prefHelper;

    @Override
    public void onCreatePreferences(Bundle args, String key) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_mcm_backend);

        // Checked before anything writes the key, since storing the default below would make it
        // true from then on.
        boolean selectionPersisted = getPreferenceManager().getSharedPreferences().contains("prefEnvironment");

        prefHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        // MCM direct endpoint
        final EditTextPreference primaryEndpoint = (EditTextPreference) findPreference("prefMcmDirectApiUrlA");
        new EmptyTextWatcher(primaryEndpoint);
        EditTextPreference secondaryEndpoint = (EditTextPreference) findPreference("prefMcmDirectApiUrlB");
        new EmptyTextWatcher(secondaryEndpoint);

        final EditTextPreference secondaryUrlPreference = secondaryEndpoint;
        // set entries
        ListPreference preference = (ListPreference) findPreference("prefEnvironment");
        List<CharSequence> keys = new ArrayList<>();
        for (MasterpassEndpoint paymentMethod :
                MasterpassEndpoint.values()) {
            keys.add(paymentMethod.name());
        }
        // Entries and values are the same enum names, so the stored value can be passed straight
        // to MasterpassEndpoint.valueOf.
        preference.setEntries(keys.toArray(new CharSequence[keys.size()]));

        preference.setEntryValues(preference.getEntries());
        Preference.OnPreferenceChangeListener onPreferenceChangeListener =
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        MasterpassEndpoint endpoint = MasterpassEndpoint.valueOf((String) newValue);
                        primaryEndpoint.setValue(endpoint.masterPassEndpointIps[0]);
                        // An endpoint with one address puts that address in both fields; with two
                        // or more, A gets the first and B the second.
                        secondaryUrlPreference.setValue((endpoint.masterPassEndpointIps.length > 1) ? endpoint.masterPassEndpointIps[1] :
                                                   endpoint.masterPassEndpointIps[0]);
                        return true;
                    }
                };
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);

        // Registered before the default is written, so the URL summaries refresh when the listener
        // below stores their new values.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (!selectionPersisted) {
            //set the default endpoint from the profile
            String key = SmartPosApp.getProfile().buildType.defaultMasterPassEndpoint.name();
            preference.setValue(key);
            // Setting the value in code does not call the change listener, so it is called here to
            // fill both URL fields for the default environment.
            onPreferenceChangeListener.onPreferenceChange(preference, key);
        }

        // Shows the chosen environment in the list's summary.
        prefHelper.updateSummary(preference);
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_settings_mcm_backend;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes the summary of the entry whose stored value changed.
        prefHelper.updateSummary(findPreference(key));
    }
}
