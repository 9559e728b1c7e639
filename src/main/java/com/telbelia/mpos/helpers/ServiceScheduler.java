/*
 * Starts, schedules and cancels background work for reversals, cloud sync and the SDK's
 * transaction service, through a lazily created single instance. Work that needs the network is
 * queued as a Runnable on one shared ConnectivityReceiver, registered on the application context
 * when first needed. When a connectivity broadcast finds the device online, every queued task runs
 * in the order added, the receiver unregisters itself and the field is cleared, so the next
 * request registers a fresh receiver with an empty queue. Reversals can also be put on an alarm
 * through AlarmScheduler, which cancelReversalAlarm removes.
 */
package com.telbelia.mpos.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.reversal.ReversalService;
import com.telbelia.mpos.util.AlarmScheduler;
import com.telbelia.mpos.util.ServiceHelper;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.service.XPayMasterpassTransactionService;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.List;

public class ServiceScheduler {

    private static final String logTag = Log2.shortTagOf(ServiceScheduler.class);
    private static ServiceScheduler instance = null;

    /**
     * Null whenever no connectivity-triggered work is waiting.
     */
    private ConnectivityReceiver connectivityReceiver;

    public static ServiceScheduler getInstance() {

        if (instance == null) {
            instance = new ServiceScheduler();
        }

        return instance;
    }

    private void registerConnectivityReceiver(Context context) {
        // Registering only once avoids duplicate receivers, each of which would run its own copy
        // of the queued tasks.
        if (connectivityReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            // The application context outlives any activity, so the registration is not tied to a
            // screen's lifetime.
            context.getApplicationContext().registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    public void scheduleReversalAlarm(Context context, int frequencyMs) {
        // Passes type 1 unchanged to AlarmScheduler along with frequencyMs.
        scheduleReversalAlarmWithType(context, 1, frequencyMs);
    }

    public void scheduleReversalAlarmWithType(Context context, int type, int frequencyMs) {
        Context ctx = context.getApplicationContext();
        AlarmScheduler.scheduleService(ctx, ReversalService.class, type, frequencyMs);
    }

    public boolean startMcmServices(Context context) {
        boolean success = false;
        if (context != null) {
            // From Android 8.0 (API 26) success comes from ServiceHelper; older versions start the
            // SDK service directly and always report true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                success = ServiceHelper.ensureServiceRunning(context.getApplicationContext(), XPayMasterpassTransactionService.class);
            } else {
                XPaySdk.getInstance().startService(context.getApplicationContext());
                success = true;
            }
        } else {
            Log2.error(logTag, "StartMcmServices context is null");
        }
        return success;
    }

    public void scheduleReversalOnConnect(Context context) {
        registerConnectivityReceiver(context);
        Context ctx = context.getApplicationContext();
        // Registering first makes connectivityReceiver non-null here; a second request before
        // connectivity returns is dropped, since the queue holds one task per class.
        if (!connectivityReceiver.addPendingTask(new ReversalTask(ctx))) {
            Log2.debug(logTag, "schedule ReversalService on Internet connection ignored - already scheduled.");
        }
    }

    public boolean isReversalEnabled() {
        return AppPreferences.getInstance().isMcmServiceActive();
    }

    public void scheduleCloudSyncOnConnect(Context context) {
        registerConnectivityReceiver(context);
        Context ctx = context.getApplicationContext();
        if (!connectivityReceiver.addPendingTask(new CloudSyncTask(ctx))) {
            Log2.debug(logTag, "schedule CloudSynchronisationService on Internet connection ignored - already scheduled.");
        }
    }

    public void stopMcmServices(Context context) {
        XPaySdk.getInstance().stopService(context);
    }

    public void cancelReversalAlarm(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ReversalService.class);
        // cancel only affects an alarm whose PendingIntent matches this one: same component,
        // request code 0, created with getService as in AlarmScheduler.scheduleService.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * If there is internet connection, then this service
     * will be called once.
     */
    private class ReversalTask implements Runnable {

        private final Context appContext;

        private ReversalTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            Log2.debug(logTag, "Launching scheduled ReversalService because Internet connectivity is available now");
            ReversalService.startReversal();
            // After the immediate run, the reversal alarm is scheduled again through
            // scheduleReversalAlarm with a frequency of 0.
            scheduleReversalAlarm(appContext.getApplicationContext(), 0);
        }
    }

    private class CloudSyncTask implements Runnable {
        private final Context appContext;

        private CloudSyncTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            Log2.debug(logTag, "Launching scheduled CloudSynchronisationService because Internet connectivity is available now");
            // Builds the intent for sending stored events and starts the sync service with it.
            Intent intent = CloudSynchronizationService.createStoredEventsIntent(appContext);
            appContext.startService(intent);
        }
    }

    /**
     * ConnectivityReceiver registered only when we need to schedule services on connectivity.
     * if connected again the receiver will be unregistered.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * At most one task per Runnable class, enforced by addPendingTask.
         */
        private final List<Runnable> pendingTasks = new ArrayList<>();

        private boolean isOnline(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }

        private boolean addPendingTask(Runnable newTask) {
            for (Runnable task : pendingTasks) {
                // Compares exact classes, so a new ReversalTask is refused while one is queued,
                // whatever its context.
                if (task.getClass() == newTask.getClass()) {
                    return false;
                }
            }
            pendingTasks.add(newTask);
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that find no active connected network leave the receiver registered and
            // the queue untouched.
            if (isOnline(context)) {
                for (Runnable nextTask : pendingTasks) {
                    nextTask.run();
                }
                context.getApplicationContext().unregisterReceiver(this);
                // Clearing the outer field makes the next schedule call register a new receiver
                // instead of queuing on this unregistered one.
                connectivityReceiver = null;
            }
        }
    }
}
