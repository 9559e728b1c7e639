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

/**
 * PMG host settings: main and backup address, port, SSL and server certificate. All of them are
 * filled from a chosen PmgEnvironment.
 */
public class PmgSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private PreferenceSummaryUpdater preferenceHelper;

    @Override
    public void M()
    {
        super.onResume();
        b().I().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void N()
    {
        super.onPause();
        b().I().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

    }

    /**
     * Overwrites all five preferences from the environment. ips needs at least one entry, because
     * ips[0] is read unconditionally. With a single address, the backup field is set to "".
     */
    public void applyEnvironment(PmgEnvironment environment,
                                 EditTextPreference defaultEditText,
                                 EditTextPreference backupEditText,
                                 EditTextPreference editTextPort,
                                 CheckBoxPreference sslEnabled,
                                 ListPreference preferenceCertificate)
    {
        defaultEditText.a(environment.ips[0]);
        backupEditText.a(environment.ips.length > 1 ? environment.ips[1] : "");
        editTextPort.a(String.valueOf(environment.port));
        sslEnabled.g(environment.tls);
        preferenceCertificate.b(environment.getServerCertificate());
    }

    @Override
    public int getTitleResId()
    {
        return R.string.pmg_addresses_settings_title;
    }

    public void updateSummaries()
    {
        preferenceHelper.updateSummary(a("prefPmgEnvironment"));
        preferenceHelper.updateSummary(a("prefHostAddress"));
        preferenceHelper.updateSummary(a("prefHostAddressBackup"));
        preferenceHelper.updateSummary(a("prefHostPort"));
        preferenceHelper.updateSummary(a("prefHostSsl"));
        preferenceHelper.updateSummary(a("prefServerCertificate"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        e(R.xml.settings_icmp_pmg);

        preferenceHelper = new PreferenceSummaryUpdater(b());

        final EditTextPreference hostAddressPreference = (EditTextPreference) a("prefHostAddress");
        final EditTextPreference hostAddressBackupPreference = (EditTextPreference) a("prefHostAddressBackup");
        final EditTextPreference hostPortPreference = (EditTextPreference) a("prefHostPort");
        final CheckBoxPreference hostSslPreference = (CheckBoxPreference) a("prefHostSsl");
        final ListPreference serverCertificatePreference = (ListPreference) a("prefServerCertificate");

        // The watchers are built only for their effect on the given preferences; the instances are
        // not kept.
        new EmptyTextWatcher(hostAddressPreference);
        new ZeroTextWatcher(hostPortPreference);

        Preference prefPmgEnvironment = a("prefPmgEnvironment");
        prefPmgEnvironment.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // newValue must be the exact name of a PmgEnvironment constant, otherwise valueOf
                // throws IllegalArgumentException.
                PmgEnvironment environment = PmgEnvironment.valueOf((String) newValue);
                applyEnvironment(environment, hostAddressPreference, hostAddressBackupPreference, hostPortPreference, hostSslPreference, serverCertificatePreference);
                // Picking an environment by hand also turns off the PMG cheats, after its values
                // have been written.
                CommandLineCheats.getInstance().disablePmgCheats();
                // Returning true lets the newly chosen value be stored.
                return true;
            }
        });

        // First run only: with no stored environment, the profile default is stored and applied,
        // and summaries are refreshed here directly instead of through the change listener.
        if (!a().c().contains("prefPmgEnvironment"))
        {
            PmgEnvironment environment = SmartPosApp.getProfile().config.defaultPmgEnvironment;
            ((ListPreference) prefPmgEnvironment).b(environment.name());
            applyEnvironment(environment, hostAddressPreference, hostAddressBackupPreference, hostPortPreference, hostSslPreference, serverCertificatePreference);
            updateSummaries();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference preference = a(key);
        preferenceHelper.updateSummary(preference);
    }
}
