/*
 * Tests the two ways a bug report starts: the bug report row of the settings list, a dialog that
 * asks what happened and then when, and the Send log row of App info. recordReports hooks the
 * activity's fragment lifecycle callbacks before any click, so the arguments of each
 * BugReportFragment the activity creates are captured. The tests then read the "message" entry of
 * those arguments. Write storage permission is granted on the shadow application first in each
 * test.
 */
package com.telbelia.mpos.ui.dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.logging.BugReportFragment;
import com.telbelia.mpos.ui.activity.SettingsActivity;
import com.telbelia.mpos.ui.activity.SettingsAppInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bug report from the settings list: what happened, then when, then the report is handed on
 * with both; and App info's Send log, which starts the same report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class BugReportDialogFragmentTest {

    @Test
    public void bothStepsReachTheReport() {
        // Granted before the activity is built, so the report flow finds the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        List<Bundle> reports = recordReports(activity);

        settings.onPreferenceTreeClick(settings.findPreference("prefBugReport"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.what_happened_et)).setText("the printer stopped");
        // Both clicks go to the same dialog: the first moves from the "what happened" step to the
        // "when" step, the second finishes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Two clicks create exactly one report.
        assertEquals(1, reports.size());
        String message = reports.get(0).getString("message");
        assertTrue(message, message.contains("the printer stopped"));
        // The message holds both the typed text and the when_it_happened label, so both steps'
        // content ends up in one string.
        assertTrue(message, message.contains(activity.getString(R.string.when_it_happened)));
    }

    @Test
    public void sendLogFromAppInfoStartsTheLogReport() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Send log row of App info (non-production builds).
        SettingsAppInfoActivity info = Robolectric.buildActivity(SettingsAppInfoActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) info.getSupportFragmentManager().findFragmentByTag("main_fragment");
        List<Bundle> reports = recordReports(info);
        settings.onPreferenceTreeClick(settings.findPreference("prefSendLog"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        // The Send log report carries an empty message, not null.
        assertEquals("", reports.get(0).getString("message"));
    }

    /** The arguments of each bug report the activity starts. */
    private static List<Bundle> recordReports(FragmentActivity activity) {
        final List<Bundle> reports = new ArrayList<>();
        // Registered with false, so only fragments of this activity's own manager are reported,
        // not those nested in other fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof BugReportFragment) {
                    // Arguments are taken when the fragment is created; a report fragment created
                    // without arguments would add null here.
                    reports.add(f.getArguments());
                }
            }
        }, false);
        return reports;
    }
}
