/*
 * Shows the device API backend settings. It offers an environment list built from the
 * DeviceApiEndpoint constants and a URL field. Picking an environment writes that endpoint's first
 * address into the URL preference. When no environment has been stored yet, onCreate applies the
 * default from the build type. Both summaries are then refreshed, and a shared-preference listener
 * keeps them current while the screen is resumed.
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
import com.telbelia.mpos.util.DeviceApiEndpoint;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class SettingsDeviceApiFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceSummaryUpdater preferenceHelper;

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
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_device_api_backend);
        
        final EditTextPreference urlPreference = (EditTextPreference) findPreference("prefDeviceApiUrlA");
        new EmptyTextWatcher(urlPreference);
        
        final ListPreference environmentPreference = (ListPreference) findPreference("prefDeviceApiEnvironment");

        // Each entry is a constant's name. The entry values are the same names, so the change
        // listener can map a choice back with valueOf.
        List<String> entries = new ArrayList<>();
        for (DeviceApiEndpoint deviceApiEndpoint : DeviceApiEndpoint.values()) {
            entries.add(deviceApiEndpoint.name());
        }

        environmentPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
        environmentPreference.setEntryValues(environmentPreference.getEntries());

        // newValue is the chosen entry value, which is an enum name. The URL is set to that
        // endpoint's first address, and returning true lets the choice be stored.
        Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DeviceApiEndpoint deviceApiEndpoint = DeviceApiEndpoint.valueOf((String) newValue);
                urlPreference.setValue(deviceApiEndpoint.deviceApiEndpointIps[0]);
                return true;
            }
        };

        preferenceHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        // Registered before the default is written below, so that write already refreshes
        // summaries even though onResume has not run yet.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        environmentPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        if (!getPreferenceManager().getSharedPreferences().contains("prefDeviceApiEnvironment")) {
            // set initial value only if user has not yet made a choice
            String defaultDeviceApiEndpoint = SmartPosApp.getProfile().buildType.defaultDeviceApiEndpoint.name();
            // Called by hand because setValue does not invoke the change listener. Without this
            // call, the URL would not follow the default environment.
            preferenceChangeListener.onPreferenceChange(environmentPreference, defaultDeviceApiEndpoint);
            environmentPreference.setValue(defaultDeviceApiEndpoint);
        }
        // update summary for initial value
        preferenceHelper.updateSummary(environmentPreference);
        // Both summaries are refreshed explicitly, because a stored value that has not changed
        // fires no change callback.
        preferenceHelper.updateSummary(urlPreference);
    }

    @Override
    public int getTitleResId() {
        return R.string.title_device_api;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference loggingPreference = findPreference(key);
        preferenceHelper.updateSummary(loggingPreference);
    }

}
