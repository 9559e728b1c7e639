/*
 * Background step that tells the external terminal controller to activate one Bluetooth terminal
 * and records whether it accepted. doInBackground puts a message into the shared dialog
 * configuration and publishes progress. It then builds a BluetoothDeviceInfo from the device and
 * its type and stores the controller's answer in the inherited approved flag. getError wraps a
 * fixed string resource for a failed run.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;

import securetrading.mpos.trust.R;

class ActivateDeviceTask extends BaseActivationTask {

    private static final String TAG = Log2.shortTagOf(ActivateDeviceTask.class);


    /**
     * Terminal type sent to the controller along with the Bluetooth device.
     */
    private final XPayExternalDevice deviceType;


    public ActivateDeviceTask(
            Context context,
            BluetoothDevice device,
            XPayExternalDevice deviceType,
            ActivationDialogs state,
            DeviceActivator.ActivationView view) {
        super(context, device, state, view);

        this.deviceType = deviceType;
    }


    @Override
    public ActivationError getError() {
        return new ActivationError(this, device, new int[]{R.string.external_device_cannot_configure_service});
    }

    @Override
    protected Object doInBackground(Object[] parameters) {
        // The message id is written into the shared dialog configuration before publishProgress,
        // so the progress update shows the new text.
        dialogs.getDialog().messageId = R.string.external_device_stop_services;

        publishProgress();

        BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo(device, deviceType);

        // The boolean result is kept in the inherited approved field; the return value of this
        // method is always null.
        approved = ExternalTerminalController.getInstance().activateDevice(deviceInfo);

        return null;
    }

    @Override
    public String getDescription() {
        return "This task activate specified MP10 terminal in the service responsible for communication with the terminal. It means it tels the service to connect and communicate with the terminal";
    }

    @Override
    public String getErrorMessage() {
        return "This task should never failed. If it does try to kill the application and try again.";
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void close() throws IOException {
        // nothing to close
    }

}
