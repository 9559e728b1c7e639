/*
 * Two tests of the Masterpass settings. The first runs the service activation against a
 * StandInDirectApiServer. Before the screen opens, it writes the Direct API URLs, acquirer code,
 * secret token and terminal id into default shared preferences, creates the transaction service
 * and marks Masterpass activated. It then polls until AppPreferences reports the service active
 * and checks that a new merchant id drops the activation. The second opens the backend screen from
 * the Masterpass settings, pauses and resumes it, and checks that picking an environment writes
 * both Direct API URLs.
 */
package com.telbelia.mpos.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.Preference;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.SettingsMcmActivity;
import com.telbelia.mpos.ui.activity.SettingsMcmBackendActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.util.MasterpassEndpoint;
import com.telbelia.sdk.mpos.service.XPayMasterpassTransactionService;
import com.telbelia.sdk.mpos.standin.StandInDirectApiServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.security.Security;

import securetrading.mpos.trust.R;

/**
 * Masterpass settings: the service activation against the Direct API stand-in, and the backend
 * screen's endpoints, each stored under the key the SDK reads and shown in its summary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class SettingsMcmFragmentTest {

    @Test
    public void serviceActivationRegistersWithTheDirectApiAndNewCredentialsDeactivateIt() throws Exception {
        // Android's platform provider signs the requests; on the JVM it is BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
        Application app = RuntimeEnvironment.getApplication();
        StandInDirectApiServer server = new StandInDirectApiServer(0);
        // The service is only created, not started, and is destroyed in the finally block along
        // with the server.
        ServiceController<XPayMasterpassTransactionService> service =
                Robolectric.buildService(XPayMasterpassTransactionService.class).create();
        try {
            // commit writes synchronously, unlike apply, so the values are in place before the
            // activity reads them.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("prefMcmDirectApiUrlA", server.getBaseUrl())
                    .putString("prefMcmDirectApiUrlB", server.getBaseUrl())
                    .putString("prefMcmAquirerCode", "acquirer")
                    .putString("prefMcmSecretToken", "token")
                    .putString("prefMcmTerminalId", "T1")
                    .commit();
            AppPreferences.getInstance().setMcmActivated(true);
            SettingsMcmActivity activity = Robolectric.buildActivity(SettingsMcmActivity.class).setup().get();
            SettingsMcmFragment settings = (SettingsMcmFragment) activity.getSupportFragmentManager().findFragmentByTag("main_fragment");
            ((EditTextPreference) settings.findPreference("prefMcmMerchantId")).setValue("merchant");
            Preference activation = settings.findPreference("prefMcmServiceActivation");

            settings.onPreferenceTreeClick(activation);
            // Activation finishes asynchronously, so the loop alternates idling the main looper
            // and sleeping 20 ms, for at most 500 rounds (about 10 seconds), and stops as soon as
            // the service is active.
            for (int i = 0; i < 500 && !AppPreferences.getInstance().isMcmServiceActive(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertTrue(AppPreferences.getInstance().isMcmServiceActive());
            // The activation row's summary follows the state, showing the active text once
            // registration succeeds.
            assertEquals(app.getString(R.string.settings_mcm_service_activation_active), activation.getSummary());
            EditTextPreference merchant = (EditTextPreference) settings.findPreference("prefMcmMerchantId");
            assertEquals("merchant", merchant.getSummary());

            // credentials the registration was not made with need a new activation
            merchant.setValue("another merchant");
            // Changing the merchant id clears the active state at once, with no looper idling.
            assertFalse(AppPreferences.getInstance().isMcmServiceActive());
            assertEquals(app.getString(R.string.settings_mcm_service_activation_inactive), activation.getSummary());
        } finally {
            service.destroy();
            server.stop();
        }
    }

    @Test
    public void backendEnvironmentFillsBothDirectApiUrlsAlsoAfterAPause() {
        // The backend row of the Masterpass settings (non-production builds) opens the screen.
        SettingsMcmActivity mcm = Robolectric.buildActivity(SettingsMcmActivity.class).setup().get();
        SettingsMcmFragment settings = (SettingsMcmFragment) mcm.getSupportFragmentManager().findFragmentByTag("main_fragment");
        settings.onPreferenceTreeClick(settings.findPreference("prefMcmEndpoint"));
        ActivityController<SettingsMcmBackendActivity> controller = Robolectric.buildActivity(SettingsMcmBackendActivity.class, shadowOf(mcm).getNextStartedActivity()).setup();
        // Pausing and resuming before the change checks that the environment listener still writes
        // once the screen comes back.
        controller.pause().resume();
        SettingsMcmBackendFragment backend = (SettingsMcmBackendFragment) controller.get().getSupportFragmentManager().findFragmentByTag("main_fragment");
        ListPreference environment = (ListPreference) backend.findPreference("prefEnvironment");

        // The listener is called directly with PRODUCTION and must accept it.
        assertTrue(environment.getOnPreferenceChangeListener().onPreferenceChange(environment, "PRODUCTION"));

        // Expected URLs come from the enum's masterPassEndpointIps: index 0 for URL A and index 1
        // for URL B.
        String[] urls = MasterpassEndpoint.PRODUCTION.masterPassEndpointIps;
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(urls[0], prefs.getString("prefMcmDirectApiUrlA", null));
        assertEquals(urls[1], prefs.getString("prefMcmDirectApiUrlB", null));
        // B's summary is refreshed along with its stored value.
        assertEquals(urls[1], backend.findPreference("prefMcmDirectApiUrlB").getSummary());
    }
}
