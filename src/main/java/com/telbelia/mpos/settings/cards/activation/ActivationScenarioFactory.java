/*
 * Chooses the ActivationScenario for a terminal model. An MP10, MP200 or VEGA3000 gets a
 * DeviceTaskPlanner for both activation and revert, and any other model throws
 * IllegalStateException. A revert with no current device gets RevertScenario, which reports no
 * devices and only queues a single service-stop task.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telbelia.mpos.settings.cards.activation.DeviceActivator.ActivationView;
import com.telbelia.sdk.mpos.XPayExternalDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ActivationScenarioFactory {

    static ActivationScenario createActivationScenario(
            Context context, XPayExternalDevice device, BluetoothDevice targetBluetoothDevice, BluetoothDevice currentBluetoothDevice,
            ActivationView view, ActivationDialogs dialogs) {

        // An unlisted model fails here while the scenario is built, before any task is queued.
        switch (device) {
            case MP10:
            case MP200:
            case VEGA3000:
                return new DeviceTaskPlanner(context, targetBluetoothDevice, currentBluetoothDevice, view, dialogs);
            default:
                throw new IllegalStateException("Cannot create activation ActivationScenario for " + device);
        }
    }

    static ActivationScenario createRevertScenario(
            Context context, XPayExternalDevice currentDevice, XPayExternalDevice newDevice, BluetoothDevice targetBluetoothDevice, BluetoothDevice currentBluetoothDevice,
            ActivationView view, ActivationDialogs dialogs) {

        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (currentDevice == null) {
            return new RevertScenario(context, newDevice, dialogs, view); // special case
        }

        switch (currentDevice) {
            case MP10:
            case MP200:
            case VEGA3000:
                // Receives the same Bluetooth devices as the activation scenario; only the model
                // used to choose it differs.
                return new DeviceTaskPlanner(context, targetBluetoothDevice, currentBluetoothDevice, view, dialogs);
            default:
                throw new IllegalStateException("Cannot create revert ActivationScenario for " + currentDevice);
        }
    }

    /**
     * Null devices make the controller log that no revert takes place, and an empty activation
     * list makes start post the not-bound failure.
     */
    private static class RevertScenario implements ActivationScenario {

        private final Context context;
        private final XPayExternalDevice device;
        private final ActivationDialogs dialogs;
        private final ActivationView view;

        RevertScenario(
                Context context, XPayExternalDevice device, ActivationDialogs dialogs, ActivationView view) {
            this.context = context;
            this.device = device;
            this.dialogs = dialogs;
            this.view = view;
        }

        @Override
        public BluetoothDevice getTargetDevice() {
            return null;
        }

        @Override
        public List<ActivationTaskBundle> createActivationTasks(XPayExternalDevice device) {
            return Collections.emptyList();
        }

        @Override
        public List<ActivationTaskBundle> createRevertTasks(
                XPayExternalDevice targetDevice, XPayExternalDevice currentDevice) {
            List<ActivationTaskBundle> tasks = new ArrayList<>();
            // The single task is not flagged as part of the bluetooth restart, so
            // removeBluetoothTasks never drops it.
            tasks.add(new ActivationTaskBundle(false, new StopServiceTask(context, device, null, dialogs, view)));
            return tasks;
        }

        @Override
        public BluetoothDevice getCurrentDevice() {
            return null;
        }
    }

}
