/*
 * Runs a handshake between the payment terminal and the gateway on an AsyncTask background thread.
 * onPreExecute registers the task on the event bus. The background work waits while the terminal
 * is busy, stores the handshake transaction, posts a HandshakeRequest and blocks until a
 * communication-finished event releases it. Event handlers meanwhile re-read the stored
 * transaction and save response data and receipts. The test is approved only if the stored state
 * ends as APPROVED. On success the transaction and active network info are attached to the result,
 * and close unregisters from the bus.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.settings.cards.activation.DeviceActivator.ActivationView;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.HandshakeRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import securetrading.mpos.trust.R;

class ConnectionTestTask extends BaseActivationTask {

    private static final String tag = Log2.shortTagOf(ConnectionTestTask.class);
    private final XPayExternalDevice externalDevice;

    private final TransactionProvider transactionStore;
    /**
     * Replaced by a fresh copy from the store on each update, so it holds whatever the last
     * handler saved.
     */
    private Transaction transaction;

    private final Object lock = new Object();
    /**
     * Set and checked while holding lock, so a finish event that arrives before the wait starts is
     * not lost.
     */
    private final AtomicBoolean responseReceived = new AtomicBoolean(false);

    public ConnectionTestTask(
            Context context, BluetoothDevice device, ActivationDialogs dialogs, ActivationView view, XPayExternalDevice externalDevice) {
        super(context, device, dialogs, view);
        transactionStore = new TransactionProvider(context);
        // The handshake is only created here; it is written to the store in the background step,
        // before the request is sent.
        transaction = TerminalTransactionFactory.getInstance().createHandshake();
        this.externalDevice = externalDevice;
    }

    private TransactionReceipt toTransaction(CardResult result) {
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setText(result.text);
        receipt.setType(result.type);
        return receipt;
    }

    private void applyTransaction(TransactionReceipt receipt) {
        // Re-reads the stored transaction by id so the receipt is added on top of the response
        // data saved by other handlers.
        transaction = transactionStore.findById(transaction.getId());
        transaction.addReceipt(receipt);
        transactionStore.update(transaction);
    }

    @Override
    public ActivationError getError() {
        // For example, a configured 11186 on an API 18 device shows 11183 in the message, while
        // any other port or a newer Android shows the configured port.
        int port = AppPreferences.getInstance().getHostPort();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && port == 11186) {
            port = 11183; // old production port on older Android versions
            Log2.debug(tag, "Changed to old production port");
        }
        String message = getMessage(R.string.external_device_communication_error_host, port);
        return new ActivationError(this, device, message);
    }

    @Override
    public void close() throws IOException {
        EventBusHelper.unregister(this);
    }

    protected Void runConnectionTest(Void... nothing) {
        ExternalDeviceMonitor externalDeviceMonitor = ExternalDeviceMonitor.getInstance();
        // Polls once a second and re-publishes the busy message on each pass until the terminal is
        // free.
        while (externalDeviceMonitor.isTerminalBusy()) {
            Log2.verbose(tag, "Terminal is busy with sending messages to PMG. Delaying the test.");
            showBusyMessage();
            SystemClock.sleep(1000);
        }
        dialogs.getDialog().messageId = R.string.external_device_connection_host_test_message;
        dialogs.getDialog().negativeButton.visibility = View.GONE;
        // Saved before the request is posted so the response and receipt handlers can find it by
        // id.
        transactionStore.create(transaction);
        // Tells the main thread to show the edited dialog, now with the host-test message and no
        // cancel button.
        publishProgress(new Void[0]);
        EventBusHelper.post(new HandshakeRequest());
        // wait until the terminal reports the end of communication
        synchronized (lock) {
            // The loop re-checks the flag, so a wakeup without the flag set, or an interrupt,
            // simply waits again.
            while (!responseReceived.get()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Go further
                }
            }
        }

        // Reads the state last saved by onTransactionResponse; if no response arrived, approved is
        // true only if the stored state was already APPROVED.
        approved = transaction.getState() == XPayTransactionState.APPROVED;

        return null;
    }

    @Override
    protected void onResultReady(ActivationSuccess result) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the result may carry
        // null network info.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        result.transaction = transaction;
        result.networkInfo = networkInfo;
    }

    @Override
    public String getDescription() {
        return "This task executes connection test to verify connection between this device <--> payment terminal <--> payment gateway.";
    }

    @Override
    public String getErrorMessage() {
        return "The terminal was not able to connect to the payment gateway. This is probably caused by no or poor Internet connection. " +
                "The communication needs opened port 11186. Verify your network.";
    }

    private void showBusyMessage() {
        dialogs.getDialog().messageId = R.string.external_device_connection_terminal_test_busy_message;
        dialogs.getDialog().negativeButton.visibility = View.GONE;
        publishProgress(new Void[0]);
    }

    @Override
    protected Object doInBackground(Object[] nothing) {
        return runConnectionTest((Void[]) nothing);
    }

    // EVENTS ---------------------------------------------------------------------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onCommunicationFinished(XPayEFTCommunicationFinished event) {
        Log2.debug(tag, "Got XPayEFTCommunicationFinished event.");
        synchronized (lock) {
            responseReceived.set(true);
            // Wakes the background thread blocked in runConnectionTest.
            lock.notify();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onIcmpReceiptEventRequest(CardResult event) {
        applyTransaction(toTransaction(event));
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onNotificationTransactionRequestRefused(ArpMessageEvent event) {
        // A refused request is turned into a DECLINED response for the same transaction type and
        // saved, so the test fails and the error event is posted.
        XPayTransactionResponse response = new XPayTransactionResponse(event.getMessage().getTransactionType());
        response.transactionState = XPayTransactionState.DECLINED;
        onTransactionResponse(response);
        // Ends the wait as if the terminal had finished communicating, since no further finish
        // event is awaited.
        onCommunicationFinished(new XPayEFTCommunicationFinished());
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the handlers are registered before the
        // handshake request is posted.
        EventBusHelper.register(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onTransactionResponse(XPayTransactionResponse event) {
        Log2.debug(tag, "Got XPayTransactionResponse event with terminal ID " + event.terminalId + "; state "
                + event.transactionState + " and response code " + event.responseCode);

        // Re-reads the stored transaction before writing the response code, state, terminal id and
        // stan, then saves it back.
        transaction = transactionStore.findById(transaction.getId());
        transaction.setResponseCode(event.responseCode);
        transaction.setState(event.transactionState);
        transaction.setDeviceId(event.terminalId);
        transaction.setPaymentIdCard(event.stan);
        transactionStore.update(transaction);
    }

}
