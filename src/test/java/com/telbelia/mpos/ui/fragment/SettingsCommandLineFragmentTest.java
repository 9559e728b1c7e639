/*
 * Tests the command-line screen, where enter() types a code into the prompt and presses the enter
 * button. Entering "pmgdemo2" and then "PMGUAT" must leave only PMGDEMO2 enabled. It must also
 * point AppPreferences at the AEVI_DEMO_2 environment with port 11185.
 */
package com.telbelia.mpos.ui.fragment;

import android.widget.EditText;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.ui.activity.SettingsCommandLineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Command-line cheats: a typed code switches its cheat; the PMG codes also point the PMG host at
 * their environment, and two PMG codes exclude each other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class SettingsCommandLineFragmentTest {

    private static void enter(SettingsCommandLineActivity activity, String command) {
        ((EditText) activity.findViewById(R.id.input_command_propt)).setText(command);
        activity.findViewById(R.id.btn_enter_command).performClick();
    }

    @Test
    public void pmgCodeSwitchesItsCheatAndTheHostEnvironment() {
        SettingsCommandLineActivity activity = Robolectric.buildActivity(SettingsCommandLineActivity.class).setup().get();

        enter(activity, "pmgdemo2");
        enter(activity, "PMGUAT");

        CommandLineCheats cheats = CommandLineCheats.getInstance();
        // The lowercase entry is found under its uppercase name, so the typed case does not
        // matter.
        assertTrue(cheats.isCheatEnabled("PMGDEMO2"));
        // The second PMG code stays off while the first is enabled, which shows the two exclude
        // each other.
        assertFalse(cheats.isCheatEnabled("PMGUAT"));
        // The port matches the one AEVI_DEMO_2 gives when chosen on the PMG settings screen.
        assertEquals(11185, AppPreferences.getInstance().getHostPort());
        assertEquals("AEVI_DEMO_2", AppPreferences.getInstance().getPmgEnvironmentName());
    }
}
