/*
 * Shows the payment gateway host settings (main address, backup address, port, TLS checkbox and
 * certificate list) and keeps them in step with a PmgEnvironment. Picking an entry in the
 * "prefPmgEnvironment" list copies that environment's ips, port, tls flag and name into the other
 * five preferences, then calls disablePmgCheats. On first creation, when no environment has been
 * stored yet, the profile's build-type default environment is written the same way. While resumed,
 * the fragment listens to shared preference changes and refreshes the changed preference's summary
 * through a PreferenceSummaryUpdater built in onCreate.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.ui.helper.EmptyTextWatcher;
import com.telbelia.mpos.ui.helper.ZeroTextWatcher;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.util.PmgEnvironment;

import securetrading.mpos.trust.R;

public class PmgSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Built in onCreate from the preference screen; updateSummaries and onSharedPreferenceChanged
     * both use it, so neither may run before onCreate.
     */
    private PreferenceSummaryUpdater preferenceHelper;

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is attached only while resumed and removed again in onPause, so changes
        // made while the screen is in the background do not refresh summaries.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Left empty because the preferences are loaded in onCreate with addPreferencesFromResource
     * instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

    }

    /**
     * The first ip becomes the main host and the second, if present, the backup host; with a
     * single ip the backup is cleared to "". An empty ips array would throw
     * ArrayIndexOutOfBoundsException at index 0. The int port is stored as its decimal string, and
     * the certificate list is set to the environment's name, so that list's entry values have to
     * be environment names.
     */
    public void applyEnvironment(PmgEnvironment environment,
                                 EditTextPreference defaultEditText,
                                 EditTextPreference backupEditText,
                                 EditTextPreference editTextPort,
                                 CheckBoxPreference sslEnabled,
                                 ListPreference preferenceCertificate)
    {
        defaultEditText.setValue(environment.ips[0]);
        backupEditText.setValue(environment.ips.length > 1 ? environment.ips[1] : "");
        editTextPort.setValue(String.valueOf(environment.port));
        sslEnabled.setChecked(environment.tls);
        preferenceCertificate.setValue(environment.getEnvironmentName());
    }

    @Override
    public int getTitleResId()
    {
        return R.string.pmg_addresses_settings_title;
    }

    /**
     * Refreshes all six summaries in one pass. onCreate needs this after setting values itself,
     * because the change listener is only registered later, in onResume.
     */
    public void updateSummaries()
    {
        preferenceHelper.updateSummary(findPreference("prefPmgEnvironment"));
        preferenceHelper.updateSummary(findPreference("prefHostAddress"));
        preferenceHelper.updateSummary(findPreference("prefHostAddressBackup"));
        preferenceHelper.updateSummary(findPreference("prefHostPort"));
        preferenceHelper.updateSummary(findPreference("prefHostSsl"));
        preferenceHelper.updateSummary(findPreference("prefServerCertificate"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_icmp_pmg);

        // Must come after addPreferencesFromResource so the helper is given the loaded screen.
        preferenceHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        final EditTextPreference hostAddressPreference = (EditTextPreference) findPreference("prefHostAddress");
        final EditTextPreference hostAddressBackupPreference = (EditTextPreference) findPreference("prefHostAddressBackup");
        final EditTextPreference hostPortPreference = (EditTextPreference) findPreference("prefHostPort");
        final CheckBoxPreference hostSslPreference = (CheckBoxPreference) findPreference("prefHostSsl");
        final ListPreference serverCertificatePreference = (ListPreference) findPreference("prefServerCertificate");

        new EmptyTextWatcher(hostAddressPreference);
        new ZeroTextWatcher(hostPortPreference);

        Preference prefPmgEnvironment = findPreference("prefPmgEnvironment");
        // newValue is the selected entry value and must spell a PmgEnvironment constant exactly,
        // or valueOf throws IllegalArgumentException. Returning true lets the list store the new
        // value.
        prefPmgEnvironment.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                PmgEnvironment environment = PmgEnvironment.valueOf((String) newValue);
                applyEnvironment(environment, hostAddressPreference, hostAddressBackupPreference, hostPortPreference, hostSslPreference, serverCertificatePreference);
                CommandLineCheats.getInstance().disablePmgCheats();
                return true;
            }
        });

        // Runs only while the key has never been stored, so a previously chosen environment is
        // never overwritten on later visits. The list value is set and the same applyEnvironment
        // call the change listener makes is repeated here.
        if (!getPreferenceManager().getSharedPreferences().contains("prefPmgEnvironment"))
        {
            PmgEnvironment environment = SmartPosApp.getProfile().buildType.defaultPmgEnvironment;
            ((ListPreference) prefPmgEnvironment).setValue(environment.name());
            applyEnvironment(environment, hostAddressPreference, hostAddressBackupPreference, hostPortPreference, hostSslPreference, serverCertificatePreference);
            updateSummaries();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // findPreference returns null for a key that is not on this screen; that result is passed
        // to the helper as is.
        Preference preference = findPreference(key);
        preferenceHelper.updateSummary(preference);
    }
}
