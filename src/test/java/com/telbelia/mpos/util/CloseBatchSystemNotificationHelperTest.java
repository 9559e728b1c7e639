/*
 * Tests the close-batch reminder notification. Showing it must post under notificationId on a
 * registered channel with the expected title, and cancelling must clear every notification. A
 * BOOT_COMPLETED broadcast must post it again when stored state makes a batch overdue. The boot
 * test builds that state from preferences, a close-batch timestamp map and a card sale saved
 * through TransactionProvider.
 */
package com.telbelia.mpos.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the close-batch reminder is posted on a channel, so current Android shows it, and the
 * cancel call takes it away; after a reboot the boot receiver puts a due reminder back.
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
        // A channel id on the notification is not enough; the manager must also know a channel
        // with that id.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(context.getString(R.string.close_batch_notify_text),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        CloseBatchSystemNotificationHelper.cancelNotification();
        // The size counts all posted notifications, so nothing at all may remain after cancelling.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void bootShowsTheReminderOfAnOverdueBatchAgain() {
        Context context = SmartPosApp.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String mac = "00:11:22:33:44:55";
        // Same terminal settings as the update flow: cards activated, a terminal address and the
        // prefIcmpEnabled flag.
        AppPreferences.getInstance().setCardsActivated(true);
        AppPreferences.getInstance().setIcmpDeviceAddress(mac);
        long hour = 3600 * 1000L;
        // The close-batch list is JSON keyed by terminal address, holding a time in milliseconds.
        // Here 25 × 3,600,000 ms puts the last close 90,000,000 ms, just over a day, before now.
        SmartPosApp.getInstance().getPreferences().edit().putBoolean("prefIcmpEnabled", true)
                .putString("prefIcmpTerminalClosebatchList", "{\"" + mac + "\":" + (System.currentTimeMillis() - 25 * hour) + "}").commit();
        Transaction sale = new Transaction();
        sale.setPaymentMethod(PaymentMethodEnum.CARD);
        sale.setTransactionType(XPayTransactionType.SALE);
        sale.setPaymentIdCard("000001");
        sale.setAmount(BigDecimal.TEN);
        // The card sale is one hour old, so it comes after that last close.
        sale.setDate(new Date(System.currentTimeMillis() - hour));
        new TransactionProvider(context).create(sale);
        // a reboot takes the reminder away
        CloseBatchSystemNotificationHelper.cancelNotification();
        assertNull(shadowOf(manager).getNotification(CloseBatchSystemNotificationHelper.notificationId));

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches the receiver only when the main looper runs, so the looper is
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(manager).getNotification(CloseBatchSystemNotificationHelper.notificationId));
    }
}
