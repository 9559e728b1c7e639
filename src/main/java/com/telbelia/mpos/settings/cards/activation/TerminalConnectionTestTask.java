/*
 * Checks the link to the terminal by posting a terminal information request on the event bus and
 * waiting for the exchange to finish. The worker thread posts the request and blocks on a lock. It
 * is woken by a communication-finished event, or by a refused terminal information request.
 * Meanwhile the response subscriber records whether a terminal ID came back and builds a
 * Transaction for the result. If the ID was empty after host communication had started, one more
 * attempt follows a pause. Subscriptions start in onPreExecute and end in close.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.HostCommunicationStartedNotification;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import securetrading.mpos.trust.R;

class TerminalConnectionTestTask extends BaseActivationTask {

   private static final String logTag = Log2.shortTagOf(TerminalConnectionTestTask.class);

   /**
    * Shared by the worker waiting in sendTestTransaction and by onCommunicationFinished, which
    * sets the flag and notifies under it.
    */
   private final Object lock = new Object();

   /**
    * Set once any non-empty terminal ID arrives, and never cleared, so a second attempt cannot
    * undo the first one's success.
    */
   private final AtomicBoolean terminalIdReceived = new AtomicBoolean(false);
   private final AtomicBoolean communicationFinished = new AtomicBoolean(false);
   private final ExternalDeviceMonitor busyMonitor = ExternalDeviceMonitor.getInstance();

   /**
    * Set only by the response handler when an empty ID arrives after host communication started.
    * It allows exactly one retry in runTest.
    */
   private boolean secondAttempt;
   private Transaction terminalTransaction;
   private boolean hostCommunicationStarted;

   TerminalConnectionTestTask(Context context, BluetoothDevice device, ActivationDialogs dialogs, DeviceActivator.ActivationView callback) {
      super(context, device, dialogs, callback);
   }

   private void sendTestTransaction() {
      // Polls once per second while the monitor reports the terminal busy, showing the busy
      // message each time. This wait has no upper bound.
      while (busyMonitor.isTerminalBusy()) {
         Log2.verbose(logTag, "Terminal is busy with sending messages to PMG. Delaying the test.");
         showBusyMessage();
         SystemClock.sleep(1000);
      }
      dialogs.getDialog().messageId = R.string.external_device_connection_terminal_test_message;
      dialogs.getDialog().negativeButton.visibility = View.GONE;
      publishProgress();
      // a repeated attempt has to wait for its own communication to finish
      communicationFinished.set(false);
      // The reply arrives asynchronously through the subscribers below, which release the wait
      // that follows.
      EventBusHelper.post(new XPayTransactionTerminalInfoRequest(false));
      synchronized (lock) {
         // The loop re-checks the flag after every wakeup. An interrupt ends the wait early and
         // the thread's interrupt status is kept.
         while (!communicationFinished.get()) {
            try {
               lock.wait();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return;
            }
         }
      }
   }

   private void showBusyMessage() {
      dialogs.getDialog().messageId = R.string.external_device_connection_terminal_test_busy_message;
      dialogs.getDialog().negativeButton.visibility = View.GONE;
      publishProgress();
   }

   @Override public ActivationError getError() {
      return new ActivationError(this, device, R.string.external_device_communication_error_terminal);
   }

   protected Void runTest(Void... args) {
      sendTestTransaction();
      // Retries only when no ID arrived and the response handler flagged the empty ID. For
      // example, an empty ID with no host communication means no retry, and approved is false.
      if (!terminalIdReceived.get() && secondAttempt) {
         Log2.verbose(logTag, "First attempt was not successful because the terminal was probably busy. Trying again");
         SystemClock.sleep(2000);
         sendTestTransaction();
      }
      // approved reflects only whether a non-empty terminal ID was received in any attempt.
      approved = terminalIdReceived.get();
      return null;
   }

   @Override protected void onResultReady(ActivationSuccess success) {
      // Hands the last built Transaction to the result. It stays null if no response event
      // arrived.
      success.transaction = terminalTransaction;
   }

   @Override public String getDescription() {
      return "This task will try to execute testing transaction with the terminal to validate the connection between this device and the terminal.";
   }

   @Override public String getErrorMessage() {
      return "The terminal could not process the testing transaction. It seems like a communication problem. Reboot the terminal and this device and try to activate the terminal again.";
   }

   @Override public void close() throws IOException {
      EventBusHelper.unregister(this);
   }

   @Override protected Object doInBackground(Object[] params) {
      //noinspection unchecked
      return runTest((Void[])params);
   }

   /**
    * Returns true whatever approved holds.
    */
   @Override public boolean isSuccessful() {
      return true;
   }

   @Subscribe public void onCommunicationFinished(XPayEFTCommunicationFinished event) {
      Log2.debug(logTag, "Got XPayEFTCommunicationFinished event when secondAttempt = " + secondAttempt);
      // Setting the flag and notifying under the lock means the worker cannot miss the wakeup
      // between its check and its wait.
      synchronized (lock) {
         communicationFinished.set(true);
         lock.notify();
      }
   }

   @Subscribe public void onNotificationHostCommunicationStarted(HostCommunicationStartedNotification notification) {
      Log2.warn(logTag,
            "Got event XPayNotificationHostCommunicationStarted. We will probably need to do the test again");
      // Remembered so that a following empty-ID response triggers the retry.
      hostCommunicationStarted = true;
      showBusyMessage();
   }

   @Subscribe public void onNotificationTransactionRequestRefused(ArpMessageEvent arpMessageEvent) {
      if (arpMessageEvent.getMessage().getTransactionType() == XPayTransactionType.CHECK_TERMINAL_INFORMATION) {
         // A refused terminal information request becomes a default-constructed response plus a
         // finished event. This releases the waiting worker instead of leaving it blocked.
         onTransactionTerminalInfoResponse(new XPayTransactionTerminalInfoResponse());
         onCommunicationFinished(new XPayEFTCommunicationFinished());
      }
   }

   @Override protected void onPreExecute() {
      // Registering here, before the background run posts the request, means the subscribers are
      // in place when replies come.
      EventBusHelper.register(this);
   }

   @Subscribe public void onTransactionTerminalInfoResponse(XPayTransactionTerminalInfoResponse terminalInfoResponse) {
      String terminalId = terminalInfoResponse.getTerminalId();
      Log2.debug(logTag, "Got " + (terminalInfoResponse.isSuccess() ? "" : "un") +
            "successful XPayTransactionTerminalInfoResponse event with terminal ID " + terminalId);
      terminalTransaction = new Transaction();
      // A null or empty ID gives DECLINED; any other ID gives APPROVED.
      terminalTransaction.setState(StringUtils.isEmpty(terminalId) ? XPayTransactionState.DECLINED : XPayTransactionState.APPROVED);
      terminalTransaction.setDeviceId(terminalId);
      if (!StringUtils.isEmpty(terminalId)) {
         terminalIdReceived.set(true);
         // Preferences are updated only for a successful response that carries an ID. An ID with
         // an unsuccessful response still counts as received.
         if (terminalInfoResponse.isSuccess()) {
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setTerminalPaymentApplicationVersion(terminalInfoResponse.getPaymentAppVersion());
            preferences.setTerminalPrinterAvailable(terminalInfoResponse.getPrinterAvailable());
            String osVersion = terminalInfoResponse.getTerminalOsVersion();
            // A missing OS version is stored as "0".
            preferences.setTerminalOperatingSystemVersion(osVersion != null ? osVersion : "0");
         }
      } else if (hostCommunicationStarted) {
         Log2.warn(logTag,
               "Received terminalID was null or empty. The terminal may be processing background communication now. We will try it again");
         secondAttempt = true;
      }
   }

}
