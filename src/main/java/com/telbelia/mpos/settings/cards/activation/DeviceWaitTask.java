/*
 * Waits up to a timeout for the terminal with a given Bluetooth address to report a connected
 * status. The constructor registers the task on the event bus. Because the subscription is sticky,
 * the latest DeviceStatusEvent already posted is delivered at once and may set connected before
 * runTest starts. runTest polls the connected and finished flags every 500 ms until one is set,
 * the deadline passes or the task is cancelled. close unregisters the task from the bus.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import securetrading.mpos.trust.R;

class DeviceWaitTask extends BaseActivationTask {

   private static final String logTag = Log2.shortTagOf(DeviceWaitTask.class);
   private final BluetoothDevice terminalDevice;

   /**
    * Written by the event subscriber and read by the polling worker, hence atomic.
    */
   private final AtomicBoolean connected = new AtomicBoolean(false);
   /**
    * Set only by abort. It stops the polling loop and forces a failed result.
    */
   private final AtomicBoolean finished = new AtomicBoolean(false);

   private final boolean reactivation;
   private final long timeoutMillis;

   public DeviceWaitTask(Context context, BluetoothDevice device, boolean reactivation, long timeoutMillis, ActivationDialogs dialogs,
         DeviceActivator.ActivationView callback) {
      super(context, device, dialogs, callback);
      this.terminalDevice = device;
      this.reactivation = reactivation;
      this.timeoutMillis = timeoutMillis;
      EventBusHelper.register(this);
   }

   @Override public ActivationError getError() {
      return new ActivationError(this, terminalDevice, R.string.external_device_not_connected_in_timeout);
   }

   protected Void runTest(Void... args) {
      dialogs.getDialog().messageId = R.string.external_device_wait_for_device;
      publishProgress();

      // A reactivation whose sticky status already shows the device as connected skips the wait
      // entirely.
      if (reactivation && connected.get()) {
         Log2.debug(DeviceWaitTask.logTag, "Reactivation of old device " + terminalDevice.getAddress() + ". Skipping waiting time");
      } else {
         Log2.debug(DeviceWaitTask.logTag, String.format("waitForTerminal -> virtual waiting time %ds", timeoutMillis / 1000));
         // Wall-clock deadline. With the planner's 60 000 ms, the loop makes at most about 120
         // polls of 500 ms.
         long endTime = System.currentTimeMillis() + timeoutMillis;
         while (!connected.get() && !finished.get() && System.currentTimeMillis() <= endTime && !isCancelled()) {
            SystemClock.sleep(500);
         }
      }
      // Success needs an observed connection, no abort and no cancellation. A timeout leaves
      // connected false, so approved is false.
      approved = !isCancelled() && !finished.get() && connected.get();
      Log2.debug(DeviceWaitTask.logTag,
            String.format("End of waiting: isCancelled()=%b, connected.get()=%b → result=%b", isCancelled(), connected.get(), approved));
      return null;
   }

   @Override public String getDescription() {
      // Seconds come from integer division, so 60 000 ms shows as 60s.
      return "This task will wait for connection of the terminal for " + timeoutMillis / 1000 + "s. The terminal has to connect within the " + "timeout.";
   }

   @Override public String getErrorMessage() {
      return "Terminal did not connect within the " + timeoutMillis / 1000 + "s timeout. It can be caused be some error in terminal " +
            "services or the OS itself. Try to restart both the terminal and the mobile device.";
   }

   @Override public void close() throws IOException {
      EventBusHelper.unregister(this);
   }

   @Override protected Object doInBackground(Object[] params) {
      //noinspection unchecked
      return runTest((Void[])params);
   }

   /**
    * Only raises the flag. The running loop sees it within one 500 ms poll, and the result becomes
    * false.
    */
   @Override public void abort() {
      finished.set(true);
   }

   @Override public boolean isBluetoothRestartable() {
      return true;
   }

   @Override protected void onCancelled() {
      String text = String.format("Waiting for device finished unsuccessfully in %dms limit. Task was %s cancelled and device is %s connected!",
            timeoutMillis, isCancelled() ? "" : "NOT", !connected.get() ? "NOT" : "");
      Log2.debug(DeviceWaitTask.logTag, "waitForTerminal -> onCancelled. " + text);
   }

   @Subscribe(sticky = true) public void onExternalDeviceState(DeviceStatusEvent statusEvent) {
      // Events for other addresses are ignored. For this address, any status other than CONNECTED
      // clears the flag, so a later disconnect undoes an earlier connect.
      if (terminalDevice.getAddress().equals(statusEvent.deviceAddress)) {
         connected.set(statusEvent.status == XPayExternalDeviceStatus.CONNECTED);
      }
   }
}
