/*
 * Tests the reference-number length limits on the variable symbol screen, opened from the sale
 * settings' reference number row. type() opens a length preference's dialog, types a value and
 * reads whether OK is enabled. It presses OK when it is and Cancel otherwise, so a refused value
 * leaves the stored one unchanged. The run saves 6 as the minimum and 10 as the maximum, then
 * shows 41 refused as a maximum and 11 refused as a minimum.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.SettingsSaleActivity;
import com.telbelia.mpos.ui.activity.SettingsVariableSymbolActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reference-number lengths: on a fresh install each field is checked against the other's default,
 * and only values within 0..40 that don't cross it can be saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class VariableSymbolSettingsFragmentTest {

    /** Opens the preference's dialog, types the text and tells whether OK can be pressed; presses it when it can. */
    private static boolean type(PreferenceFragmentCompat fragment, String key, String text) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        preference.performClick();
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // OK's enabled state is the screen's verdict on the typed text, read before any button is
        // pressed.
        boolean enabled = dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
        // Cancel closes a refused dialog, so the next call can open a fresh one.
        dialog.getButton(enabled ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return enabled;
    }

    @Test
    public void freshInstallSavesLengthsWithinTheOtherFieldAndRefusesTheRest() {
        SettingsSaleActivity sale = Robolectric.buildActivity(SettingsSaleActivity.class).setup().get();
        PreferenceFragmentCompat saleSettings = (PreferenceFragmentCompat) sale.getSupportFragmentManager().findFragmentByTag("main_fragment");
        saleSettings.onPreferenceTreeClick(saleSettings.findPreference("prefReferenceNumber"));
        SettingsVariableSymbolActivity activity = Robolectric.buildActivity(SettingsVariableSymbolActivity.class, shadowOf(sale).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");

        // On a fresh install, 6 is checked against the maximum field's default and accepted.
        assertTrue(type(fragment, "prefVariableSymbolMinLength", "6"));
        assertTrue(type(fragment, "prefVariableSymbolMaxLength", "10"));
        // 41 is one past the 0..40 range.
        assertFalse(type(fragment, "prefVariableSymbolMaxLength", "41"));
        // 11 is within range but above the saved maximum of 10, so it would cross the other field.
        assertFalse(type(fragment, "prefVariableSymbolMinLength", "11"));

        // The stored values are the last accepted ones; the refused entries did not overwrite
        // them.
        assertEquals(6, AppPreferences.getInstance().getVariableSymbolMinLength());
        assertEquals(10, AppPreferences.getInstance().getVariableSymbolMaxLength());
        assertEquals("6", fragment.findPreference("prefVariableSymbolMinLength").getSummary().toString());
        assertEquals("10", fragment.findPreference("prefVariableSymbolMaxLength").getSummary().toString());
    }
}
