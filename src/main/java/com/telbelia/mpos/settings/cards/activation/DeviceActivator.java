/*
 * Runs one terminal activation and, on failure or user cancel, a revert back to the previously
 * configured terminal type, then reports the outcome to an ActivationView. start checks the bond,
 * builds activation and revert scenarios, wraps them in an ActivationController, registers on the
 * event bus and starts it. Results come back as bus events filtered by controller identity. The
 * first failure or a cancel starts the revert, and a second failure means the revert failed. A
 * success means either the activation or the revert finished, told apart by failureHandled.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.util.ReceiptHelper;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.util.TerminalUpdateTracker;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Arrays;

import securetrading.mpos.trust.R;

class DeviceActivator {

    private static final String TAG = Log2.shortTagOf(DeviceActivator.class);


    /**
     * Default adapter, read once when the class loads.
     */
    private static final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    private final ActivationDialogs dialogState;
    private final ActivationView view;

    private final ActivationRequest deviceProvider;
    private final int requestCode;
    private final Context context;
    
    /**
     * Terminal type configured before this run; the revert restores it and the device monitor is
     * pointed back at it.
     */
    private final XPayExternalDevice mposDevice;
    /**
     * Records a user cancel; start resets it.
     */
    private boolean cancelled;
    /**
     * Set once a revert has started, by either a failure or a cancel; it decides how the next fail
     * or success event is read.
     */
    private boolean failureHandled;

    private ActivationController process;
    /**
     * Failure messages collected across the activation and, if it fails too, the revert.
     */
    private String[] messages = new String[0];


    public DeviceActivator(
            Context context,
            ActivationDialogs dialogState,
            ActivationView view,
            ActivationRequest deviceProvider,
            int requestCode) {

        this.dialogState = dialogState;
        this.view = view;
        this.deviceProvider = deviceProvider;
        this.requestCode = requestCode;
        this.context = context.getApplicationContext();

        mposDevice = AppPreferences.getInstance().getExternalDeviceType();
    }


    /**
     * Logs the controller's analytics before the failure is shown.
     */
    private void showResult(boolean sendException, String terminalName, String... messages) {
        stopProcess();

        view.showFailure(sendException, terminalName, messages);
    }

    private void sendAnalytics() {
        try {

            GoogleAnalyticsEvents.logEvent("terminal", deviceProvider.getDevice().name());

        } catch (NullPointerException e) {
            // ignore, device == null
        }
    }

    private void stopProcess() {
        if (process != null) {
            process.logAnalytics(context);
        }    
    }

    void start() {
        // Stops Bluetooth discovery before the scenarios connect to the terminal.
        bluetoothAdapter.cancelDiscovery();
        
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceProvider.getAddress());
        // An unbonded terminal fails before any controller exists, so a later cancel() does
        // nothing and no exception report is offered.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            view.hideDialog();
            showResult(false, deviceProvider.getName(),
                    SmartPosApp.getContext().getString(R.string.external_device_not_bound));
            return;
        }
        
        String addr = AppPreferences.getInstance().getIcmpDeviceAddress();
        // An empty stored address means no current terminal, passed as null to both factories.
        BluetoothDevice icmpDevice = StringUtils.isEmpty(addr) ? null : bluetoothAdapter.getRemoteDevice(addr);
        XPayExternalDevice newDevice = deviceProvider.getDevice();

        ActivationScenario activationScenario =
                ActivationScenarioFactory.createActivationScenario(context, newDevice, device, icmpDevice, view, dialogState);
        ActivationScenario revertScenario =
                ActivationScenarioFactory.createRevertScenario(context, mposDevice, newDevice, device, icmpDevice, view, dialogState);
        process = new ActivationController(newDevice, activationScenario, revertScenario, requestCode, view, dialogState);

        // Registration precedes process.start() so results the controller posts reach this
        // object's subscribers.
        EventBusHelper.register(this);

        // Run state is reset so a repeated start begins clean.
        messages = new String[0];
        failureHandled = false;
        cancelled = false;

        // The monitor follows the new terminal during the run; both revert paths switch it back to
        // mposDevice.
        ExternalDeviceMonitor.getInstance().setCurrentDevice(newDevice);

        process.start();
    }

    void cancel() {
        if (process != null) {
            process.cancel();
        }
    }

    /*
     * Events
     */

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onActivationCanceled(ActivationCanceledEvent event) {
        ActivationController currentProcess = event.process;
        // Events from another controller are ignored by reference comparison.
        if (currentProcess != process) {
            Log2.warn(TAG, "Got OnUserCancelledActivation from different ActivationProcess");
            return;
        }    
        
        if (cancelled) {
            return;
        }
        // cancelled is set even while a failure revert is running, so when that revert succeeds
        // the cancelled message is shown instead of the collected failure messages.
        cancelled = true;
        
        if (failureHandled) {
            // ignore cancellation, revert in process, or even - completed reverting
            return;
        }    
        failureHandled = true;
        ExternalDeviceMonitor.getInstance().setCurrentDevice(mposDevice);
        currentProcess.startRevert(mposDevice, deviceProvider.getDevice());
    }

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onActivationFailResult(ActivationFailResult result) {
        if (result.process != process) {
            Log2.warn(TAG, "Got ActivationFailResult from different ActivationProcess");
            return;
        }
        
        // The first failure keeps its messages and starts the revert; the bus registration stays
        // so the revert's result arrives here too.
        if (!failureHandled) {
            messages = result.messages;
            // start revert
            failureHandled = true;

            ExternalDeviceMonitor.getInstance().setCurrentDevice(mposDevice);
            
            process.startRevert(mposDevice, deviceProvider.getDevice());

            return;
        }

        // A failure after the revert started means the revert failed. For example, messages {"A"}
        // and a result with {"B","C"} give p = 1 and {"A","B","C"}.
        int p = messages.length;
        messages = Arrays.copyOf(messages, p + result.messages.length);
        System.arraycopy(result.messages, 0, messages, p, result.messages.length);
        // Both registrations end here, before the failure is shown with sendException true.
        EventBusHelper.unregister(this);
        process.unregister();

        // failed revert!
        view.hideDialog();
        
        showResult(true, deviceProvider.getName(), messages);
    }

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onActivationSuccessResult(ActivationContext result) {
        if (result.controller != process) {
            Log2.warn(TAG, "Got ActivationSuccessResult from different ActivationProcess");
            return;
        }

        EventBusHelper.unregister(this);
        process.unregister();
        
        view.hideDialog();
        
        Resources resources = SmartPosApp.getContext().getResources();
        String[] resultMessages;
        
        // With failureHandled set, this success is the revert finishing, not the activation.
        if (failureHandled) {
            // failure handled, either cancellation or failed revert
            if (cancelled) {
                view.showMessage(true, R.string.external_device_revert_ok);
            } else {
                // For example, messages {"A"} become {"A", revert-ok text}.
                resultMessages = Arrays.copyOf(messages, messages.length + 1);
                resultMessages[resultMessages.length - 1] = resources.getString(R.string.external_device_revert_ok);
                showResult(true, deviceProvider.getName(), resultMessages);
            }
            return;
        }    
         
        boolean updateTerminalNow = false;
        Transaction transaction = result.transaction;
        
        AppPreferences prefs = AppPreferences.getInstance();
        // Preferences are saved before the messages are built; the restart path reads the address
        // stored here.
        prefs.setCardsActivated(true);
        prefs.setIcmpDeviceAddress(result.device.getAddress());
        prefs.activateIcmp();
        prefs.saveActiveExternalDevice(transaction.getDeviceId(), deviceProvider.getDevice());

        // On restart, the result says whether the terminal still needs its first update, which
        // also sets updateTerminalNow.
        if (result.restart) {
            String address = AppPreferences.getInstance().getIcmpDeviceAddress();
            assert address != null;

            updateTerminalNow = TerminalUpdateTracker.getInstance().isNewTerminal(address);
            resultMessages = new String[] { resources.getString(R.string.activation_successfully_done) };
            if (updateTerminalNow) {
                resultMessages[0] += " " + resources.getString(R.string.warning_terminal_first_update);
            }
        } else {
            int port = prefs.getHostPort();
            // older Android versions use the old production port
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) && (port == 11186)) {
                // For example, a stored 11186 on an API level below KitKat is shown as 11183; any
                // other port or version keeps the stored value.
                port = 11183;
                Log2.debug(TAG, "Changed to old production port");
            }
            resultMessages = new String[] { resources.getString(R.string.terminal_activated_pmg_not, port) };
        }

        // A zero id means the transaction was not stored, so its receipts are not read.
        if (transaction.getId() != 0) {
            if (transaction.getReceipts() != null) {
                // only the first receipt is checked
                for (TransactionReceipt receipt : transaction.getReceipts()) {
                    try {
                        ReceiptHelper.storeMerchantName(receipt);
                    } catch (ReceiptHelper.MerchantNotFoundException e) {
                        // resultMessages holds one entry here, so the warning becomes the second.
                        resultMessages = Arrays.copyOf(resultMessages, 2);
                        resultMessages[1] = resources.getString(R.string.merchant_not_found);
                    }
                    break;
                }
            }
        } else {
            Log2.warn(TAG,
                    "Transaction is not stored in DB. We cannot obtain iterator for TransactionReceipts. It can be caused by unsuccessful connection to the host, so we are using transaction from DoTerminalConnectionTest");
        }

        // Analytics run only on a real activation success.
        sendAnalytics();
        stopProcess();

        view.showActivationResult(deviceProvider.getName(), updateTerminalNow, deviceProvider.getDevice(), resultMessages);
    }

    
    /* Interfaces and events
     */
 
    public interface ActivationView {

        /**
         * Implemented by ActivationFragment; this class calls hideDialog, showActivationResult,
         * showFailure and showMessage.
         */
        void hideDialog();
        
        void showActivationResult(String terminalName, boolean updateTerminalNow, XPayExternalDevice device, String... message);

        void showProgress();

        void showFailure(boolean sendException, String terminalName, String... message);

        void showMessage(boolean cancelled, int messageId);

        void showPendingDialog();

    }

    /**
     * Matched against the running controller by reference in onActivationCanceled.
     */
    static class ActivationCanceledEvent {

        ActivationController process;


        ActivationCanceledEvent(ActivationController process) {
            this.process = process;
        }
        
    }
}
