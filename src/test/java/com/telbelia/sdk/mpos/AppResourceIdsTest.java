/*
 * Checks that the numeric ids kept in AppResourceIds equal the R ids the app build generates. It
 * also checks that the SDK version string and integer read the same through the app's R and the
 * merchant portal library's R. A renamed or renumbered resource fails here.
 */
package com.telbelia.sdk.mpos;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import securetrading.mpos.trust.R;

/** The ids that the code holds as numbers must name the same resources in the linked app. */
@RunWith(RobolectricTestRunner.class)
public class AppResourceIdsTest {

    @Test
    public void fixedIdsResolveToTheAppsResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.payment_register_default_description,
                AppResourceIds.StringResourceIds.payment_register_default_description);
        assertEquals(context.getString(R.string.sdk_version_name),
                context.getString(com.telbelia.cloud.merchantportal.R.string.sdk_version_name));
        assertEquals(context.getResources().getInteger(R.integer.sdk_version_code),
                context.getResources().getInteger(com.telbelia.cloud.merchantportal.R.integer.sdk_version_code));
        assertEquals(R.raw.terminal, AppResourceIds.TerminalIds.terminal);
    }
}
