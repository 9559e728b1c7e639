/*
 * Opens WhatsNewActivity with the intent it builds for a previous version of 3800. The test checks
 * that exactly one page is offered, that its title is the 3900 release text, and that pressing OK
 * finishes the screen.
 */
package com.telbelia.mpos.appnew;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telbelia.mpos.app.SmartPosApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: after an update from 3.8.x the What's new screen shows the one printer page, and OK
 * closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    @Test
    public void printerPageAfterUpdateFrom3800() {
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class,
                WhatsNewActivity.newIntent(SmartPosApp.getContext(), 3800)).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        TextView title = activity.findViewById(R.id.title);
        // The title is compared with the string resolved from resources, so the check does not
        // depend on the locale.
        assertEquals(activity.getString(R.string.whats_new_3900_title), title.getText().toString());

        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
