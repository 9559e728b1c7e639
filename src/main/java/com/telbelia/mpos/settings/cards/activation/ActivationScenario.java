/*
 * Gives the controller its target and current devices and builds the task queues for activating a
 * device or reverting to the earlier one.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;

import com.telbelia.sdk.mpos.XPayExternalDevice;

import java.util.List;

interface ActivationScenario {

    BluetoothDevice getTargetDevice();

    BluetoothDevice getCurrentDevice();

    List<ActivationTaskBundle> createActivationTasks(XPayExternalDevice device);

    List<ActivationTaskBundle> createRevertTasks(XPayExternalDevice targetDevice, XPayExternalDevice currentDevice);
}
