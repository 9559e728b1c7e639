/*
 * Runs DeviceBlockChecker.sendDeviceApiCheck against a local DeviceApiServer. setUp starts the
 * server, clicks through App info to the Device API backend screen and sets the URL preference
 * there; tearDown stops the server. check() waits for the listener's answer on the main thread.
 * After each check the tests read the blocked and out-of-date flags from AppPreferences.
 */
package com.telbelia.mpos.helpers;

import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.api.device.DeviceApiServer;
import com.telbelia.mpos.ui.activity.SettingsAppInfoActivity;
import com.telbelia.mpos.ui.activity.SettingsDeviceApiBackendActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the device check against the Device API stand-in sets and clears the blocked and
 * out-of-date states that the payment overview and app info show.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBlockCheckerTest {

    /**
     * A new server for each test, since JUnit builds a new instance per test.
     */
    private final DeviceApiServer server = new DeviceApiServer("4.3.0");

    @Before
    public void setUp() throws Exception {
        server.start();
        // The URL is typed on the Device API backend screen, opened from App info (non-production builds).
        SettingsAppInfoActivity info = Robolectric.buildActivity(SettingsAppInfoActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) info.getSupportFragmentManager().findFragmentByTag("main_fragment");
        // The click starts the backend screen. That intent is taken from info's shadow and used to
        // build the screen.
        settings.onPreferenceTreeClick(settings.findPreference("prefDeviceApiSettings"));
        SettingsDeviceApiBackendActivity backend = Robolectric.buildActivity(SettingsDeviceApiBackendActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // Both settings screens keep their preferences in a fragment tagged main_fragment.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) backend.getSupportFragmentManager().findFragmentByTag("main_fragment");
        ((EditTextPreference) screen.findPreference("prefDeviceApiUrlA")).setValue(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s, idling the main looper each round. Returns null
     * if no answer came, which includes an onError call.
     */
    private DeviceApiResponse check() throws InterruptedException {
        final AtomicReference<DeviceApiResponse> answer = new AtomicReference<>();
        DeviceBlockChecker.sendDeviceApiCheck(new BlockCheckListener() {
            @Override
            public void onResult(DeviceApiResponse response) {
                answer.set(response);
            }

            @Override
            public void onError() {
            }
        });
        // The answer is delivered on the main thread.
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return answer.get();
    }

    @Test
    public void blockedDeviceIsMarkedBlockedAndUnblockingClearsIt() throws Exception {
        server.block("device-1");
        // A blocked device gets SERVICE_BLOCKED in the answer's error, and the blocked flag is
        // set.
        assertEquals(DeviceApiResponse.Header.Error.Code.SERVICE_BLOCKED, check().getHeader().getError().getCode());
        assertTrue(AppPreferences.getInstance().isSmartPosBlocked());

        server.unblock("device-1");
        // After unblocking, the status is OK and the flag is cleared, so the check clears the
        // state as well as setting it.
        assertEquals(DeviceApiResponse.Header.ResponseStatus.OK, check().getHeader().getStatus());
        assertFalse(AppPreferences.getInstance().isSmartPosBlocked());
    }

    @Test
    public void olderVersionIsMarkedOutOfDate() throws Exception {
        // With the server's version raised, the check sets out-of-date but leaves blocked false.
        server.setCurrentVersion("4.4.0");
        check();
        assertTrue(AppPreferences.getInstance().isSmartPosOutOfDate());
        assertFalse(AppPreferences.getInstance().isSmartPosBlocked());
    }
}
