/*
 * Stops the payment terminal communication service through the SDK as a step of the restart
 * sequence, after updating the progress dialog message. runTest always sets approved to true, so
 * this task has no failure outcome.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPaySdk;

import java.io.IOException;

import securetrading.mpos.trust.R;

class StopServiceTask extends BaseActivationTask {

   private final XPayExternalDevice externalDevice;

   public StopServiceTask(Context context, XPayExternalDevice externalDevice, BluetoothDevice device, ActivationDialogs dialogs,
         DeviceActivator.ActivationView callback) {
      super(context, device, dialogs, callback);
      this.externalDevice = externalDevice;
   }

   @Override public ActivationError getError() {
      return new ActivationError(this, device, R.string.external_device_cannot_stop_service);
   }

   protected Void runTest(Void... params) {
      dialogs.getDialog().messageId = R.string.external_device_stop_services;
      publishProgress();

      // Nothing from stopService is checked; approved is set to true unconditionally.
      XPaySdk.getInstance().stopService(context);
      approved = true;
      return null;
   }

   @Override public String getDescription() {
      return "This task stops previously started service for communication with the payment terminal";
   }

   @Override public String getErrorMessage() {
      // Throws instead of returning text because runTest never leaves approved false, so no error
      // description exists.
      throw new IllegalStateException("cannot get ErrorDesc from StopService - it always finishes successfully");
   }

   /**
    * This task registers nothing, so close has nothing to release.
    */
   @Override public void close() throws IOException {

   }

   @Override protected Object doInBackground(Object[] params) {
      //noinspection unchecked
      return runTest((Void[])params);
   }

}
