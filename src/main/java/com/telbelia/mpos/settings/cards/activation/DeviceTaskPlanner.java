/*
 * Builds the ordered lists of activation and revert tasks for a Bluetooth payment terminal.
 * createActivationTasks returns an empty list unless the target device is paired. Otherwise it
 * produces nine bundles: an activation and a connection wait, then a restart sequence, then a
 * terminal test transaction and a connection test. Tasks in the restart sequence are bundled with
 * true, all the others with false. createRevertTasks reactivates the previously paired device when
 * one exists and is still paired.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.util.BluetoothUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;

import java.util.ArrayList;
import java.util.List;

class DeviceTaskPlanner implements ActivationScenario {

   private final BluetoothDevice device;
   private final Context context;
   private final DeviceActivator.ActivationView callback;
   private final BluetoothDevice pairedDevice;
   private final ActivationDialogs settings;

   DeviceTaskPlanner(Context context, BluetoothDevice device, BluetoothDevice pairedDevice, DeviceActivator.ActivationView callback,
         ActivationDialogs settings) {
      this.context = context;
      this.device = device;
      this.pairedDevice = pairedDevice;
      this.callback = callback;
      this.settings = settings;
   }

   private void addRestartTasks(List<ActivationTaskBundle> tasks, XPayExternalDevice externalDevice, boolean reactivation) {
      // The order matters: adapter off, adapter on, stop the terminal service, activate again,
      // then wait up to 60 000 ms (60 * 1000) for the terminal to reconnect.
      tasks.add(new ActivationTaskBundle(true, new BluetoothDisableTask(context, BluetoothAdapter.getDefaultAdapter(), device, settings, callback)));
      tasks.add(new ActivationTaskBundle(true, new BluetoothEnableTask(context, BluetoothAdapter.getDefaultAdapter(), device, settings, callback)));
      // The externalDevice given to StopServiceTask comes from stored preferences, not from this
      // method's parameter.
      tasks.add(new ActivationTaskBundle(true,
            new StopServiceTask(context, AppPreferences.getInstance().getExternalDeviceType(), device, settings, callback)));
      tasks.add(new ActivationTaskBundle(true, new ActivateDeviceTask(context, device, externalDevice, settings, callback)));
      tasks.add(new ActivationTaskBundle(true, new DeviceWaitTask(context, device, reactivation, 60 * 1000, settings, callback)));
   }

   @Override public BluetoothDevice getTargetDevice() {
      return device;
   }

   @Override public List<ActivationTaskBundle> createActivationTasks(XPayExternalDevice externalDevice) {
      List<ActivationTaskBundle> tasks = new ArrayList<>();
      // An unpaired target yields an empty list, so no task runs.
      if (!BluetoothUtils.isPaired(device)) {
         return tasks;
      }
      // True only when a paired device exists and has the same Bluetooth address as the target. A
      // null pairedDevice gives false. DeviceWaitTask uses this flag to skip waiting when the
      // terminal already shows as connected.
      boolean reactivation = pairedDevice != null && pairedDevice.getAddress().equals(device.getAddress());
      tasks.add(new ActivationTaskBundle(false, new ActivateDeviceTask(context, device, externalDevice, settings, callback)));
      tasks.add(new ActivationTaskBundle(false, new DeviceWaitTask(context, device, reactivation, 60 * 1000, settings, callback)));
      addRestartTasks(tasks, externalDevice, reactivation);
      tasks.add(new ActivationTaskBundle(false, new TerminalConnectionTestTask(context, device, settings, callback)));
      tasks.add(new ActivationTaskBundle(false, new ConnectionTestTask(context, device, settings, callback, externalDevice)));
      return tasks;
   }

   @Override public List<ActivationTaskBundle> createRevertTasks(XPayExternalDevice externalDevice, XPayExternalDevice revertedDevice) {
      List<ActivationTaskBundle> tasks = new ArrayList<>();
      BluetoothDevice revertedBluetoothDevice = pairedDevice;
      // No previous device, or one that is no longer paired, yields an empty revert list.
      if (revertedBluetoothDevice == null || !BluetoothUtils.isPaired(revertedBluetoothDevice)) {
         return tasks;
      }
      tasks.add(new ActivationTaskBundle(false, new ActivateDeviceTask(context, revertedBluetoothDevice, externalDevice, settings, callback)));
      return tasks;
   }

   @Override public BluetoothDevice getCurrentDevice() {
      return pairedDevice;
   }
}
