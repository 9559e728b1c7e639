/*
 * Schedules the reversal alarm through ServiceScheduler, then cancels it. After each step it
 * counts the scheduled alarms in the AlarmManager shadow.
 */
package com.telbelia.mpos.helpers;

import android.app.AlarmManager;
import android.content.Context;

import com.telbelia.mpos.app.SmartPosApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the reversal alarm that scheduling sets is the one that cancelling removes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSchedulerTest {

    @Test
    public void cancelRemovesTheScheduledReversalAlarm() {
        Context context = SmartPosApp.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms already set before the test are counted first, so only the change by one is
        // checked.
        int before = shadowOf(alarmManager).getScheduledAlarms().size();

        ServiceScheduler.getInstance().scheduleReversalAlarm(context, 60000);
        assertEquals(before + 1, shadowOf(alarmManager).getScheduledAlarms().size());

        ServiceScheduler.getInstance().cancelReversalAlarm(context);
        // Cancelling must remove the alarm just set, bringing the count back to where it started.
        assertEquals(before, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
