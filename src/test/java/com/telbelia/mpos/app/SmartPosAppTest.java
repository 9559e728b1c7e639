package com.telbelia.mpos.app;

import android.content.Intent;

import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.wizard.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, the start: the manifest's application builds the market profile from its resources and
 * asset file and records the version, and on a fresh install the launcher opens the wizard first.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPosAppTest {

    @Test
    public void applicationLoadsTheMarketProfile() {
        assertSame(RuntimeEnvironment.getApplication(), SmartPosApp.getInstance());
        assertTrue(SmartPosApp.getProfile().profileParsed);
        assertEquals("mPOS", SmartPosApp.getProfile().getProfileName().toString());
        assertEquals(BuildType.DEBUG, SmartPosApp.getProfile().buildType);
        assertEquals(4300, AppPreferences.getInstance().getBackendTaskLastVersion());
    }

    @Test
    public void freshInstallOpensTheWizardFromTheLauncher() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), started.getComponent().getClassName());
    }
}
