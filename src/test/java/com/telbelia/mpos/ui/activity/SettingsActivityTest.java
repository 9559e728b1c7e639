/*
 * Robolectric tests that drive the settings screen through its preference fragment, found under
 * the tag "main_fragment", and through the message methods every screen inherits. Each test builds
 * a fresh activity with setup(). The navigation tests click a row via onPreferenceTreeClick and
 * read the started intent back from the activity's shadow, either to check its target or to build
 * the next screen from it. The message tests register a Handler message with onMessage, feed it
 * with deliverResult, then idle the main looper so the posted messages are dispatched before the
 * assertions run.
 */
package com.telbelia.mpos.ui.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.app.SmartPosTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings list, App info's version rows, and the message routing every screen rests on (BaseActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class SettingsActivityTest {

    /** Records the messages handed to the screen's own handler. */
    public static class RecordingSettingsActivity extends SettingsActivity {
        /**
         * Codes in arrival order; overriding onHandlerMessage lets the test see which codes the
         * screen itself handled, as opposed to those sent on to a registered message.
         */
        final List<Integer> handled = new ArrayList<>();

        @Override
        public void onHandlerMessage(Message message) {
            handled.add(message.what);
        }
    }

    @Test
    public void saleRowOpensTheSaleSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");

        // Under Robolectric the click only records the intent, so the next line reads it back from
        // the shadow instead of a running activity.
        fragment.onPreferenceTreeClick(fragment.findPreference("prefSale"));

        assertEquals(SettingsSaleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appInfoShowsTheVersionBuildAndSdkVersion() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
        fragment.onPreferenceTreeClick(fragment.findPreference("prefInfo"));
        // The recorded intent is passed to buildActivity, so App info starts with the same extras
        // it would get when opened from the list.
        SettingsAppInfoActivity info = Robolectric.buildActivity(SettingsAppInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat rows = (PreferenceFragmentCompat) info.getSupportFragmentManager().findFragmentByTag("main_fragment");

        // Summaries are CharSequences, so they are turned into strings before comparing; version
        // name and SDK version both read "4.3.0", the build number "4300".
        assertEquals("4.3.0", rows.findPreference("prefVersion").getSummary().toString());
        assertEquals("4300", rows.findPreference("prefBuildNumber").getSummary().toString());
        assertEquals("4.3.0", rows.findPreference("prefSdkVersion").getSummary().toString());
    }

    @Test
    public void resultReachesTheRegisteredMessageAndStaysRegistered() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final List<Object[]> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add((Object[]) msg.obj);
            }
        };
        // obtainMessage(7) binds code 7 to this handler; later results delivered under code 7 are
        // expected to be sent to it.
        activity.onMessage(handler.obtainMessage(7));

        activity.deliverResult(7, "first");
        activity.deliverResult(7, "second");
        // Delivery is posted to the main looper, so received stays empty until the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();

        // Two entries show the registration survives the first delivery; each entry is the
        // message's obj, an Object[] wrapping the delivered value, so the second is {"second"}.
        assertEquals(2, received.size());
        assertArrayEquals(new Object[]{"second"}, received.get(1));
    }

    @Test
    public void messagesToTheScreenAreHandledNotRegisteredAgain() {
        RecordingSettingsActivity activity = Robolectric.buildActivity(RecordingSettingsActivity.class).setup().get();

        // The code is sent straight through the screen's own handler, not through a registered
        // message; the assertion shows it lands in onHandlerMessage.
        activity.getMessageHandler().sendEmptyMessage(34952);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.handled.contains(34952));
    }
}
