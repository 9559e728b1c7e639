/*
 * Turns the Bluetooth adapter on as one step of an activation sequence, then blocks its worker
 * thread until the system reports the adapter fully on. The constructor registers a receiver for
 * adapter state broadcasts, which records each state and wakes the worker through the shared lock
 * once STATE_ON arrives. runTest, reached through doInBackground, shows a progress message, asks
 * for the start and waits. close unregisters the receiver that the constructor registered.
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

class BluetoothEnableTask extends BaseActivationTask {

   private static final String logTag = Log2.shortTagOf(BluetoothEnableTask.class);

   /**
    * Monitor shared by the waiting worker and the receiver's notify.
    */
   private final Object lock = new Object();

   private final BluetoothAdapter bluetoothAdapter;
   private final BluetoothStateReceiver stateReceiver;

   public BluetoothEnableTask(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice device, ActivationDialogs dialogs,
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
      // If the adapter is already on, nothing is requested and approved is not assigned here.
      if (bluetoothAdapter.isEnabled()) {
         Log2.debug(logTag, "Bluetooth was turned on when it should be turned off!");
      } else {
         dialogs.getDialog().messageId = R.string.external_device_restart_bt;
         publishProgress();

         // enable() only starts the power-up; true means the request was accepted, not that the
         // adapter is on yet.
         approved = bluetoothAdapter.enable();
         if (!approved) {
            Log2.debug(logTag, "bluetoothAdapter#enable() returned false. OS problem maybe");
         } else {
            Log2.debug(logTag, "Waiting for BT to turn on");
            synchronized (lock) {
               // The loop re-checks the state after every wakeup because intermediate states such
               // as turning-on are also broadcast. An interrupt is swallowed and the wait resumes.
               while (stateReceiver.state != BluetoothAdapter.STATE_ON) {
                  try {
                     lock.wait();
                  } catch (InterruptedException ignore) { }
               }
            }
            Log2.debug(logTag, "BT is now turned on");
            // Adds a one-second pause after ON before the task returns.
            SystemClock.sleep(1000L);
            approved = true;
         }
      }
      return null;
   }

   @Override public String getDescription() {
      return "This task is part of restarting bluetooth adapter. This task starts the adapter.";
   }

   @Override public String getErrorMessage() {
      return "The BT adapter could not be started. It can be caused be an OS error.";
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
       * Starts at STATE_OFF so the worker blocks until a broadcast reports ON. It is volatile
       * because it is written on the broadcast thread.
       */
      volatile int state = BluetoothAdapter.STATE_OFF;

      @Override public void onReceive(Context context, Intent intent) {
         // The state is written before the lock is taken. notify still needs the lock, and the
         // waiter holds it from its check until wait() releases it, so the wakeup comes after the
         // waiter is waiting.
         state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
         if (state == BluetoothAdapter.STATE_ON) {
            synchronized (lock) {
               lock.notify();
            }
         }
      }

   }

}
