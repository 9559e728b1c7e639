/*
 * Tests the presale customisation screen, opened from App info's row. It stores a title and a
 * primary button colour, which AppPreferences and the default shared preferences must then report.
 * Its reset row must put back the app name and the confirm-button colour. Values are set directly
 * on the preferences with setValue and saveValue rather than through their dialogs, so the test
 * covers how the screen handles changes, not its pickers.
 */
package com.telbelia.mpos.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.SettingsAppInfoActivity;
import com.telbelia.mpos.ui.activity.SettingsPresaleCustomizationsActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.util.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import securetrading.mpos.trust.R;

/** Presale customisation: what the screen stores is what the app shows, and reset restores the defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class PresaleCustomizationsFragmentTest {

    @Test
    public void titleAndButtonColourAreStoredForTheAppAndResetRestoresTheDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // Opened from App info (non-production builds).
        SettingsAppInfoActivity info = Robolectric.buildActivity(SettingsAppInfoActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) info.getSupportFragmentManager().findFragmentByTag("main_fragment");
        // The row must be visible before it is clicked, or the click below would not be a path a
        // user could take.
        assertTrue(settings.findPreference("prefPresaleCustomizations").isVisible());
        settings.onPreferenceTreeClick(settings.findPreference("prefPresaleCustomizations"));
        SettingsPresaleCustomizationsActivity activity = Robolectric.buildActivity(SettingsPresaleCustomizationsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        PresaleCustomizationsFragment presale = (PresaleCustomizationsFragment) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        EditTextPreference title = (EditTextPreference) presale.findPreference("prefActionBarTitle");

        // The title is set on the preference itself; the assertions below expect both its summary
        // and AppPreferences to follow.
        title.setValue("Corner Shop");
        ((ColorPreferenceCompat) presale.findPreference("prefPrimaryButtonEnabledColor")).saveValue(Color.BLUE);

        assertEquals("Corner Shop", AppPreferences.getInstance().getActionBarTitle());
        assertEquals("Corner Shop", title.getSummary());
        // a new button colour also derives its disabled and text colours
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Expected colours are computed with the same ColorUtils calls, for example
        // lighten(Color.BLUE) for the disabled colour, so the test checks the derivation rather
        // than fixed numbers; 0 is only the fallback when a key is missing.
        assertEquals(ColorUtils.lighten(Color.BLUE), prefs.getInt("prefPrimaryButtonDisabledColor", 0));
        assertEquals(ColorUtils.contrastingTextColor(Color.BLUE), prefs.getInt("prefPrimaryButtonTextColor", 0));

        // The reset row acts on a plain performClick, with no dialog and no looper idling before
        // the checks.
        presale.findPreference("prefActionBarReset").performClick();

        // After reset the title is the app_long_name string and the enabled colour is the
        // btn_confirm_normal resource colour.
        assertEquals(app.getString(R.string.app_long_name), AppPreferences.getInstance().getActionBarTitle());
        assertEquals(ContextCompat.getColor(app, R.color.btn_confirm_normal), prefs.getInt("prefPrimaryButtonEnabledColor", 0));
    }
}
