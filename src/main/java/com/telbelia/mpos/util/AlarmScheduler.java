/*
 * Static helpers that look up the system AlarmManager and set a one-shot alarm that starts a given
 * service after a delay, logging the delay in whole seconds.
 */
package com.telbelia.mpos.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telbelia.sdk.mpos.util.Log2;

import java.util.Calendar;
import java.util.Locale;

public final class AlarmScheduler {

    private static final String logTag = Log2.shortTagOf(AlarmScheduler.class);

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void scheduleService(Context context, Class serviceClass, int alarmType, int delayMs) {

        // The trigger time is wall-clock now plus delayMs, so alarmType needs to be an RTC type
        // for the delay to hold.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, delayMs);

        Intent serviceIntent = new Intent(context, serviceClass);
        // With request code 0, the same service class always yields a matching PendingIntent, so a
        // new call replaces the pending alarm instead of adding one.
        PendingIntent reversalIntent = PendingIntent.getService(context, 0, serviceIntent, 0);
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.set(alarmType, calendar.getTimeInMillis(), reversalIntent);
        Log2.info(logTag, String.format(Locale.getDefault(), "Scheduling %s to be started in %d s", serviceClass.getSimpleName(), delayMs / 1000));
    }
}
