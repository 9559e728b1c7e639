/*
 * Runs the scanner settings screen: it shows the supported-scanner text and the camera delay in
 * seconds. The camera delay entry is removed unless both the inventory and barcode-scanning
 * features are on. Shared preference changes are handled only between onResume and onPause. A
 * camera delay change reformats its summary, and any other key goes to PreferenceSummaryUpdater.
 * Clicking the camera delay entry opens its dialog and logs a screen view.
 */
package com.telbelia.mpos.printing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.ui.dialog.CameraDelayDialog;
import com.telbelia.mpos.ui.fragment.BasePreferenceFragment;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class SettingsScannerFragment extends BasePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = Log2.shortTagOf(SettingsScannerFragment.class);

    private PreferenceSummaryUpdater preferenceHelper;
    private Preference cameraDelayPreference;

    private void refreshPreference(Preference preference) {
        preferenceHelper.updateSummary(preference);
    }

    /**
     * Removes the entry only when both the screen and the preference were found; if either is
     * null, nothing happens.
     */
    private void removePreference(PreferenceScreen preferenceScreen, Preference disabledPreference) {
        if (preferenceScreen != null) {
            if (disabledPreference != null) {
                preferenceScreen.removePreference(disabledPreference);
            }
        }
    }

    /**
     * Float division keeps the fraction; for example, 1500 ms shows as "1.5s".
     */
    private void updateCameraDelaySummary() {
        long cameraDelayMillis = AppPreferences.getInstance().getCameraDelayValue();
        cameraDelayPreference.setSummary((cameraDelayMillis / 1000.0f) + "s");
    }

    private void setupPreferences() {
        preferenceHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        cameraDelayPreference = findPreference("prefCameraDelay");

        // Both feature flags must be true for the camera delay entry to stay.
        boolean scanningAvailable = getResources().getBoolean(R.bool.feature_inventory_support) && getResources().getBoolean(R.bool.feature_barcode_scanning);

        if (scanningAvailable) {
            updateCameraDelaySummary();
        } else {
            // The entry is looked up as a PreferenceScreen, so the XML must declare this key as
            // one.
            removePreference((PreferenceScreen) findPreference("prefSettingsScanner"), cameraDelayPreference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. Changes made while the screen is paused do not update
        // summaries until the screen is built again.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Nothing to do here
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getTitleResId() {
        return R.string.scanner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_scanner);
        getPreferenceScreen().findPreference("prefSupportedScanner").setSummary(getString(R.string.settings_scanner_supported_scanners));

        setupPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("prefCameraDelay".equals(preference.getKey())) {
            getBaseActivity().showDialog(new CameraDelayDialog());
            GoogleAnalyticsScreen.Screen.SETTINGS_SCAN_TIMEOUT.sendScreen(getBaseActivity());
        }

        if (preference instanceof EditTextPreference) {
            EditText editText = ((EditTextPreference) preference).getEditText();
            // Places the cursor after the existing text when the edit dialog opens.
            editText.setSelection(editText.length());
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The stored key differs from the preference key prefCameraDelay, so it is matched here by
        // name rather than through findPreference.
        if ("camera_delay_value".equals(key)) {
            updateCameraDelaySummary();
        } else {
            refreshPreference(findPreference(key));
        }
    }
}
