/*
 * Checks that the PMG host settings screen stores its values where the SDK host connection and
 * AppPreferences read them. open() reaches the screen as a user would, from the card reader
 * settings' PMG section, and stops the test early if that section is hidden. type() drives a
 * single EditTextPreference dialog: it types text and presses one button. The assertions read back
 * through SmartPosApp's host connection or AppPreferences, not through the screen.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.settings.cards.SettingsCardReaderActivity;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * PMG host settings: what the screen stores is what the SDK connects to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class PmgSettingsFragmentTest {

    /** Opened from the card reader settings' PMG section (non-production builds). */
    private static PmgSettingsFragment open() {
        SettingsCardReaderActivity cards = Robolectric.buildActivity(SettingsCardReaderActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) cards.getSupportFragmentManager().findFragmentByTag("main_fragment");
        Preference section = settings.findPreference("prefPmgSection");
        // The section must be visible before it is clicked; otherwise the test fails here rather
        // than later on a missing intent.
        assertTrue(section.isVisible());
        settings.onPreferenceTreeClick(section);
        // The intent recorded by the card reader screen builds the PMG activity, so it gets the
        // same extras as in the app.
        SettingsPmgServerActivity activity = Robolectric.buildActivity(SettingsPmgServerActivity.class, shadowOf(cards).getNextStartedActivity()).setup().get();
        return (PmgSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
    }

    /** Opens the preference's dialog, types the text and presses the button. */
    private static void type(PmgSettingsFragment fragment, String key, String text, int button) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        // performClick opens the preference's dialog, which getDialog then returns so its edit
        // field and buttons can be reached.
        preference.performClick();
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(button).performClick();
        // Idle so any work posted by the button runs before the caller reads stored values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostAndPortTypedOnTheScreenReachTheSdkHostSettingsAndCancelKeepsThem() {
        PmgSettingsFragment fragment = open();
        type(fragment, "prefHostAddress", "127.0.0.1", DialogInterface.BUTTON_POSITIVE);
        // The backup address is blanked with OK before the URL is read.
        type(fragment, "prefHostAddressBackup", "", DialogInterface.BUTTON_POSITIVE);
        type(fragment, "prefHostPort", "8443", DialogInterface.BUTTON_POSITIVE);
        // Typing 9999 and pressing Cancel must leave the stored port at 8443, as the final
        // assertion checks.
        type(fragment, "prefHostPort", "9999", DialogInterface.BUTTON_NEGATIVE);

        // The URL comes from the app's host connection rather than the preference, so it shows
        // what the SDK side would connect to.
        HostSenderUrl url = SmartPosApp.getInstance().getHostConnection().getUrl(true);
        assertEquals("127.0.0.1", url.address);
        assertEquals(8443, url.port);
    }

    @Test
    public void pickingAnEnvironmentFillsTheHostFieldsAndItsCertificate() {
        PmgSettingsFragment fragment = open();
        ListPreference environment = (ListPreference) fragment.findPreference("prefPmgEnvironment");
        // The change listener is called directly instead of going through the list dialog; it
        // returns true when it accepts the change.
        Preference.OnPreferenceChangeListener listener = environment.getOnPreferenceChangeListener();

        assertTrue(listener.onPreferenceChange(environment, "AEVI_DEMO_2"));

        AppPreferences prefs = AppPreferences.getInstance();
        // Choosing AEVI_DEMO_2 is expected to store port 11185, turn SSL on, and clear the backup
        // address.
        assertEquals(11185, prefs.getHostPort());
        assertTrue(prefs.isHostSsl());
        assertEquals("", prefs.getHostAddressBackup());
        // both demo environments use the UAT certificate
        assertEquals("UAT_TEST", ((ListPreference) fragment.findPreference("prefServerCertificate")).getValue());
    }
}
