/*
 * Drives the dashboard's warning banner and carries out the actions those warnings offer. It holds
 * the current DashboardWarning in message and recomputes it through DashboardWarnings in
 * refreshState, which runs on Bluetooth on/off broadcasts, from checkTimeout, or when a caller
 * asks. The single StateListener is told only when the recomputed warning differs, while
 * setMessage and clearMessage notify directly. Terminal actions such as closeBatch go through
 * runWhenConnected, which reads the connection and busy state from ExternalDeviceMonitor before
 * acting or showing a dialog. The Bluetooth receiver is registered in the constructor, so
 * unregisterReceiver must pair with it, and setListener must be called before anything that
 * notifies.
 */
package com.telbelia.mpos.dashboard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.SettingsAppInfoActivity;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.update.TerminalUpdateActivity;
import com.telbelia.mpos.util.FileIntents;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.common.base.Objects;

import securetrading.mpos.trust.R;

public class DashboardStatusPresenter implements WarningActions {

    protected final String tag = "WarningManager";
    /**
     * Listens for Bluetooth adapter state broadcasts for as long as this presenter is registered
     * with the activity.
     */
    private final BroadcastReceiver
            stateReceiver = new BluetoothStateReceiver();
    private BaseActivity activity;
    /**
     * The warning currently shown, or null for none; refreshState compares against it with
     * Objects.equal so an unchanged warning causes no notification.
     */
    private DashboardWarning message;
    /**
     * Stays null until the first getDialogFactory call, so read it only through that method.
     */
    private DefaultDialogProvider dialogFactory;
    private StateListener listener;

    public DashboardStatusPresenter(BaseActivity activity) {
        this.activity = activity;
        // The receiver is tied to this activity from construction on; unregisterReceiver must be
        // called before the activity is destroyed, or Android reports a leaked receiver.
        activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void openAppSettings() {
        Intent intent = new Intent(activity, SettingsAppInfoActivity.class);
        intent.putExtra("START_ACCOUNT_BLOCK_TASK", true);
        activity.startActivity(intent);
    }

    @Override
    public void startTerminalUpdate() {
        // Drops the current warning before leaving for the update screen; clearMessage notifies
        // the listener only if a warning was set.
        clearMessage();
        XPayExternalDevice externalDeviceType = AppPreferences.getInstance().getExternalDeviceType();
        Intent intent = TerminalUpdateActivity.newIntent(activity, externalDeviceType, true, 268435461);
        activity.startActivity(intent);
    }

    @Override
    public void enableBluetooth() {
        // enable() only requests the switch; a true result shows an interim "starting" warning,
        // and the real ON change arrives later through BluetoothStateReceiver, which calls
        // refreshState.
        if (BluetoothAdapter.getDefaultAdapter().enable()) {
            showBluetoothStarting();
        }
        else {
            Log2.warn(tag, "Cannot turn on bluetooth. BluetoothAdapter#enable() returned false");
            Toast.makeText(activity, "Cannot turn on BT", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void refreshLocation() {
        // A location refresh here means restarting the MCM services when they apply; no location
        // is read in this class.
        checkLocationService();
    }

    @Override
    public void openGooglePlay() {
        try {
            activity.startActivity(FileIntents.getGooglePlayIntent(activity));
        }
        catch (IllegalStateException e) {
            Log2.debug(tag, "No google play installed on the device", e);
            Toast.makeText(activity, "No Google Play found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void closeBatch() {
        // Closing a batch needs a connected, idle terminal; otherwise runWhenConnected shows the
        // busy or not-connected dialog and the batch dialog is never built.
        runWhenConnected("close batch", new ActivityAction() {
            @Override
            public void onAction(BaseActivity activity) {
                activity.showDialog(DashboardDialogs.closeBatchDialog(activity, 268435458, 268435457).build());
            }
        });
    }

    public void unregisterReceiver() {
        activity.unregisterReceiver(stateReceiver);
    }

    /**
     * The action runs only if the terminal status is CONNECTED and it is not busy. A busy terminal
     * gets the busy dialog; a disconnected one gets the unsupported-terminal dialog when the ICMP
     * device type is set, else the not-connected dialog. actionName appears only in log messages.
     */
    private void runWhenConnected(String actionName, ActivityAction action) {
        if (isConnected()) {
            if (isNotBusy()) {
                action.onAction(activity);
            }
            else {
                Log2.warn(tag, "Terminal is busy, unable to start " + actionName + " action!");
                DashboardDialogs.showBusyDialog(activity);
            }
        }
        else {
            Log2.warn(tag, "Unable to start " + actionName + " action. Terminal is not connected, waiting for its connection");
            final DialogBuilder dialog;
            if (AppPreferences.getInstance().isIcmpDeviceType()) {
                dialog = getDialogFactory().unsupportedTerminalDialog(this.activity);
            }
            else {
                dialog = getDialogFactory().notConnectedDialog(this.activity);
            }
            activity.showDialog(dialog.build());
        }
    }


    public DashboardWarning getMessage() {
        return message;
    }

    /**
     * Recomputes the warning from current device and app state and notifies only on change; two
     * STATE_OFF broadcasts yielding an equal warning produce a single notification.
     */
    public void refreshState() {
        DashboardWarning warning = DashboardWarnings.getWarning(activity, this);
        if (!Objects.equal(warning, message)) {
            message = warning;
            notifyListener();
        }
    }

    private boolean isConnected() {
        return ExternalDeviceMonitor.getInstance().getExternalDeviceState().status == XPayExternalDeviceStatus.CONNECTED;
    }

    private boolean isNotBusy() {
        return !ExternalDeviceMonitor.getInstance().isTerminalBusy();
    }

    /**
     * listener is dereferenced without a null check, so setListener must have run first.
     */
    public void notifyListener() {
        listener.onStateChanged();
    }

    protected void checkLocationService() {
        // MCM services are started only on API 26 and above, only when the app profile supports
        // MCM and it has been activated; in every other case nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceScheduler scheduler = ServiceScheduler.getInstance();
            if (SmartPosApp.getProfile().mcmSupported && AppPreferences.getInstance().isMcmActivated()) {
                scheduler.startMcmServices(activity);
            }
        }
    }

    private DialogProvider getDialogFactory() {
        if (dialogFactory == null) {
            dialogFactory = new DefaultDialogProvider();
        }
        return dialogFactory;
    }

    public void postDelayedMessage(long timeMillis) {
        // Each call queues a separate delayed empty message on the activity's handler; earlier
        // ones are not replaced.
        activity.getMessageHandler().sendEmptyMessageDelayed(268435462, timeMillis);
    }


    public void clearMessage() {
        // The null check avoids notifying the listener when nothing was shown.
        if (getMessage() != null) {
            setMessage(null);
        }
    }

    /**
     * Yellow interim warning with no action, shown until the next refreshState replaces it, for
     * instance on the STATE_ON broadcast.
     */
    public void showBluetoothStarting() {
        setMessage(new DashboardWarning(
                ContextCompat.getColor(activity, R.color.warning_yellow),
                activity.getString(R.string.starting_bt),
                null));
    }

    /**
     * Unlike refreshState, this always notifies, even when the new warning equals the old one.
     */
    public void setMessage(DashboardWarning message) {
        this.message = message;
        listener.onStateChanged();
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * A last check time of -1 snoozes the warning check instead of refreshing; any other value
     * refreshes when the current clock is at or past it.
     */
    public void checkTimeout() {
        long lastCheckTime = DashboardWarnings.getLastCheckTime();
        if (lastCheckTime == -1) {
            DashboardWarnings.snooze(this);
        }
        else {
            if (System.currentTimeMillis() - lastCheckTime >= 0) {
                refreshState();
            }
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields Integer.MIN_VALUE, which matches neither state and is
            // ignored, as are the intermediate TURNING_ON and TURNING_OFF states.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                refreshState();
            }
        }
    }

    public interface StateListener {

        void onStateChanged();

    }
}
