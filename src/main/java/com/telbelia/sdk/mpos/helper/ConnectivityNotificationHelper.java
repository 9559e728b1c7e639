package com.telbelia.sdk.mpos.helper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telbelia.sdk.mpos.AppResourceIds;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.model.ConnectivityNotification;

/**
 * Helper class that utilises the information from {@link ConnectivityNotification} to construct a device connectivity notification
 */
public class ConnectivityNotificationHelper {

    /**
     * Build a notification based on the given parameters
     *
     * @param context    the context
     * @param deviceStatus the current active external device status
     * @return the built notification
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification buildNotification(Context context, XPayExternalDeviceStatus deviceStatus) {
        ConnectivityNotification connectivityNotification = XPaySdk.getInstance().getConnectivityNotification();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createChannel(manager,
                                                                       (connectivityNotification != null) ? connectivityNotification.getChannelName() : null,
                                                                       (connectivityNotification != null) ? connectivityNotification.getChannelId() : null) :
                "";

        int resource = (deviceStatus == XPayExternalDeviceStatus.CONNECTED) ? AppResourceIds.TerminalIds.terminal :
                AppResourceIds.TerminalIds.terminal_disconnected;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setOngoing(true)
                .setSmallIcon(resource)
                .setContentTitle((connectivityNotification != null) ? connectivityNotification.getContentTitle() : null)
                .setContentText((connectivityNotification != null) ? connectivityNotification.getContentText() : null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static String createChannel(NotificationManager notificationManager, String name, String id) {
        //Supports Android 8+ (Oreo)
        String channelId = (id == null || id.length() == 0) ? "connectivity_notification" : id;
        String channelName = (name == null || name.length() == 0) ? "Connectivity" : name;

        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * @return true if the SDK is configured for showing any connectivity information to the user, false otherwise
     */
    public static boolean isEnabled() {
        ConnectivityNotification connectivityNotification = XPaySdk.getInstance().getConnectivityNotification();
        if (connectivityNotification != null) {
            return connectivityNotification.isEnabled();
        }

        return false;
    }

    /**
     * Show a notification if necessary, based on the current setup of the SDK.
     *
     * @param context    the context
     * @param notificationId the notification id
     * @param deviceStatus the device status to apply to the notification
     * @return true if the notification was shown, false otherwise
     */
    public static boolean showNotification(Context context, int notificationId, XPayExternalDeviceStatus deviceStatus) {

        if (isEnabled()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, ConnectivityNotificationHelper.buildNotification(context, deviceStatus));
            return true;
        }
        return false;
    }
}
