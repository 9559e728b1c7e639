/*
 * Runs one terminal update as a transaction and reports its outcome through the event bus.
 * Creating the fragment for the first time stores a new update transaction, posts the update
 * request to the terminal and asks for a progress dialog. Terminal responses and receipts are
 * written into that transaction and saved. When communication ends, the final state becomes a
 * TaskResultWithPayload carrying a ShowMessageDialog. That result closes the progress dialog, can
 * show a result dialog and tells the activity the fragment is done. Any event that arrives while
 * the fragment is not resumed is passed to addEvent instead of being applied.
 */
package com.telbelia.mpos.update;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ShowMessageDialog;
import com.telbelia.mpos.eventbus.ShowProgressDialog;
import com.telbelia.mpos.eventbus.TaskResultWithPayload;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.util.TerminalUpdateTracker;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionUpdateTerminalRequest;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

/**
 * The arguments bundle built in createInstance drives every branch below: "useIntegratedUI"
 * decides whether any dialog is shown, and "useWifi" picks the wording of the success message.
 */
public class TerminalUpdateFragment extends MessageBusFragment {

    /**
     * The one transaction created in startUpdate, which every response and receipt handler updates
     * and which onCommunicationFinished reads to decide approval.
     */
    private Transaction transaction;
    private TransactionProvider transactionStore;

    /**
     * The progress dialog now on screen, or null. onTaskFinished removes it and clears this field.
     */
    private AppCompatDialogFragment dialog;

    /**
     * Builds an update over Bluetooth, so the "ssid" and "wifiPassword" arguments are stored as
     * null and the update request carries nulls.
     */
    public static TerminalUpdateFragment newInstance(int doneAction, boolean showIntegratedUI) {
        return createInstance(doneAction, showIntegratedUI, false, null, null);
    }

    /**
     * The only place the arguments bundle is built. A Wi-Fi update requires a non-empty SSID and
     * throws IllegalArgumentException otherwise, while the password is not checked and may be null
     * or empty.
     */
    private static TerminalUpdateFragment createInstance(int doneAction, boolean showIntegratedUI, boolean isWifiUpdate, String ssid, String
            wifiPassword) {
        if (isWifiUpdate) {
            if (StringUtils.isEmpty(ssid)) {
                throw new IllegalArgumentException("Supplied arguments are not valid. Requested wi-fi update, but no SSID supplied (null or empty");
            }
        }

        TerminalUpdateFragment fragment = new TerminalUpdateFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("doneAction", doneAction);
        bundle.putBoolean("useIntegratedUI", showIntegratedUI);
        bundle.putBoolean("useWifi", isWifiUpdate);
        // The SSID and password are dropped when isWifiUpdate is false, so a non-Wi-Fi instance
        // never sends credentials in the update request.
        bundle.putString("ssid", isWifiUpdate ? ssid : null);
        bundle.putString("wifiPassword", isWifiUpdate ? wifiPassword : null);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * A null or empty ssid throws IllegalArgumentException from createInstance before any fragment
     * exists.
     */
    public static TerminalUpdateFragment newWifiInstance(int doneAction, boolean showIntegratedUI, String ssid, String wifiPassword) {
        return createInstance(doneAction, showIntegratedUI, true, ssid, wifiPassword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transactionStore = new TransactionProvider(getActivity().getApplicationContext());

        // The update starts only on first creation. After a recreation savedInstanceState is
        // non-null, so the request is not posted again and the existing transaction is not
        // replaced.
        if (savedInstanceState == null) {
            Log2.verbose(tag, "onCreate->Starting update of terminal");
            // Keep-awake stays on until onCommunicationFinished turns it off. onTaskFinished turns
            // it back on when the result is enabled.
            ExternalTerminalController.getInstance().setKeepAwake(true);
            startUpdate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Picks up a progress dialog that may already exist under the tag "dialog". The cast
        // assumes that fragment is an AppCompatDialogFragment, and the lookup yields null when no
        // such dialog exists.
        dialog = (AppCompatDialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
    }

    private void startUpdate() {
        // The task is registered and the fragment subscribed before the request is posted, so
        // responses that come back at once are not missed.
        startTask(this);

        registerOnBus();

        // The transaction is stored before the request goes out, so later update(transaction)
        // calls act on a record that already exists.
        transaction = TerminalTransactionFactory.getInstance().createUpdateTerminalTransaction();
        transactionStore.create(transaction);

        String title = SmartPosApp.getContext().getString(R.string.settings_terminal_update);
        String message = SmartPosApp.getContext().getString(R.string.terminal_update_starting);

        // For a Bluetooth update both arguments are null, because createInstance stores null when
        // isWifiUpdate is false.
        EventBusHelper.post(new XPayTransactionUpdateTerminalRequest(getArguments().getString("ssid"), getArguments().getString("wifiPassword")));
        // This event comes back to this fragment's own onShowProgressDialog, which shows it only
        // when "useIntegratedUI" is true.
        EventBusHelper.post(new ShowProgressDialog(title, message));
    }

    //region Communication events from terminal

    @Subscribe
    public void onTransactionResponse(final XPayTransactionResponse xPayTransactionResponse) {
        Log2.verbose(tag, "onIcmpTransactionResponse with message " + xPayTransactionResponse + ". Fragment " + (isResumed() ? "is resumed" :
                "is not resumed"));
        // The response's state, terminal id and stan are copied into the transaction and saved
        // only while resumed. Otherwise the event is handed to addEvent unchanged and the
        // transaction is left as it was.
        if (isResumed()) {
            transaction.setState(xPayTransactionResponse.transactionState);
            transaction.setDeviceId(xPayTransactionResponse.terminalId);
            transaction.setPaymentIdCard(xPayTransactionResponse.stan);
            transactionStore.update(transaction);
        } else {
            addEvent(xPayTransactionResponse);
        }
    }

    @Subscribe
    public void onNotificationTransactionRequestRefused(ArpMessageEvent communicationEvent) {
        XPayTransactionResponse xPayTransactionResponse = new XPayTransactionResponse(communicationEvent.getMessage().getTransactionType());
        // A refused request is treated as a declined response
        xPayTransactionResponse.transactionState = XPayTransactionState.DECLINED;
        onTransactionResponse(xPayTransactionResponse);
        // and as finished communication
        onCommunicationFinished(new XPayEFTCommunicationFinished());
    }

    @Subscribe
    public void onCommunicationFinished(final XPayEFTCommunicationFinished arpMessageEvent) {
        Log2.verbose(tag, "onCommunicationFinished with message " + arpMessageEvent + ". Fragment " + (isResumed() ? "is resumed" : "is not " +
                "resumed"));

        // Keep-awake is turned off whether or not the fragment is resumed, so this runs even when
        // the rest of the event is only queued.
        ExternalTerminalController.getInstance().setKeepAwake(false);

        if (isResumed()) {
            // Only APPROVED counts as success. A DECLINED state, such as the one set for a refused
            // request, or any other state leads to the failure message.
            boolean isApproved = transaction.getState() == XPayTransactionState.APPROVED;

            String title;
            String message;

            if (isApproved) {
                // Records the device address from AppPreferences as updated, and does so only on
                // approval.
                TerminalUpdateTracker.getInstance().markUpdated(AppPreferences.getInstance().getIcmpDeviceAddress());
                int messageRes = getArguments().getBoolean("useWifi") ?
                        R.string.terminal_update_sent_approvement_wifi_android
                        : R.string.terminal_update_sent_approvement_bluetooth_android;
                // The success text depends on the "useWifi" argument, while the failure case uses
                // the same string for both title and message.
                message = getString(messageRes);
                title = getString(R.string.terminal_update_sent_android);
            } else {
                message = getString(R.string.terminal_update_failed);
                title = getString(R.string.terminal_update_failed);
            }

            int actionId = getArguments().getInt("doneAction");

            ShowMessageDialog dialog = new ShowMessageDialog(title, message, 0, actionId, true);

            // The approval flag travels as the result's enabled value and the dialog as its
            // payload. onTaskFinished then reads both, and for an approved update it turns
            // keep-awake back on.
            EventBusHelper.post(new TaskResultWithPayload(this, isApproved, dialog));
        } else {
            addEvent(arpMessageEvent);
        }
    }

    @Subscribe
    public void onReceiptEventRequest(final CardResult cardResult) {
        Log2.verbose(tag, "onIcmpReceiptEventRequest with message " + cardResult);

        handleReceiptEvent(cardResult);
    }

    /**
     * Unlike the other handlers there is no isResumed check here, so each receipt is added to the
     * transaction and saved at once, in the order the events arrive.
     */
    private void handleReceiptEvent(CardResult cardResult) {
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setText(cardResult.text);
        receipt.setType(cardResult.type);
        transaction.addReceipt(receipt);
        transactionStore.update(transaction);
    }

    @Subscribe
    public void onShowProgressDialog(final ShowProgressDialog showProgressDialog) {

        boolean useIntegratedUI = getArguments().getBoolean("useIntegratedUI");
        Log2.verbose(tag, "onShowProgressDialog, event=" + showProgressDialog + ". " +
                (useIntegratedUI ? "We will display a dialog" : "No dialog will be displayed") +
                ". Fragment " + (isResumed() ? "is resumed" : "is not resumed"));

        // When the integrated UI is off the event is neither shown nor queued.
        if (useIntegratedUI) {
            if (isResumed()) {
                // The new dialog replaces whatever was held in the field, so only the most recent
                // one is removed in onTaskFinished.
                dialog = MessageDialog.create(showProgressDialog.title, showProgressDialog.message);
                getBaseActivity().showDialog(dialog);
            } else {
                addEvent(showProgressDialog);
            }
        }
    }

    @Subscribe
    public void onTaskFinished(final TaskResultWithPayload result) {
        boolean useIntegratedUI = getArguments().getBoolean("useIntegratedUI");
        Log2.verbose(tag, "onTaskFinished, event=" + result + ". Fragment " + (isResumed() ? "is resumed" : "is not resumed"));
        if (isResumed()) {
            // The progress dialog is removed before any result dialog is shown, and the field is
            // cleared so a second result cannot remove it again.
            if (dialog != null) {
                getParentFragmentManager().beginTransaction().remove(dialog).commit();
                dialog = null;
            }

            if (useIntegratedUI) {
                // The payload is cast to ShowMessageDialog, which is what onCommunicationFinished
                // puts there. The button text is always android.R.string.ok, and the other values
                // come from that payload.
                ShowMessageDialog showMessageDialog = (ShowMessageDialog) result.payload;
                assert result.payload != null;
                ActionDialog actionDialog = ActionDialog
                        .create(showMessageDialog.title, showMessageDialog.message, showMessageDialog.iconId, showMessageDialog.actionId,
                                showMessageDialog.secondActionId, android.R.string.ok, showMessageDialog.secondButtonId,
                                showMessageDialog.notCancelable);
                getBaseActivity().showDialog(actionDialog);
            }

            // An enabled result, which onCommunicationFinished sets only on approval, turns
            // keep-awake back on after it was turned off when communication ended.
            if (result.enabled) {
                ExternalTerminalController.getInstance().setKeepAwake(true);
            }

            // The activity is told the fragment has finished only after the result dialog has been
            // handed to it.
            reset();
            getBaseActivity().onFragmentFinished(this);
        } else {
            addEvent(result);
        }

        // Runs in both branches, so after a result arrives while the fragment is not resumed, the
        // fragment stops receiving events and only the queued result remains.
        unregisterFromBus();
    }
    //endregion
}
