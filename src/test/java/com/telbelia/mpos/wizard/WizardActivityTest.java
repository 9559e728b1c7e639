package com.telbelia.mpos.wizard;

import androidx.fragment.app.Fragment;

import com.telbelia.mpos.app.SmartPosApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;

/**
 * Job 2: the first-run wizard opens on the language page and Continue moves on to the country
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    private static Class<?> shownPage(WizardActivity activity) {
        // Page changes are animated; the hidden page goes away once the animation has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Class<?> shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getId() == R.id.fragment_container) {
                shown = fragment.getClass();
            }
        }
        return shown;
    }

    @Test
    public void firstRunStartsWithLanguageThenCountry() {
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class,
                WizardActivity.createIntent(SmartPosApp.getContext(), WizardCallingVariant.WIZARD_FIRST)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(WizardLanguageSettingsFragment.class, shownPage(activity));

        activity.findViewById(R.id.continueBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WizardCountrySettingsFragment.class, shownPage(activity));
    }
}
