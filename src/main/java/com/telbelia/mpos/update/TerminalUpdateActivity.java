/*
 * Runs the payment terminal update screen: it keeps an UpdateState model, turns button presses and
 * bus events into Handler message codes, and chooses between the Bluetooth and Wi-Fi update paths.
 * performButtonAction sends a code, onHandlerMessage routes it to startBluetoothUpdate,
 * startWifiUpdate or startUpdateFlow, and each of these either records the code as busy or posts a
 * terminal-info request and screen changes on the event bus. Screen changes travel as
 * ActivityActionHolder events. While the activity is not resumed, they and waiting-state changes
 * are queued in the BackgroundTaskFragment and dispatched again after onPostResume. onSetupState
 * must run first, because every other method reads the model it creates or restores.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ShowProgressDialog;
import com.telbelia.mpos.eventbus.TaskResultWithPayload;
import com.telbelia.mpos.helpers.EventDispatcher;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.fragment.BackgroundTaskFragment;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

public class TerminalUpdateActivity extends BaseActivity implements UpdateView {

    /**
     * Holds the whole screen state; it is saved under "model" in onSaveInstanceState and read back
     * in onSetupState, and fragments follow it through addListener rather than reading the
     * activity.
     */
    private UpdateState model;
    /**
     * Read from the intent, defaulting to 1048577; it is also the Handler code that finishes the
     * activity, and it is passed to the model, to the event dispatcher and to each
     * TerminalUpdateFragment created here.
     */
    private int terminalUpdateAction;
    /**
     * Cached so that every preparing-screen action uses one instance; resolveFragment fills it
     * when the container already holds one.
     */
    private PreparingUpdateFragment preparingFragment;
    private XPayExternalDevice paymentTerminal;
    private BackgroundTaskFragment backgroundEventsFragment;
    /**
     * Starts true, is set in onResume and cleared in onPause; while it is false, fragment actions,
     * transaction responses and waiting-state changes are queued in backgroundEventsFragment
     * instead of run.
     */
    private boolean resumed = true;
    /**
     * Rebuilt in each onPostResume and used in onPause to hand pending work to the receiver.
     */
    private EventDispatcher errorHelper;

    /**
     * terminalUpdateAction is also the message code that finishes the activity in onHandlerMessage.
     * A missing askForBtUpdate extra is read as true.
     */
    public static Intent newIntent(Context context, XPayExternalDevice paymentTerminal, boolean askForBtUpdate, int terminalUpdateAction) {
        Intent intent = new Intent(context, TerminalUpdateActivity.class);
        intent.putExtra("terminalUpdateAction", terminalUpdateAction);
        intent.putExtra("askForBtUpdate", askForBtUpdate);
        // onSetupState reads this back with getSerializableExtra and throws when it is absent.
        intent.putExtra("paymentTerminal", paymentTerminal);
        return intent;
    }

    @Override
    protected Object resolveFragment(Object existingFragment) {
        // A null argument means the container is empty, so a new PreparingUpdateFragment becomes
        // the first screen; an existing preparing fragment is cached, and any other fragment is
        // returned without caching.
        if (existingFragment == null) {
            existingFragment = preparingFragment = new PreparingUpdateFragment();
        } else if (existingFragment instanceof PreparingUpdateFragment) {
            preparingFragment = (PreparingUpdateFragment) existingFragment;
        }
        return existingFragment;
    }

    @Override
    public void performButtonAction(int action) {
        // Buttons are cleared before the code is queued, and the code is handled later in
        // onHandlerMessage; for example, 1048580 retries the Wi-Fi update with the password
        // already stored in the model.
        model.clearButtons();
        getMessageHandler().sendEmptyMessage(action);
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // A fresh start builds a new model, while a restore must find the parcel written in
        // onSaveInstanceState or the activity fails at once.
        if (savedInstanceState == null) {
            model = new UpdateState();
        } else {
            model = savedInstanceState.getParcelable("model");
            if (model == null) {
                throw new IllegalStateException("No model exists. savedInstanceState=" + savedInstanceState);
            }
        }

        boolean askForBtUpdate = getIntent().getBooleanExtra("askForBtUpdate", true);
        terminalUpdateAction = getIntent().getIntExtra("terminalUpdateAction", 1048577);
        // The model gets this message and code 1048579, which onHandlerMessage routes to
        // startBluetoothUpdate.
        Message sendClickEvent = getMessageHandler().obtainMessage(1048579);
        // The first argument tells the model whether this is a fresh start or a restore.
        model.setup(savedInstanceState == null, this, askForBtUpdate, sendClickEvent, terminalUpdateAction, 1048579);

        paymentTerminal = (XPayExternalDevice) getIntent().getSerializableExtra("paymentTerminal");

        if (paymentTerminal == null) {
            throw new IllegalStateException("No payment terminal type found in the intent");
        }
    }

    @Override
    public void onHandlerMessage(Message msg) {
        // terminalUpdateAction is checked first, so if an intent passes 1048579 as the action,
        // that message finishes the activity instead of starting the Bluetooth update.
        if (msg.what == terminalUpdateAction) {
            finish();
        } else if (msg.what == 1048579) {
            startBluetoothUpdate();
        } else if (msg.what == 1048580) {
            startWifiUpdate(model.getWifiPassword());
        } else if (msg.what == 1048581 || msg.what == 1048582) {
            startUpdateFlow(msg.what == 1048581);
        } else {
            super.onHandlerMessage(msg);
        }
    }

    @Override
    public void addListener(ModelListener<UpdateState> listener) {
        model.addListener(listener);
    }

    @Override
    public void startWifiUpdate(String wifiPassword) {
        // The password is stored before the busy check because a busy terminal records code
        // 1048580, and onHandlerMessage later retries with model.getWifiPassword().
        model.setWifiPassword(wifiPassword);
        if (isUpdateInProgress()) {
            model.showTerminalBusy(1048580);
            showPreparingUpdate();
        } else {
            String ssid = model.getSsid();
            // The SSID is set in selectWifiNetwork; reaching here without it throws.
            if (ssid == null) {
                throw new NullPointerException("selectedWifiSSID == null");
            }
            // An empty password is passed on as null: "" becomes null, while "abc" is kept.
            showUpdateInfo(TerminalUpdateFragment.newWifiInstance(terminalUpdateAction, false, ssid,
                    TextUtils.isEmpty(wifiPassword) ? null : wifiPassword));
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        onMessage(getMessageHandler().obtainMessage(terminalUpdateAction));
        onMessage(getMessageHandler().obtainMessage(1048579));
        onMessage(getMessageHandler().obtainMessage(1048580));
        onMessage(getMessageHandler().obtainMessage(1048581));
        onMessage(getMessageHandler().obtainMessage(1048582));

        // Registered here and unregistered in onDestroy; the @Subscribe methods get bus events
        // only between those two calls.
        EventBusHelper.register(this);

        // Found by tag so that a restored activity keeps the same task fragment and its queued
        // events instead of adding a second one.
        backgroundEventsFragment = (BackgroundTaskFragment) getSupportFragmentManager().findFragmentByTag("BackgroundEventsFragment");

        if (backgroundEventsFragment == null) {
            backgroundEventsFragment = new BackgroundTaskFragment();
            getSupportFragmentManager().beginTransaction().add(backgroundEventsFragment, "BackgroundEventsFragment").commit();
        }

        // Only a fresh start begins the task and checks the connection. Without a connected
        // terminal the model is told and no info request is sent; otherwise the flow starts with
        // fetchWifiNetworks false.
        if (savedInstanceState == null) {
            backgroundEventsFragment.startTask(getClass());

            if (ExternalDeviceMonitor.getInstance().getExternalDeviceState().status != XPayExternalDeviceStatus.CONNECTED) {
                model.onDeviceNotConnected();
            } else {
                startUpdateFlow(false);
            }
        }
    }

    @Override
    public void removeListener(ModelListener<UpdateState> listener) {
        model.removeListener(listener);
    }

    @Override
    public void selectWifiNetwork(String selectedWifiSSID) {
        // The SSID must be stored before the password screen appears, because startWifiUpdate
        // throws when it is null.
        model.setSsid(selectedWifiSSID);
        EventBusHelper.post(new ActivityActionHolder(new ShowWifiSettingsAction()));
    }

    @Override
    public void finish() {
        // The model's controller is reset on every path that closes the screen: the handler code,
        // back press, finishUpdate or the warning button.
        model.resetController();

        super.finish();

        // Passing 0 for both animations removes the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public ActionBar getSupportActionBar() {
        ActionBar actionBar = super.getSupportActionBar();
        // Callers never get null; when there is no action bar, a NoOpActionBar is returned.
        return actionBar != null ? actionBar : new NoOpActionBar();
    }

    @Override
    public void onBackPressed() {
        // In a cancellable state back closes the screen; otherwise it pops one fragment and tells
        // the model, but only when the model allows it. If neither holds, the press is ignored.
        if (model.isCancellable()) {
            finish();
        } else {
            if (model.canGoBack()) {
                getSupportFragmentManager().popBackStack();
                model.onGoingBack();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Subscribe
    public void onFragmentTransactionAction(ActivityActionHolder holder) {
        // Fragment transactions run only while resumed; otherwise the holder is queued and run
        // after onPostResume.
        if (resumed) {
            holder.perform(this);
        } else {
            backgroundEventsFragment.addEvent(holder);
        }
    }

    @Subscribe
    public void onNotificationTransactionRequestRefused(ArpMessageEvent arpMessageEvent) {
        // A matching event is answered with an empty info response, so the waiting state is
        // cleared along the same path as a real reply.
        if (arpMessageEvent.getMessage().getTransactionType() == XPayTransactionType.CHECK_TERMINAL_INFORMATION) {
            onTransactionTerminalInfoResponse(new XPayTransactionTerminalInfoResponse());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called before resumed is cleared, while the dispatcher from the last onPostResume is
        // still current.
        errorHelper.sendToReceiver();
        resumed = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after onResume, so resumed is already true when queued events are dispatched and
        // they execute instead of being queued again.
        errorHelper = new EventDispatcher(backgroundEventsFragment, this);
        errorHelper.dispatchEvents(getFragmentHelper(), getString(R.string.error_occurred), terminalUpdateAction, new Object[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
    }

    @Subscribe
    public void onShowProgressDialog(ShowProgressDialog dialog) {
        model.updateTexts(dialog.title, dialog.message);
    }

    @Subscribe
    public void onTaskFinished(TaskResultWithPayload result) {
        Log2.debug("BaseActivity", describeResumedState() + " got UpdateRequestTaskFinished: " + result);
        model.updateFromTask(result);
        // The warning screen goes through the bus, so the resumed check in
        // onFragmentTransactionAction applies to it as well.
        if (model.isWaitingForTerminal()) {
            EventBusHelper.post(new ActivityActionHolder(new ShowWifiWarningAction()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a cancellable state, touches skip the base handling and return false.
        if (model.isCancellable()) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Subscribe
    public void onTransactionResponse(XPayTransactionResponse response) {
        Log2.debug("BaseActivity", describeResumedState() + " got XPayTransactionResponse: " + response);
        // Unlike terminal-info responses, transaction responses are queued while not resumed and
        // handled later.
        if (resumed) {
            model.handleTransactionError(response);
            setWaitingForBus(false);
        } else {
            backgroundEventsFragment.addEvent(response);
        }
    }

    @Subscribe
    public void onTransactionTerminalInfoResponse(XPayTransactionTerminalInfoResponse response) {
        Log2.debug("BaseActivity", describeResumedState() + " got XPayTransactionTerminalInfoResponse: " + response);
        model.handleTerminalInfo(response);
        // After the info is stored, a model still choosing a method shows the method choice when
        // Wi-Fi update is enabled, or else asks to start at once; the waiting state is cleared
        // either way.
        if (model.isSelectingUpdateMethod()) {
            if (model.isWifiUpdateEnabled()) {
                EventBusHelper.post(new ActivityActionHolder(new ShowUpdateMethodAction()));
            } else {
                model.askToStartUpdate();
            }
        }
        setWaitingForBus(false);
    }

    @Override
    public void startBluetoothUpdate() {
        // A busy terminal records 1048579, so onHandlerMessage can later route back here, and the
        // preparing screen is shown meanwhile.
        if (isUpdateInProgress()) {
            model.showTerminalBusy(1048579);
            showPreparingUpdate();
        } else {
            showUpdateInfo(TerminalUpdateFragment.newInstance(terminalUpdateAction, false));
        }
    }

    @Override
    public void finishUpdate() {
        finish();
    }

    private void showUpdateInfo(TerminalUpdateFragment updateInfo) {
        // The order is: the model enters the update process, the wait task starts, and then the
        // screen change is posted.
        model.startUpdateProcess();
        setWaitingForBus(true);
        EventBusHelper.post(new ActivityActionHolder(new ShowUpdateInfoAction(updateInfo)));
    }

    private void setWaitingForBus(boolean waiting) {
        Log2.debug("BaseActivity", "setWaitingForBusMessage -- " + waiting + " when " + (resumed ? "" : "not ") + "resumed");
        // When not resumed, the change is queued as a WaitingStateAction, so startTask and reset
        // touch the fragment only while resumed.
        if (resumed) {
            if (waiting) {
                backgroundEventsFragment.startTask(getClass());
            } else {
                backgroundEventsFragment.reset();
            }
        } else {
            backgroundEventsFragment.addEvent(new ActivityActionHolder(new WaitingStateAction(waiting)));
        }
    }

    private void startUpdateFlow(boolean fetchWifiNetworks) {
        if (isUpdateInProgress()) {
            // The busy code depends on the flag: true records 1048581, which onHandlerMessage
            // turns back into startUpdateFlow(true).
            model.showTerminalBusy(fetchWifiNetworks ? 1048581 : 1048582);
            showPreparingUpdate();
        } else {
            model.setFetchingWifiNetworks(fetchWifiNetworks);
            setWaitingForBus(true);
            // Without a network fetch, the container is replaced by the preparing screen with no
            // back-stack entry; with a fetch, the SSID list is pushed unless it is already
            // showing, so refreshes do not stack copies.
            if (!fetchWifiNetworks) {
                EventBusHelper.post(new ActivityActionHolder(new ReplaceWithPreparingAction()));
            } else if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectWifiSSIDFragment)) {
                EventBusHelper.post(new ActivityActionHolder(new ShowWifiSsidSelectionAction()));
            }
            // Posted last, after the screen and the waiting state are set;
            // onTransactionTerminalInfoResponse clears that waiting state.
            EventBusHelper.post(new XPayTransactionTerminalInfoRequest(fetchWifiNetworks));
        }
    }

    private String describeResumedState() {
        return "When this activity is " + (resumed ? "" : "not ") + "resumed";
    }

    @Override
    public void refreshWifiNetworks() {
        startUpdateFlow(true);
    }

    @Override
    public void startWifiSelection() {
        startUpdateFlow(true);
    }

    private boolean isUpdateInProgress() {
        // Busy state comes from the shared ExternalDeviceMonitor rather than from the model, so it
        // reflects the terminal at the moment of the call.
        return ExternalDeviceMonitor.getInstance().isTerminalBusy();
    }

    private void showPreparingUpdate() {
        EventBusHelper.post(new ActivityActionHolder(new ShowPreparingUpdateAction()));
    }

    /**
     * Wraps every screen change in one bus event type, so onFragmentTransactionAction receives all
     * of them and can run or queue each one.
     */
    private static class ActivityActionHolder {

        private final ActivityAction action;

        ActivityActionHolder(ActivityAction action) {
            this.action = action;
        }

        void perform(TerminalUpdateActivity activity) {
            action.perform(activity);
        }
    }

    private interface ActivityAction {

        void perform(TerminalUpdateActivity activity);
    }

    private Fragment getPreparingFragment() {
        // Created on first use and then reused; ShowPreparingUpdateAction compares against this
        // instance to detect that it is already in the container.
        if (preparingFragment == null) {
            preparingFragment = new PreparingUpdateFragment();
        }
        return preparingFragment;
    }

    private static class ShowUpdateInfoAction implements ActivityAction {

        private final TerminalUpdateFragment updateInfo;

        ShowUpdateInfoAction(TerminalUpdateFragment updateInfo) {
            this.updateInfo = updateInfo;
        }

        @Override
        public void perform(TerminalUpdateActivity activity) {
            // The update fragment is added with no container, so it has no view here, and the
            // preparing screen replaces the container in the same commit without a back-stack
            // entry.
            activity.getSupportFragmentManager().beginTransaction().add(updateInfo, null).replace(R.id.fragment_container, activity.getPreparingFragment(), null).commit();
        }
    }

    private static class ShowPreparingUpdateAction implements ActivityAction {

        @Override
        public void perform(TerminalUpdateActivity activity) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment fragment = activity.getPreparingFragment();
            if (fragmentManager.findFragmentById(R.id.fragment_container) == fragment) {
                // already there, don't perform this transaction twice
                return;
            }
            // Added to the back stack, so onBackPressed can pop it when the model allows.
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private static class ReplaceWithPreparingAction implements ActivityAction {

        @Override
        public void perform(TerminalUpdateActivity activity) {
            // Unlike ShowPreparingUpdateAction, there is no animation and no back-stack entry, so
            // back does not return to the previous screen.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, activity.getPreparingFragment()).commit();
        }
    }

    private static class ShowWifiSettingsAction implements ActivityAction {

        @Override
        public void perform(TerminalUpdateActivity activity) {
            // A new password fragment each time; the back-stack entry lets back return to the
            // screen that was there before.
            activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fragment_container, new WifiSettingsFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    private static class ShowWifiSsidSelectionAction implements ActivityAction {

        @Override
        public void perform(TerminalUpdateActivity activity) {
            // No custom animations here, unlike the other pushed screens.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SelectWifiSSIDFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    private static class ShowWifiWarningAction implements ActivityAction {

        @Override
        public void perform(TerminalUpdateActivity activity) {
            // Pushed with a back-stack entry; from onTaskFinished this runs only when the model is
            // waiting for the terminal.
            activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fragment_container, new WifiWarningMessageFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    private static class ShowUpdateMethodAction implements ActivityAction {

        @Override
        public void perform(TerminalUpdateActivity activity) {
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fragment_container, new SelectUpdateMethodFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    private static class WaitingStateAction implements ActivityAction {

        private final boolean waiting;

        WaitingStateAction(boolean waiting) {
            this.waiting = waiting;
        }

        @Override
        public void perform(TerminalUpdateActivity activity) {
            // Goes back through setWaitingForBus so resumed is checked again when the action
            // runs.
            activity.setWaitingForBus(waiting);
        }
    }
}
