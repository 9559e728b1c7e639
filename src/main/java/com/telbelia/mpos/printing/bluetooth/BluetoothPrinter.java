/*
 * Drives a Bluetooth receipt printer by turning the driver's Handler messages into controller
 * state changes and status events. The constructor hands the driver a callback and starts in
 * NO_DEVICE. Connection messages then move the device state to CONNECTED or back to NO_DEVICE,
 * status messages become PrinterStatus events for the ZQ110 model, and a job-done message marks
 * the current job printed.
 */
package com.telbelia.mpos.printing.bluetooth;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.printing.BasePrinterController;
import com.telbelia.mpos.printing.DeviceState;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.PrinterDriver;
import com.telbelia.mpos.printing.PrintScheduler;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.sdk.mpos.util.Log2;

public class BluetoothPrinter extends BasePrinterController {

    private static final String TAG = BluetoothPrinter.class.getSimpleName();

    /**
     * Field initializers run after super() returns, so messageCallback is already set when it is
     * passed to the driver below. The state is then published once, so listeners start from
     * NO_DEVICE.
     */
    public BluetoothPrinter(final Context context, final PrinterDriver printerDriver, final PrintScheduler scheduler) {
        super(printerDriver, scheduler);
        // The controller registers itself as the receiver for Bluetooth bond-state changes.
        context.registerReceiver(this, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
        // Init the printer driver with the message callback
        printerDriver.init(context, messageCallback, null);
        setDeviceState(DeviceState.NO_DEVICE);
        setLogicalState(DeviceState.FOUND_LIST);
        onStateChanged();
    }

    @Override public void release() {

    }

    /**
     * Returning false for an unknown what code lets the Handler fall back to its own
     * handleMessage. Known codes are always consumed, even when they do nothing.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            Log2.debug(TAG, "Printer Message: " + msg);
            switch (msg.what) {
                case 1: // connection state changed
                    handleConnectionMessage(msg);
                    return true;
                case 2: // printer status
                    // Only status messages with arg1 equal to 2 are decoded; any other status
                    // message is consumed silently.
                    if (msg.arg1 == 2) {
                        handleStatusMessage(msg);
                    }
                    return true;
                case 4:
                    String connectedDeviceName = msg.getData().getString("device_name");
                    Log2.debug(TAG, "MESSAGE_DEVICE_NAME connectedDeviceName: " + connectedDeviceName);
                    return true;
                case 5:
                    String toast = msg.getData().getString("toast");
                    Log2.debug(TAG, "MESSAGE_TOAST: " + toast);
                    return true;
                case 7:
                    return true;
                case 8:
                    markJobPrinted();
                    return true;
            }
            return false;
        }

        // Any arg1 other than 2 or 0 is ignored. On 0, pending jobs are failed before the state
        // drops to NO_DEVICE and the printer is disconnected, and listeners are notified last, so
        // they see the final state.
        private void handleConnectionMessage(Message msg) {
            switch (msg.arg1) {
                case 2: // connected
                    setDeviceState(DeviceState.CONNECTED);
                    onStateChanged();
                    break;
                case 0: // no connection
                    if (AppPreferences.getInstance().getPrinterManufacturer() == Manufacturer.ZEBRA_ZQ110) {
                        EventBusHelper.post(new PrinterDisconnectedEvent());
                    }
                    failPendingJobs();
                    setDeviceState(DeviceState.NO_DEVICE);
                    disconnectPrinter();
                    onStateChanged();
                    break;
            }
        }

        // For the ZQ110 only, arg2 0 gives NORMAL, or NOT_CONNECTED when no device is recorded as
        // connected. Arg2 4 gives COVER_OPENED and 96 gives NO_PAPER. Any other code returns
        // without posting.
        private void handleStatusMessage(Message msg) {
            if (AppPreferences.getInstance().getPrinterManufacturer() == Manufacturer.ZEBRA_ZQ110) {
                PrinterStatus status;
                switch (msg.arg2) {
                    case 0:
                        status = new PrinterStatus(BluetoothPrinter.this.connectedDevice == null ? PrinterStatus.State.NOT_CONNECTED :
                                PrinterStatus.State.NORMAL);
                        break;
                    case 4:
                        status = new PrinterStatus(PrinterStatus.State.COVER_OPENED);
                        break;
                    case 96:
                        status = new PrinterStatus(PrinterStatus.State.NO_PAPER);
                        break;
                    default:
                        return;
                }
                EventBusHelper.post(status);
            }
        }
    };

    @Override protected String getLogTag() {
        return TAG;
    }

    @Override protected PrintScheduler getPrintQueue() {
        return printQueue;
    }

    /**
     * Builds a no-connection message (what 1, arg1 0) and calls the callback directly, so the
     * disconnect sequence runs at once on the calling thread instead of through a Handler queue.
     */
    @Override protected void onNoPrinterSelected() {
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = 0;

        messageCallback.handleMessage(message);
    }

}
