/*
 * Runnable that asks the active external terminal for its information over the event bus and
 * stores the answer. run registers this object as a subscriber, posts the request and records the
 * request time for the given MAC address. If the terminal is busy or kept awake, run instead
 * schedules a new copy ten seconds later under action id 1. Responses update AppPreferences and
 * TerminalUpdateTracker, and the end of the terminal communication unregisters the subscriber.
 */
package com.telbelia.mpos.app;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.util.TerminalUpdateTracker;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;

import org.greenrobot.eventbus.Subscribe;

import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.shortTagOf;
import static com.telbelia.sdk.mpos.util.Log2.verbose;

public class TerminalInfoTransaction implements Runnable {

    private static final String tag = shortTagOf(TerminalInfoTransaction.class);

    /**
     * Key under which the request time and pending-update information are saved.
     */
    private final String activatedTerminalMacAddress;

    public TerminalInfoTransaction(String activatedTerminalMacAddress) {
        this.activatedTerminalMacAddress = activatedTerminalMacAddress;
    }

    @Subscribe
    public void onCommunicationFinished(XPayEFTCommunicationFinished event) {
        verbose(tag, "onCommunicationFinished: " + event);
        // Unregisters so this one-shot object receives no further events once the exchange ends.
        EventBusHelper.unregister(this);
    }

    @Subscribe
    public void onNotificationTransactionRequestRefused(ArpMessageEvent event) {
        // A refused CHECK_TERMINAL_INFORMATION request is handled by passing a default-constructed
        // response and a finished event through the same handlers. Update tracking therefore still
        // runs and the subscriber is unregistered. Refusals of other transaction types are
        // ignored.
        if (event.getMessage().getTransactionType() == XPayTransactionType.CHECK_TERMINAL_INFORMATION) {
            onTerminalInformationResponse(new XPayTransactionTerminalInfoResponse());
            onCommunicationFinished(new XPayEFTCommunicationFinished());
        }
    }

    @Subscribe
    public void onTerminalInformationResponse(XPayTransactionTerminalInfoResponse event) {
        verbose(tag, "onTerminalInformationResponse: " + event);
        // Terminal details are saved only for a successful response, and a missing OS version is
        // stored as "0"; the pending-update tracking below runs either way.
        if (event.isSuccess()) {
            AppPreferences prefs = AppPreferences.getInstance();
            prefs.setTerminalPaymentApplicationVersion(event.getPaymentAppVersion());
            prefs.setTerminalPrinterAvailable(event.getPrinterAvailable());
            String terminalOperatingSystemVersion = event.getTerminalOsVersion();
            prefs.setTerminalOperatingSystemVersion(terminalOperatingSystemVersion == null ? "0" : terminalOperatingSystemVersion);
        }

        TerminalUpdateTracker updateTracker = TerminalUpdateTracker.getInstance();
        if (event.isPendingUpdateNotification()) {
            updateTracker.saveTerminalInformationUpdate(activatedTerminalMacAddress, event.getPendingUpdateCategory(), event.getPendingUpdateDeadline());
        } else {
            updateTracker.clearTerminalInformation(activatedTerminalMacAddress);
        }
    }

    @Override
    public void run() {
        if (!ExternalDeviceMonitor.getInstance().isTerminalBusy() && !com.telbelia.mpos.controller.ExternalTerminalController.getInstance().isKeepAwake()) {

            // Registering before posting ensures that a response delivered during or after the
            // post reaches this object.
            EventBusHelper.register(this);

            XPayTransactionTerminalInfoRequest request = new XPayTransactionTerminalInfoRequest(false);
            EventBusHelper.post(request);

            AppPreferences.getInstance().setTerminalInformationTime(activatedTerminalMacAddress);

        } else {
            debug(tag, "Delaying TerminalInformationTransaction because terminal is busy.");
            int tenSecondsInMs = 10 * 1000;
            // Because scheduleAction ignores an id that is already queued, this retry is dropped
            // while another action with id 1 is still pending.
            SmartPosApp.getInstance().scheduleAction(1, new TerminalInfoTransaction(activatedTerminalMacAddress), tenSecondsInMs);
        }
    }

    @Override
    public String toString() {
        return "DoTerminalInformationTransaction{" +
                "activatedTerminalMacAddress='" + activatedTerminalMacAddress + '\'' +
                '}';
    }
}
