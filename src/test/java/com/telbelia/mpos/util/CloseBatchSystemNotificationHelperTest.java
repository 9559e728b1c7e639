package com.telbelia.mpos.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telbelia.mpos.app.SmartPosApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the close-batch reminder is posted on a channel, so current Android shows it, and the
 * cancel call takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseBatchSystemNotificationHelperTest {

    @Test
    public void reminderIsShownOnItsChannelAndCancelled() {
        Context context = SmartPosApp.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CloseBatchSystemNotificationHelper.showNotification();

        Notification notification = shadowOf(manager).getNotification(CloseBatchSystemNotificationHelper.notificationId);
        assertNotNull(notification);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(context.getString(R.string.close_batch_notify_text),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        CloseBatchSystemNotificationHelper.cancelNotification();
        assertEquals(0, shadowOf(manager).size());
    }
}
