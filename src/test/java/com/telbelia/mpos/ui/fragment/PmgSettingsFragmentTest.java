package com.telbelia.mpos.ui.fragment;

import androidx.preference.Preference;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.SettingsPmgServerActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.sdk.mpos.model.HostSenderUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PMG host settings: what the screen stores is what the SDK connects to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class PmgSettingsFragmentTest {

    private static PmgSettingsFragment open() {
        SettingsPmgServerActivity activity = Robolectric.buildActivity(SettingsPmgServerActivity.class).setup().get();
        return (PmgSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
    }

    @Test
    public void hostAndPortTypedOnTheScreenReachTheSdkHostSettings() {
        PmgSettingsFragment fragment = open();
        ((EditTextPreference) fragment.findPreference("prefHostAddress")).setValue("127.0.0.1");
        ((EditTextPreference) fragment.findPreference("prefHostAddressBackup")).setValue("");
        ((EditTextPreference) fragment.findPreference("prefHostPort")).setValue("8443");

        HostSenderUrl url = SmartPosApp.getInstance().getHostConnection().getUrl(true);
        assertEquals("127.0.0.1", url.address);
        assertEquals(8443, url.port);
    }

    @Test
    public void pickingAnEnvironmentFillsTheHostFieldsAndItsCertificate() {
        PmgSettingsFragment fragment = open();
        ListPreference environment = (ListPreference) fragment.findPreference("prefPmgEnvironment");
        Preference.OnPreferenceChangeListener listener = environment.getOnPreferenceChangeListener();

        assertTrue(listener.onPreferenceChange(environment, "AEVI_DEMO_2"));

        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals(11185, prefs.getHostPort());
        assertTrue(prefs.isHostSsl());
        assertEquals("", prefs.getHostAddressBackup());
        // both demo environments use the UAT certificate
        assertEquals("UAT_TEST", ((ListPreference) fragment.findPreference("prefServerCertificate")).getValue());
    }
}
