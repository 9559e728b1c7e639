/*
 * Tracks the last reported state of the external device and a busy flag for host communication,
 * updated from EventBus events and one shared preference. The shared instance registers with
 * EventBus and the default SharedPreferences when first created and is never unregistered. A
 * host-communication start sets the flag at once. A finish clears it 2 s later unless another
 * start comes first, and any device status event clears it immediately.
 */
package com.telbelia.mpos.helpers;

import android.content.SharedPreferences;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.event.device.HostCommunicationFinishedNotification;
import com.telbelia.sdk.mpos.bus.event.device.HostCommunicationStartedNotification;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

/**
 * Object used to monitor connection state of any external devices, like PED or card reader,
 * and whether the terminal is busy communicating with the host.
 */
public class ExternalDeviceMonitor implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String logTag = Log2.shortTagOf(ExternalDeviceMonitor.class);

    private static ExternalDeviceMonitor instance;
    private boolean terminalBusy;
    private final Handler handler;
    private XPayExternalDevice currentDevice;
    private DeviceStatusEvent externalDeviceState;
    private final Runnable idleTask;

    private ExternalDeviceMonitor() {
        // The no-argument Handler binds to the looper of the thread that first calls getInstance,
        // so the idle task runs there and that thread needs a looper.
        handler = new Handler();
        idleTask = new SetTerminalIdleTask();
        // device is considered disconnected until a state event arrives
        currentDevice = AppPreferences.getInstance().getExternalDeviceType();
        externalDeviceState = new DeviceStatusEvent("", currentDevice, XPayExternalDeviceStatus.DISCONNECTED);
        EventBusHelper.register(this);
        PreferenceManager.getDefaultSharedPreferences(SmartPosApp.getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    public static ExternalDeviceMonitor getInstance() {
        if (instance == null) {
            instance = new ExternalDeviceMonitor();
        }
        return instance;
    }

    public void setCurrentDevice(XPayExternalDevice currentDevice) {
        Log2.debug(logTag, "Setting currentDevice to '" + currentDevice + "'");
        this.currentDevice = currentDevice;
    }

    public DeviceStatusEvent getExternalDeviceState() {
        // A stored state is returned only when its address equals the configured ICMP device
        // address. Otherwise a disconnected state with an empty address is built for the current
        // device type.
        if (externalDeviceState.deviceAddress.equals(AppPreferences.getInstance().getIcmpDeviceAddress())) {
            return externalDeviceState;
        }
        return new DeviceStatusEvent("", currentDevice, XPayExternalDeviceStatus.DISCONNECTED);
    }

    public boolean isTerminalBusy() {
        return terminalBusy;
    }

    /**
     * Because the subscription is sticky, this also receives the most recent status posted before
     * registration.
     */
    @Subscribe(sticky = true)
    public void onExternalDeviceState(DeviceStatusEvent deviceStatus) {
        Log2.verbose(logTag, "Change externalDeviceState terminalBusy=false");
        externalDeviceState = deviceStatus;
        terminalBusy = false;
    }

    @Subscribe
    public void onNotificationHostCommunicationFinished(HostCommunicationFinishedNotification notification) {
        Log2.verbose(logTag, "Got event XPayNotificationHostCommunicationFinished");
        // Removing first restarts the 2000 ms delay, so two finishes 1 s apart keep the terminal
        // busy until 2 s after the second.
        handler.removeCallbacks(idleTask);
        handler.postDelayed(idleTask, 2000);
    }

    @Subscribe
    public void onNotificationHostCommunicationStarted(HostCommunicationStartedNotification notification) {
        Log2.verbose(logTag, "Got event XPayNotificationHostCommunicationStarted");
        // Cancels a pending idle task so that an earlier finish cannot clear the flag during this
        // new exchange.
        handler.removeCallbacks(idleTask);
        terminalBusy = true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("externalDeviceTypePref".equals(key)) {
            setCurrentDevice(AppPreferences.getInstance().getExternalDeviceType());
        }
    }

    private class SetTerminalIdleTask implements Runnable {
        @Override
        public void run() {
            Log2.verbose("SetTerminalNotBusy", "Runs now to make the terminal idle again");
            terminalBusy = false;
        }
    }
}
