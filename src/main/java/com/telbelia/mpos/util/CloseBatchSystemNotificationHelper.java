/*
 * Keeps one close-batch alarm and one system notification in step. scheduleAlarm and cancelAlarm
 * act on the same broadcast PendingIntent, which targets this receiver with a custom action. When
 * that alarm fires, and on the boot and clock actions, onReceive asks CloseBatchTracker to update
 * the notification. showNotification and cancelNotification share one fixed notification id, and
 * every static helper works through the application context from SmartPosApp.
 */
package com.telbelia.mpos.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.sdk.mpos.util.Log2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import securetrading.mpos.trust.R;

/**
 * Shows the close batch notification and updates it after boot, after time changes
 * and when the close batch alarm fires.
 */
public class CloseBatchSystemNotificationHelper extends BroadcastReceiver {

    private static final String logTag = Log2.shortTagOf(CloseBatchSystemNotificationHelper.class);

    /**
     * Shared by notify and cancel; posting again with the same id replaces the shown notification
     * instead of adding a second one.
     */
    public static int notificationId = 123456;
    private static final String CHANNEL_ID = "close_batch";
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Builds the same target class, action and request code on each call, so the PendingIntent
     * matches across calls; this is what lets cancelAlarm remove an alarm set by scheduleAlarm.
     */
    private static PendingIntent buildAlarmIntent(Context context) {
        Intent alarmIntent = new Intent(context, CloseBatchSystemNotificationHelper.class);
        alarmIntent.setAction("CLOSE_BATCH_ALARM_ACTION");
        return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelAlarm() {
        Log2.debug(logTag, "Canceling alarm");

        Context context = SmartPosApp.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildAlarmIntent(context);
        alarmManager.cancel(pi);
    }

    /**
     * RTC uses wall-clock time and does not wake the device, and setting again replaces the
     * earlier alarm. Alarms do not survive a reboot; the boot branch of onReceive runs the update
     * again.
     */
    public static void scheduleAlarm(Date alertTime) {
        Context context = SmartPosApp.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = buildAlarmIntent(context);
        alarmManager.set(AlarmManager.RTC, alertTime.getTime(), pi);
    }

    public static void showNotification() {

        NotificationManager notificationManager = (NotificationManager) SmartPosApp
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps that channel, so this can run on every
            // call.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    SmartPosApp.getContext().getString(R.string.close_batch), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SmartPosApp.getContext(), CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.notification);
        // replaceAll removes every literal dollar sign from the resource text before it becomes
        // the title.
        mBuilder.setContentTitle(SmartPosApp.getContext().getString(R.string.close_batch_notify_text).toString().replaceAll("\\$", ""));
        mBuilder.setColor(SmartPosApp.getContext().getResources().getColor(R.color.action_bar_background));
        // Tapping the notification opens DashboardActivity with the launcher action and category.
        Intent resultIntent = new Intent(SmartPosApp.getContext(), DashboardActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent resultPendingIntent = PendingIntent
                .getActivity(SmartPosApp.getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    public static void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) SmartPosApp
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Boot path: refresh the notification, then, if reversals are enabled, schedule the
        // reversal service 60000 ms (one minute) ahead with a waking RTC alarm.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {

            Log2.debug(logTag, "Received action '" + intent.getAction() + "'");

            CloseBatchTracker.getInstance().updateNotification();
            ServiceScheduler serviceScheduler = ServiceScheduler.getInstance();

            if (serviceScheduler.isReversalEnabled()) {
                Log2.debug(logTag, "Going to start ReversalService in one minute.");
                serviceScheduler.scheduleReversalAlarmWithType(context.getApplicationContext(), AlarmManager.RTC_WAKEUP, 1000 * 60);
            }
        } else if (intent.getAction().equals("CLOSE_BATCH_ALARM_ACTION")) {
            Log2.debug(logTag, "Alarm triggered");
            CloseBatchTracker.getInstance().updateNotification();

        } else if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED") ||
                intent.getAction().equals("android.intent.action.TIME_SET")) {
            Log2.debug(logTag, "Time has changed");
            CloseBatchTracker.getInstance().updateNotification();
        }
    }
}
