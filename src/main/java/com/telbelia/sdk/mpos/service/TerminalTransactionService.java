/*
 * Bridges event-bus requests to an Android terminal service bound for the current external device.
 * setExternalDevice works out a service type and unbinds when that type changes, then binds, or
 * restarts the existing link if still bound. TerminalServiceConnection builds the communication
 * adapter once the system connects and starts it. Most request events are wrapped in a
 * TransactionRequestCommand and pass through handleTransaction, which admits one transaction at a
 * time through transactionInProcess; an XPayEFTCommunicationFinished event clears that flag. SDK
 * flag changes and terminal state changes are turned into sticky status events, and destroy
 * unbinds the service and unregisters from the bus.
 */
package com.telbelia.sdk.mpos.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.telbelia.sdk.mpos.ServiceType;
import com.telbelia.sdk.mpos.XPaySdkStatus;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.HostUrlChangedEvent;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.bus.event.status.SdkStatusEvent;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.HandshakeRequest;
import com.telbelia.sdk.mpos.bus.event.device.OnboardingRequest;
import com.telbelia.sdk.mpos.bus.event.device.PreauthorizationRequest;
import com.telbelia.sdk.mpos.bus.event.device.PrintTextRequest;
import com.telbelia.sdk.mpos.bus.event.device.RefundRequest;
import com.telbelia.sdk.mpos.bus.event.device.ResultTransactionRequest;
import com.telbelia.sdk.mpos.bus.event.device.TerminalCommunicationTestRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionAbortRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionCashbackRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionCloseBatchRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionCompletionRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionDuplicateReceiptRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionDuplicateResponseRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionEmvPrintRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionReconcilableRefundRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionSaleRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionStatusCheckRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionSubtotalRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionUpdateTerminalRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionVoidRequest;
import com.telbelia.sdk.mpos.bus.event.topup.XPayTransactionMNOTopupRequest;
import com.telbelia.sdk.mpos.bus.event.topup.XPayTransactionVASRequest;
import com.telbelia.sdk.mpos.helper.TransactionHelper;
import com.telbelia.sdk.mpos.model.DeviceInfo;
import com.telbelia.sdk.mpos.model.XPayHostSettings;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.service.adapter.ForwardedAdapters;
import com.telbelia.sdk.mpos.task.ConnectionManager;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TerminalAsyncTask;
import com.telbelia.sdk.mpos.util.DeviceNameProvider;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

/**
 * This class wraps and handles interactions with a terminal service.
 */
public class TerminalTransactionService {

    private final static String TAG = TerminalTransactionService.class.getSimpleName();

    private final Context context;
    private final ConnectivityManager connectivityManager;

    /**
     * True once bindService has returned true, and cleared only in stopService; it can be true
     * while terminalCommunication is still null, between binding and onServiceConnected.
     */
    private boolean bound;

    /**
     * Kept so stopService can pass the same connection object to unbindService.
     */
    private TerminalServiceConnection serviceConnection;

    /**
     * Set only in onServiceConnected and nulled on disconnect or in stopService; null means
     * requests cannot be executed.
     */
    private TerminalCommunication terminalCommunication;

    private DeviceInfo externalDevice;

    /**
     * Null at first, so the first setExternalDevice call always counts as a change of type and
     * binds.
     */
    private ServiceType serviceType;

    /**
     * Last state forwarded for the device; a repeat of the same state and hash is dropped instead
     * of being reposted.
     */
    private TerminalStateChanged lastTerminalState;

    /**
     * Stored so a link created later in onServiceConnected can be given a ConnectionManager for
     * these settings.
     */
    private XPayHostSettings hostSettings;

    /**
     * Stays -1 until a READY is posted and is reset to -1 by STOPPED, is 0 while flags 2 and 4 are
     * set without 8, and is 1 after READY; comparing against it keeps READY and STOPPED from being
     * posted twice in a row.
     */
    private int sdkState = -1;

    /**
     * Volatile so a clear made by onCommunicationFinished on one thread is seen by the request
     * handlers on another.
     */
    private volatile boolean transactionInProcess;

    /**
     * Constructs Transaction Service.
     *
     * @param context Android context
     */
    public TerminalTransactionService(Context context) {
        // The application context outlives any caller's activity; binding, unbinding and
        // stopService all go through it.
        this.context = context.getApplicationContext();

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Log2.debug(TAG, "onCreate");
        // Bus events start arriving as soon as this runs, so destroy must be called to unregister.
        BusProvider.getBus().register(this);
    }

    /**
     * Call this method to unbind the service and cleanup.
     */
    public void destroy() {
        Log2.debug(TAG, "onDestroy");
        // Stops and unbinds the link before unregistering, so no request event can reach a
        // half-torn-down link.
        stopBackgroundServices();
        BusProvider.getBus().unregister(this);
    }

    /**
     * Call this method to set new DeviceInfo. This method will initialize the service and
     * the following condition should be applied otherwise IllegalStateExeption will be thrown
     * externalDevice != null
     *
     * @param device      the external device specifying where requests can be sent
     * @param hostUrlInfo the host settings to use, or null to clear them
     */
    public void setExternalDevice(DeviceInfo device, XPayHostSettings hostUrlInfo) {
        Log2.debug(TAG, "setExternalDevice from '" + this.externalDevice + "' to '" + device + "'. XPayHostSettings=" + hostUrlInfo);

        // True on the first call or whenever the type differs; stopBackgroundServices then leaves
        // bound false, so the branch below binds again.
        boolean isChanged = updateServiceType(device, hostUrlInfo);
        if (isChanged) {
            // if service changed, we should rebind
            stopBackgroundServices();
        }

        // Runs while externalDevice still holds the previous device. A bound link of the same
        // service type gets the new settings at once. After a change terminalCommunication is
        // already null, so the new settings reach the link through onServiceConnected.
        applyHostSettings(device, hostUrlInfo);

        // Assigned only after the unbind above, so stopService built its stop intent for the
        // previous device.
        externalDevice = device;
        // When still bound to the same service type, the existing link is just restarted instead
        // of being bound again.
        if (!bound) {
            startService();
        } else {
            onServiceReady();
        }
    }

    /**
     * Check if the connected terminal (as configured on {@link #setExternalDevice(DeviceInfo, XPayHostSettings)}) ready to receive CRUD request.
     *
     * @return true if terminal is ready to receive CRUD request, false otherwise
     */
    public boolean isTerminalReady() {
        // False with no link, e.g. before onServiceConnected has run.
        boolean transactionsAllowed = false;
        if (terminalCommunication != null) {
            transactionsAllowed = terminalCommunication.isReady();
            Log2.debug(TAG, String.format("Terminal (with terminal communication '%s') is %s", terminalCommunication,
                    transactionsAllowed ? "communication ready" : "NOT communication ready. Transaction cannot continue."));
        } else {
            Log2.warn(TAG, "No terminal communication is established. This can indicate bug in the application. " +
                    "Have you waited for TerminalCommunicationEstablished?");
        }
        return transactionsAllowed;
    }

    /**
     * Ends the processing state and posts the refused request back wrapped in an ArpMessageEvent;
     * transactionInProcess is left set, because the running transaction still owns it.
     */
    private void refuseTransaction(ResultTransactionRequest requestMesage) {
        Log2.debug(TAG, "Send transaction request refused");
        TransactionHelper.stopProcessing(context);
        BusProvider.getBus().post(new ArpMessageEvent(requestMesage));
    }

    /**
     * A null hostUrlInfo clears the stored settings but leaves any listener already on the link,
     * and equal settings change nothing; for example, passing the same settings twice logs "not
     * changed" the second time and returns.
     */
    private void applyHostSettings(DeviceInfo device, XPayHostSettings hostUrlInfo) {
        if (hostUrlInfo == null) {
            hostSettings = null;
            return;
        }

        if (hostUrlInfo.equals(hostSettings)) {
            Log2.debug(TAG, "Host url setting not changed");
            return;
        }

        hostSettings = hostUrlInfo;

        // Only a TerminalLink takes a listener; for other adapters, or with no link yet, the
        // stored settings are used at the next onServiceConnected.
        if (device != null && terminalCommunication instanceof TerminalLink) {
            ((TerminalLink) terminalCommunication).setListener(new ConnectionManager(hostUrlInfo, connectivityManager));
        } else {
            Log2.warn(TAG, "Urls changed not be set. ExternalDevice is " + device + " and terminalCommunication is " + terminalCommunication);
        }
    }

    /**
     * Posts the empty response first, then XPayEFTCommunicationFinished, whose handler clears
     * transactionInProcess so the next request can run.
     */
    private void sendCommunicationError(TransactionCommand transactionCommand) {
        Log2.debug(TAG, "sendCommunicationErrorEvent");

        BusProvider.getBus().post(transactionCommand.createResponse());
        BusProvider.getBus().post(new XPayEFTCommunicationFinished()); // To terminate transaction

    }

    /**
     * Used by the abort path while a transaction runs: the abort is posted as a message on the bus
     * instead of starting a second task.
     */
    private void sendMessageTransaction(TransactionCommand transactionCommand) {
        Log2.debug(TAG, "sendMessageTransactionRequest");
        BusProvider.getBus().post(transactionCommand.createMessage());
    }

    /**
     * Example: with serviceType null, any result returns true; once it is set, getting the same
     * type again returns false and the binding is kept.
     */
    private boolean updateServiceType(DeviceInfo device, XPayHostSettings hostSettings) {
        ServiceType newServiceType = ForwardedAdapters.getServiceType(device, hostSettings);

        if (serviceType != null && serviceType == newServiceType) {
            return false;
        }

        serviceType = newServiceType;
        return true;
    }

    /**
     * Order of checks: busy means refuse, no ready link means an error response, and otherwise the
     * flag is set before execute so any request arriving meanwhile is refused.
     */
    private void handleTransaction(final TransactionCommand transactionCommand) {
        Log2.verbose(TAG, "Executing terminal transaction");

        if (transactionInProcess) {
            Log2.error(TAG, "New trx request has arrived, while another transaction is already in process!!! SKIPPING!!!");
            refuseTransaction(transactionCommand.getRequest());
        } else if (!isTerminalReady()) {
            sendCommunicationError(transactionCommand);
        } else {
            transactionInProcess = true;
            TransactionHelper.startProcessing(context);
            transactionCommand.execute();
        }
    }

    private void startService() {
        Log2.debug(TAG, "startService for " + externalDevice);

        // Thrown when setExternalDevice was called with a null device, because the bind intent is
        // built from it.
        if (externalDevice == null) {
            throw new IllegalStateException("No external device specified in intent. Use Intent#putExtra(TerminalTransactionService" +
                    "#EXTERNAL_DEVICE_NUMBER, ExternalDevicesEnum#getValue()) ");
        }

        if (!bound) {
            serviceConnection = new TerminalServiceConnection();

            Intent intent = ForwardedAdapters.createIntent(context, externalDevice.getExternalDevice());

            // Binding only requests a connection; until onServiceConnected sets
            // terminalCommunication, isTerminalReady returns false and requests get a
            // communication error.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log2.debug(TAG, String.format("initService serviceStarted = %s", bound));

        } else {
            onServiceReady();
        }
    }

    /**
     * Unlike handleTransaction, an abort arriving during a running transaction is forwarded to
     * that transaction instead of being refused.
     */
    private void handleTransactionAbort(TransactionCommand transactionCommand) {
        Log2.verbose(TAG, "Executing terminal transaction");

        if (transactionInProcess) {
            sendMessageTransaction(transactionCommand);
        } else if (!isTerminalReady()) {
            sendCommunicationError(transactionCommand);
        } else {
            transactionInProcess = true;
            TransactionHelper.startProcessing(context);
            transactionCommand.execute();
        }
    }

    /**
     * The link is stopped before the unbind, while terminalCommunication still points at it.
     */
    private void stopBackgroundServices() {
        Log2.debug(TAG, "stopBackgroundServices " + terminalCommunication);
        if (terminalCommunication != null) {
            terminalCommunication.stop();
        }
        stopService();
    }

    private void stopService() {
        Log2.debug(TAG, "stopService");
        if (bound) {
            // Cleared before unbinding so a repeated call does nothing; a second unbindService
            // with the same connection would throw IllegalArgumentException.
            bound = false;

            context.unbindService(serviceConnection);

            // Reads externalDevice, so it depends on the device assigned when the binding was
            // made.
            Intent intent = ForwardedAdapters.createIntent(context, externalDevice.getExternalDevice());
            context.stopService(intent);

            serviceConnection = null;
            // Nulled here as well because onServiceDisconnected is not called for an unbind the
            // client makes itself.
            terminalCommunication = null;
        }
    }

    /**
     * Reached while bound; if the connection has not arrived yet, only an error is logged, and
     * start runs later from onServiceConnected.
     */
    private void onServiceReady() {
        if (terminalCommunication != null) {
            Log2.debug(TAG, "onServiceReady; communication adapter: " + terminalCommunication);
            terminalCommunication.start();
        } else {
            Log2.error(TAG, "Service for " + externalDevice + " is in bad state. Service is started, but terminal communication is not set.");
        }
    }

    /**
     * Posted by sendCommunicationError among others; it is the only handler here that clears
     * transactionInProcess.
     */
    @Subscribe
    public void onCommunicationFinished(final XPayEFTCommunicationFinished requestMessage) {
        Log2.debug(TAG, "Transaction is not in process");
        transactionInProcess = false;
    }

    @Subscribe
    public void onDuplicateReceiptRequestt(final TransactionDuplicateReceiptRequest requestMessage) {
        Log2.debug(TAG, "onDuplicateReceiptRequestt");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onDuplicateResponseRequestt(final TransactionDuplicateResponseRequest requestMessage) {
        Log2.debug(TAG, "onDuplicateResponseRequestt");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    /**
     * Applies only when a device is set and the link is a TerminalLink; the backup address is used
     * only when backupIp is non-null.
     */
    @Subscribe
    public void onHostUrlChanged(HostUrlChangedEvent event) {
        Log2.debug(TAG, "onHostUrlChanged: " + event);
        if (externalDevice != null && terminalCommunication instanceof TerminalLink) {
            try {
                XPayHostSettings hostSettings;
                if (event.backupIp == null) {
                    hostSettings = new XPayHostSettings(event.primaryIp, event.primaryPort, event.tlsEnabled, event.environment);
                } else {
                    hostSettings = new XPayHostSettings(event.primaryIp, event.primaryPort, event.backupIp, event.backupPort,
                            event.tlsEnabled, event.environment);
                }
                // Replaces the listener on the live link, unless the settings equal the stored ones.
                applyHostSettings(externalDevice, hostSettings);
                Log2.debug(TAG, "external device is not HostDirect. New IP and port will be set:" + event);
            } catch (IllegalArgumentException ex) {
                // The XPayHostSettings constructor may reject the values; the stored settings and
                // the link's listener are then left as they were.
                Log2.error(TAG, "Cannot set new URLs " + event, ex);
            }
        } else {
            Log2.warn(TAG, "Urls changed to " + event + " but will not be set. ExternalDevice is " + externalDevice +
                    " and terminalCommunication is " + terminalCommunication);
        }
    }

    /**
     * Trace: flags 2|4 set sdkState to 0 with no post; 2|4|8 then posts READY and sets 1; a second
     * 2|4|8 posts nothing; flag 2 alone then posts STOPPED and sets -1, and a repeat posts
     * nothing. Going from 0 to a state without 4 also posts STOPPED, even though READY was never
     * posted.
     */
    @Subscribe
    public void onSdkStateChanged(SdkStateChanged event) {
        Log2.debug(TAG, "SDK state changed to " + event);
        // READY is posted once flags 2, 4 and 8 are all set; STOPPED once 2 or 4 is missing
        if (event.hasFlags(2) && event.hasFlags(4) && !event.hasFlags(8)) {
            sdkState = 0;
        } else if (event.hasFlags(2) && event.hasFlags(4) && event.hasFlags(8)) {
            if (sdkState == 1) {
                return;
            }
            sdkState = 1;
            BusProvider.getBus().postSticky(new SdkStatusEvent(XPaySdkStatus.READY));
        } else {
            if (event.hasFlags(2) && event.hasFlags(4)) {
                return;
            }
            if (sdkState == -1) {
                return;
            }
            sdkState = -1;
            BusProvider.getBus().postSticky(new SdkStatusEvent(XPaySdkStatus.STOPPED));
        }
    }

    @Subscribe
    public void onTerminalCommunicationTestRequest(final TerminalCommunicationTestRequest requestMessage) {
        Log2.debug(TAG, "onTerminalCommunicationTestRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTerminalInformationsRequest(final XPayTransactionTerminalInfoRequest requestMessage) {
        Log2.debug(TAG, "onTerminalInformationsRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    /**
     * Assumes externalDevice is set. The filter compares the event's hash with
     * externalDevice.hashCode() and forwards only a change of state or hash, as a sticky event so
     * later subscribers still get the last state.
     */
    @Subscribe
    public void onTerminalStateChanged(TerminalStateChanged event) {
        Log2.debug(TAG, String.format("onStateChanged - device %s is %s. Current device is %s; message will be %s sent"
                , event.device, event.state.toString().toLowerCase(), externalDevice, externalDevice.getExternalDevice() == event.device ? "" : "not"));
        if (event.deviceHash == externalDevice.hashCode() && (lastTerminalState == null || lastTerminalState.state != event.state ||
                lastTerminalState.deviceHash != event.deviceHash)) {

            lastTerminalState = event;

            Log2.debug(TAG, "Terminal state changed " + event.toString());

            DeviceStatusEvent deviceStatusEvent = new DeviceStatusEvent(externalDevice.getAddress(), event.device, event.state);
            BusProvider.getBus().postSticky(deviceStatusEvent);
        }
    }

    @Subscribe
    public void onTransactionAbortRequest(final TransactionAbortRequest requestMessage) {
        Log2.debug(TAG, "onTransactionAbortRequest");
        handleTransactionAbort(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionCloseBatchRequest(final TransactionCloseBatchRequest requestMessage) {
        Log2.debug(TAG, "onTransactionCloseBatchRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionCompletionRequest(final TransactionCompletionRequest requestMessage) {
        Log2.debug(TAG, "onTransactionCompletionRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionEftReceiptRequest(TransactionEmvPrintRequest requestMessage) {
        Log2.debug(TAG, "onTransactionEftReceiptRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionMNOTopupRequest(final XPayTransactionMNOTopupRequest requestMessage) {
        Log2.debug(TAG, "onTransactionMNOTopupRequest " + requestMessage);
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionOnboardingRequest(final OnboardingRequest requestMessage) {
        Log2.debug(TAG, "onTransactionOnboardingRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionPreauthorizationRequest(final PreauthorizationRequest requestMessage) {
        Log2.debug(TAG, "onTransactionPreauthorizationRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionPrintTextRequest(final PrintTextRequest requestMessage) {
        Log2.debug(TAG, "onTransactionPrintTextRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionReconcilableRefundRequest(final TransactionReconcilableRefundRequest requestMessage) {
        Log2.debug(TAG, "onTransactionReconcilableRefundRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionRefundRequest(final RefundRequest requestMessage) {
        Log2.debug(TAG, "onTransactionRefundRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionSaleRequest(final XPayTransactionSaleRequest requestMessage) {
        String message;
        // A cashback request is a kind of sale request; only the log text differs.
        if (requestMessage instanceof TransactionCashbackRequest) {
            message = "onTransactionCashbackRequest";
        } else {
            message = "onTransactionSaleRequest";
        }
        Log2.debug(TAG, message);
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionStatusCheckRequest(final XPayTransactionStatusCheckRequest requestMessage) {
        Log2.debug(TAG, "onTransactionStatusCheckRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionSubtotalRequest(final XPayTransactionSubtotalRequest requestMessage) {
        Log2.debug(TAG, "onTransactionSubtotalRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionTestRequest(final HandshakeRequest requestMessage) {
        Log2.debug(TAG, "onTransactionTestRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionUpdateRequest(final XPayTransactionUpdateTerminalRequest requestMessage) {
        Log2.debug(TAG, "onTransactionUpdateRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionVASRequest(final XPayTransactionVASRequest requestMessage) {
        Log2.debug(TAG, "TransactionVASRequest " + requestMessage);
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Subscribe
    public void onTransactionVoidRequest(final XPayTransactionVoidRequest requestMessage) {
        Log2.debug(TAG, "onTransactionVoidRequest");
        handleTransaction(new TransactionRequestCommand<>(requestMessage));
    }

    @Override
    public String toString() {
        return "TerminalTransactionService with terminalCommunication=" + terminalCommunication;
    }

    /**
     * Captures the request, its transaction type and the task it creates once, at construction;
     * the same task serves both a real run and an empty fallback response.
     */
    private class TransactionRequestCommand<T extends TransactionResponse> implements TransactionCommand {

        private final TaskCallbacks<T> task;
        private final ResultTransactionRequest request;
        private final XPayTransactionType transactionType;

        TransactionRequestCommand(ResultTransactionRequest<T> requestMessage) {
            request = requestMessage;
            transactionType = requestMessage.getTransactionType();
            task = requestMessage.createTask();
        }

        @Override
        public ResultTransactionRequest getRequest() {
            return request;
        }

        @Override
        public TransactionResponse createResponse() {
            // Builds an empty result through the request's own task, so the caller gets a response
            // of the type it expects even though nothing reached the terminal.
            T result = task.createResult(transactionType);
            task.processEmptyResponse(result, transactionType, false, false);
            return result;
        }

        @Override
        public TransactionRequestMessage createMessage() {
            return request.buildMessage(DeviceNameProvider.getDeviceName(), "1");
        }

        @Override
        public void execute() {
            // Reads the outer terminalCommunication when it runs; handleTransaction only gets here
            // after isTerminalReady saw a ready link. Every command runs on the shared
            // TerminalAsyncTask.EXECUTOR.
            ForwardedAdapters.createTask(terminalCommunication, task, transactionType)
                    .executeOnExecutor(TerminalAsyncTask.EXECUTOR, new ArpMessage[]{createMessage()});
        }
    }

    class TerminalServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log2.debug(TAG, "ServiceConnection onServiceConnected to " + name);
            // Stops any link still present before replacing it, so two adapters never run at once.
            if (terminalCommunication != null) {
                terminalCommunication.stop();
            }
            // Without stored host settings the adapter is created with no ConnectionManager.
            ConnectionManager connectionManager = hostSettings != null ? new ConnectionManager(hostSettings, connectivityManager) : null;
            terminalCommunication = ForwardedAdapters.createForwardedAdapter(name, service, connectionManager);
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log2.debug(TAG, "ServiceConnection onServiceDisconnected to " + name);
            if (terminalCommunication != null) {
                terminalCommunication.stop();
            }
            // bound stays true, so a later setExternalDevice takes the onServiceReady path and
            // only logs an error until onServiceConnected runs again.
            terminalCommunication = null;
        }
    }
}
