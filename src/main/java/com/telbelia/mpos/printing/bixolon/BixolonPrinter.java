/*
 * Controls a Bixolon printer by turning the messages from the driver's handler into device state
 * changes, queue updates and event bus posts. The constructor gives handlerCallback to the driver,
 * then starts in NO_DEVICE with logical state FOUND_LIST. State-change messages either move the
 * device to CONNECTED or, for unlisted codes, fail pending jobs and disconnect. Status reports
 * become PrinterStatus events when the saved manufacturer is the SPP-R200II.
 */
package com.telbelia.mpos.printing.bixolon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.printing.BasePrinterController;
import com.telbelia.mpos.printing.DeviceState;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.PrintScheduler;
import com.telbelia.mpos.printing.PrinterDriver;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.sdk.mpos.util.Log2;

public class BixolonPrinter extends BasePrinterController {

    private static final String TAG = BixolonPrinter.class.getSimpleName();

    private final Handler.Callback handlerCallback = new Handler.Callback() {

        private void handleStatusMessage(Message msg) {
            // An arg1 of 2 marks the device connected, 1 is ignored, and any other value is
            // handled as a lost connection.
            switch (msg.arg1) {
                case 2:
                    setDeviceState(DeviceState.CONNECTED);
                    onStateChanged();
                    break;
                case 1:
                    break;
                default:
                    if (AppPreferences.getInstance().getPrinterManufacturer() == Manufacturer.BIXOLON_SPP_R200II) {
                        EventBusHelper.post(new PrinterDisconnectedEvent());
                    }
                    // This runs for every manufacturer; only the disconnect post above depends on
                    // the saved preference.
                    failPendingJobs();
                    setDeviceState(DeviceState.NO_DEVICE);
                    disconnectPrinter();
                    onStateChanged();
                    break;
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            Log2.debug(TAG, "Printer Message: " + msg);
            switch (msg.what) {
                case 2:
                    // Status report
                    if (msg.arg1 == 2) {
                        reportStatus(msg);
                    }
                    return true;
                case 1:
                    // State change
                    handleStatusMessage(msg);
                    return true;
                case 8:
                    // Message 8 calls markJobPrinted, then falls through to return true like 7 and
                    // 9.
                    markJobPrinted();
                    // falls through
                case 7:
                case 9:
                    return true;
                case 4:
                    final String connectedDeviceName = msg.getData().getString("device_name");
                    Log2.debug(TAG, "MESSAGE_DEVICE_NAME connectedDeviceName: " + connectedDeviceName);
                    return true;
                case 5:
                    Log2.debug(TAG, "MESSAGE_TOAST: " + msg.getData().getString("toast"));
                    return true;
                default:
                    Log2.error(TAG, "Unexpected message from the printer: " + msg);
            }

            return false;
        }
    };

    public BixolonPrinter(Context context, PrinterDriver driver, PrintScheduler printScheduler) {
        super(driver, printScheduler);
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // No looper is passed, so the driver gets null for it, while the handler it builds binds
        // to the constructing thread's Looper.
        driver.init(context, handlerCallback, null);
        setDeviceState(DeviceState.NO_DEVICE);
        setLogicalState(DeviceState.FOUND_LIST);
        onStateChanged();
    }

    private void reportStatus(Message msg) {
        if (AppPreferences.getInstance().getPrinterManufacturer() == Manufacturer.BIXOLON_SPP_R200II) {
            PrinterStatus status;
            // arg2 is matched exactly: 4 gives COVER_OPENED, 96 gives NO_PAPER, and any other
            // value gives NORMAL, or NOT_CONNECTED when there is no connectedDevice.
            switch (msg.arg2) {
                case 4:
                    status = new PrinterStatus(PrinterStatus.State.COVER_OPENED);
                    break;
                case 96:
                    status = new PrinterStatus(PrinterStatus.State.NO_PAPER);
                    break;
                default:
                    status = new PrinterStatus(connectedDevice == null ? PrinterStatus.State.NOT_CONNECTED : PrinterStatus.State.NORMAL);
                    break;
            }
            EventBusHelper.post(status);
        }
    }

    @Override
    public void release() {
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected PrintScheduler getPrintQueue() {
        return printQueue;
    }

    @Override
    protected void onNoPrinterSelected() {
        // Report a disconnected state through the regular message path
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = 0;
        handlerCallback.handleMessage(msg);
    }
}
