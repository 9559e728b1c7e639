/*
 * Turns the Bluetooth adapter off as one step of an activation sequence, then blocks its worker
 * thread until the system reports the adapter fully off. The constructor registers a receiver for
 * adapter state broadcasts. That receiver stores each reported state and wakes the worker through
 * the shared lock. runTest, reached through doInBackground, shows a progress message, asks for the
 * shutdown and then waits on the lock. Registration happens at construction, not at run time, so
 * close is what unregisters the receiver.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;

import securetrading.mpos.trust.R;

class BluetoothDisableTask extends BaseActivationTask {

   private static final String logTag = Log2.shortTagOf(BluetoothDisableTask.class);

   /**
    * Monitor shared by runTest and the receiver. The state check and the wait both happen under
    * it, so a STATE_OFF notification cannot slip in between them.
    */
   private final Object lock = new Object();

   private final BluetoothAdapter bluetoothAdapter;
   private final BluetoothStateReceiver stateReceiver;

   public BluetoothDisableTask(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice device, ActivationDialogs dialogs,
         DeviceActivator.ActivationView callback) {
      super(context, device, dialogs, callback);
      this.bluetoothAdapter = bluetoothAdapter;
      stateReceiver = new BluetoothStateReceiver();
      context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
   }

   @Override public ActivationError getError() {
      return new ActivationError(this, device, R.string.external_device_cannot_restart_bluetooth);
   }

   @SuppressWarnings("StatementWithEmptyBody")
   protected Void runTest(Void... params) {
      // If the adapter is already off, approved is not assigned here and no waiting takes place.
      if (!bluetoothAdapter.isEnabled()) {
         Log2.debug(logTag, "Bluetooth was not enabled when it should be stopped!");
      } else {
         dialogs.getDialog().messageId = R.string.external_device_restart_bt;
         publishProgress();

         // disable() only starts the shutdown, and true means the request was accepted. The real
         // OFF state is therefore awaited below.
         approved = bluetoothAdapter.disable();
         if (!approved) {
            Log2.debug(logTag, "bluetoothAdapter#disable() returned false. OS problem maybe.");
         } else {
            Log2.debug(logTag, "Waiting for BT shut down");
            synchronized (lock) {
               // The loop re-checks the receiver's state because intermediate states also arrive
               // and wait() can wake early. An interrupt is swallowed and waiting continues, so
               // this thread stays here until STATE_OFF is broadcast.
               while (stateReceiver.state != BluetoothAdapter.STATE_OFF) {
                  try {
                     lock.wait();
                  } catch (InterruptedException ignored) { }
               }
            }
            Log2.debug(logTag, "BT is turned off");
            // Adds a one-second pause after OFF before the task returns.
            SystemClock.sleep(1000L);
            approved = true;
         }
      }
      return null;
   }

   @Override public String getDescription() {
      return "This task is part of restarting bluetooth adapter. This task stops the adapter.";
   }

   @Override public String getErrorMessage() {
      return "The BT adapter could not be stopped. It can be caused be an OS error.";
   }

   @Override public void close() throws IOException {
      context.unregisterReceiver(stateReceiver);
   }

   @Override protected Object doInBackground(Object[] params) {
      //noinspection unchecked
      return runTest((Void[])params);
   }

   private class BluetoothStateReceiver extends BroadcastReceiver {

      /**
       * Starts at STATE_ON so the wait loop blocks until a broadcast actually reports OFF. It is
       * volatile because the broadcast thread writes it and the worker reads it.
       */
      volatile int state = BluetoothAdapter.STATE_ON;

      @Override public void onReceive(Context context, Intent intent) {
         synchronized (lock) {
            // A broadcast without the extra falls back to STATE_ON, which keeps the waiter
            // blocked.
            state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
            if (state == BluetoothAdapter.STATE_OFF) {
               lock.notify();
            }
         }
      }

   }

}
