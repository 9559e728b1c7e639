/*
 * Holds the state of the terminal update screen as a stack of UpdateProcessStep values plus texts,
 * buttons and Wi-Fi data, and tells its listeners when these change. Terminal info responses are
 * routed by the step on top of the stack: the first response decides whether the user picks an
 * update method or is asked to start, and the second fills the list of Wi-Fi networks. Back
 * navigation pops the stack, and the step below the top decides whether a busy terminal screen can
 * be cancelled or left. setup() must be called before any method that reads strings from the
 * context, and parcelling keeps the visible state but not the context, the actions or the
 * completion message. After a task result, a deadline is scheduled that makes an in-progress
 * update cancellable.
 */
package com.telbelia.mpos.update;

import static com.telbelia.mpos.update.UpdateProcessStep.CONFIGURING_WIFI_PASSWORD;
import static com.telbelia.mpos.update.UpdateProcessStep.GETTING_TERMINAL_INFO_AVAILABLE_WIFI_NETWORKS;
import static com.telbelia.mpos.update.UpdateProcessStep.GETTING_TERMINAL_INFO_WIFI_UPDATE_ENABLED;
import static com.telbelia.mpos.update.UpdateProcessStep.TERMINAL_IS_BUSY;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.eventbus.ShowMessageDialog;
import com.telbelia.mpos.eventbus.TaskResultWithPayload;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

class UpdateState extends ObservableModel {

    private static final String TAG = Log2.shortTagOf(UpdateState.class);

    /**
     * Never empty after construction: it starts with one step, and pop() is the only removal, so
     * popping the last step leaves an empty list that makes peek() and push() throw
     * NoSuchElementException.
     */
    private static class UpdateStepStack implements Parcelable {
        private final LinkedList<UpdateProcessStep> steps = new LinkedList<>();

        UpdateStepStack(UpdateProcessStep initialStep) {
            steps.add(initialStep);
        }

        /**
         * Reads a count and then that many enum ordinals, so it relies on UpdateProcessStep
         * keeping the same order between writing and reading.
         */
        UpdateStepStack(Parcel in) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                int value = in.readInt();
                steps.add(UpdateProcessStep.values()[value]);
            }
        }

        void pop() {
            steps.removeLast();
        }

        void push(UpdateProcessStep step) {
            // Pushing the step already on top does nothing. For example, pushing
            // CONFIGURING_WIFI_PASSWORD from both setSsid and setWifiPassword leaves it on the
            // stack only once.
            if (steps.getLast() != step) {
                steps.add(step);
            }
        }

        UpdateProcessStep peek() {
            return steps.getLast();
        }

        /**
         * Returns the step just below the top, and throws when only one step is stored. With
         * [WIFI_UPDATE_ENABLED, TERMINAL_IS_BUSY] it returns WIFI_UPDATE_ENABLED.
         */
        UpdateProcessStep previous() {
            int index = steps.size() - 2;
            if (index < 0) {
                throw new IndexOutOfBoundsException("No previous state saved, size=" + steps.size() + ", saved steps: " + steps);
            }
            return steps.get(index);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "UpdateStepStack{" +
                    "stepsStack=" + steps +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as the size followed by the ordinals, which is the format the Parcel
            // constructor above reads.
            dest.writeInt(steps.size());
            for (UpdateProcessStep step : steps) {
                dest.writeInt(step.ordinal());
            }
        }

        public static final Creator<UpdateStepStack> CREATOR = new Creator<UpdateStepStack>() {
            public UpdateStepStack createFromParcel(Parcel in) {
                return new UpdateStepStack(in);
            }

            public UpdateStepStack[] newArray(int size) {
                return new UpdateStepStack[size];
            }
        };
    }

    /**
     * Holds the values from a successful terminal info response: the first field is filled from
     * getWifiMacAddress() and the list is copied, so later changes to the caller's list do not
     * show here.
     */
    private static class WifiNetworks implements Parcelable {
        private final String ssid;
        private final ArrayList<String> availableNetworks;

        WifiNetworks(String ssid, List<String> availableNetworks) {
            this.ssid = ssid;
            this.availableNetworks = new ArrayList<>(availableNetworks);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ssid);
            dest.writeStringList(availableNetworks);
        }

        public static final Creator<WifiNetworks> CREATOR = new Creator<WifiNetworks>() {
            public WifiNetworks createFromParcel(Parcel in) {
                return new WifiNetworks(in.readString(), in.createStringArrayList());
            }

            public WifiNetworks[] newArray(int size) {
                return new WifiNetworks[size];
            }
        };
    }

    public static final Creator<UpdateState> CREATOR = new Creator<UpdateState>() {
        @Override
        public UpdateState createFromParcel(Parcel in) {
            return new UpdateState(in);
        }

        @Override
        public UpdateState[] newArray(int size) {
            return new UpdateState[size];
        }
    };

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * object, and deadline callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * The context, interactive flag, completion message and both action ids are set only in
     * setup() and are not written to the parcel, so an object rebuilt from a parcel needs setup()
     * again before it can load strings or send the message.
     */
    private Context context;
    private int doneAction;
    private int yesAction;
    private boolean interactive;
    private Message completionMessage;
    private ButtonState buttons;
    private String title = "";
    private String description;
    private boolean wifiUpdateEnabled;
    private boolean wifiNetworksAvailable;
    private WifiNetworks wifiNetworks;
    private String ssid;
    private String wifiPassword;
    private String updateMessage;
    private UpdateStepStack steps = new UpdateStepStack(GETTING_TERMINAL_INFO_WIFI_UPDATE_ENABLED);

    /**
     * Wall-clock time in milliseconds. A value of 0 means no deadline has been set, and
     * isDeadlineReached() then always returns false.
     */
    private long deadline;

    UpdateState() {
    }


    private void scheduleDeadline() {
        // The extra 500 ms makes the callback run after isDeadlineReached() turns true. With a
        // deadline of now + 5000 the delay is 5500 ms. With no deadline set, the result is
        // negative, so the callback is due at once.
        long postTime = deadline - System.currentTimeMillis() + 500; // Give some extra buffer
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDeadlineReached();
            }
        }, postTime);
    }

    /**
     * Only notifies listeners, which then read isDeadlineReached() and isCancellable() to see the
     * new state.
     */
    private void onDeadlineReached() {
        notifyListeners();
    }

    /**
     * A failed info request is treated like a terminal without Wi-Fi update, so the user is asked
     * to start a regular update.
     */
    private void handleWifiUpdateEnabledInfo(XPayTransactionTerminalInfoResponse info) {
        if (!info.isSuccess()) {
            askToStartUpdate();
        } else {
            wifiUpdateEnabled = info.isWifiUpdateEnabled();
            if (wifiUpdateEnabled) {
                steps.push(UpdateProcessStep.SELECTING_UPDATE_METHOD);
            } else {
                askToStartUpdate();
            }
            // Reached only on success. In the failure branch, listeners are told only when
            // askToStartUpdate runs in interactive mode.
            notifyListeners();
        }
    }

    void askToStartUpdate() {
        if (interactive) {
            steps.push(UpdateProcessStep.ASKING_FOR_PERFORMING_UPDATE);
            description = context.getString(R.string.terminal_update_ask_to_start_old);
            title = "";
            // "No" leads to doneAction and "Yes" to yesAction, both given in setup().
            buttons = new ButtonState(R.string.no, doneAction, R.string.yes, yesAction);
            notifyListeners();
        } else { // not interactive: send the completion message right away
            // Message.obtain copies the stored message, so completionMessage itself is never sent
            // and stays available for another send.
            Message.obtain(completionMessage).sendToTarget();
        }
    }

    /**
     * Both branches move to SELECTING_WIFI_SSID. When the fetch fails or returns no Wi-Fi info,
     * the same step shows the fetch-failed text and wifiNetworks stays null.
     */
    private void handleAvailableWifiNetworks(XPayTransactionTerminalInfoResponse info) {
        if (info.isSuccess()) {
            wifiNetworksAvailable = info.hasWifiInfo();
            steps.push(UpdateProcessStep.SELECTING_WIFI_SSID);
            if (wifiNetworksAvailable) {
                wifiNetworks = new WifiNetworks(info.getWifiMacAddress(), info.getAvailableWifiNetworks());
            } else {
                wifiNetworks = null;
                setWifiFetchFailed();
            }
        } else {
            wifiNetworksAvailable = false;
            wifiNetworks = null;
            steps.push(UpdateProcessStep.SELECTING_WIFI_SSID);
            setWifiFetchFailed();
        }
        notifyListeners();
    }

    private void setWifiFetchFailed() {
        description = context.getString(R.string.terminal_update_fetching_wifi_networks_failed);
        title = "";
    }

    /**
     * Uses steps.previous(), so it throws IndexOutOfBoundsException when only one step is stored.
     * It is called only when TERMINAL_IS_BUSY is on top.
     */
    private boolean isAskingForPerformingUpdate() {
        return steps.previous() == UpdateProcessStep.ASKING_FOR_PERFORMING_UPDATE;
    }

    private boolean isGettingWifiUpdateEnabled() {
        return steps.previous() == UpdateProcessStep.GETTING_TERMINAL_INFO_WIFI_UPDATE_ENABLED;
    }

    /**
     * Does not notify listeners itself. handleTransactionError notifies right after calling it.
     */
    private void setDeviceNotConnected() {
        steps.push(UpdateProcessStep.UPDATE_REQUEST_FAILED);
        description = context.getString(R.string.external_device_not_connected);
        title = "";
        buttons = new ButtonState(R.string.ok, doneAction, 0, 0);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    private UpdateState(Parcel in) {
        title = in.readString();
        description = in.readString();
        wifiUpdateEnabled = in.readByte() != 0;
        wifiNetworksAvailable = in.readByte() != 0;
        wifiNetworks = in.readParcelable(WifiNetworks.class.getClassLoader());
        ssid = in.readString();
        wifiPassword = in.readString();
        steps = in.readParcelable(UpdateStepStack.class.getClassLoader());
        updateMessage = in.readString();
        deadline = in.readLong();
        buttons = in.readParcelable(ButtonState.class.getClassLoader());
    }

    boolean areWifiNetworksAvailable() {
        return wifiNetworksAvailable;
    }

    void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
        steps.push(CONFIGURING_WIFI_PASSWORD);

    }

    void setSsid(String ssid) {
        this.ssid = ssid;
        steps.push(CONFIGURING_WIFI_PASSWORD);
    }

    /**
     * Each of the four checks sets change only when its value differs, so a repeated call with the
     * same argument sends no notification. Passing false moves back to the preparation step and
     * its texts.
     */
    void setFetchingWifiNetworks(boolean fetchingWifiNetworks) {
        UpdateProcessStep newState = fetchingWifiNetworks ? GETTING_TERMINAL_INFO_AVAILABLE_WIFI_NETWORKS : GETTING_TERMINAL_INFO_WIFI_UPDATE_ENABLED;
        boolean change = false;
        if (steps.peek() != newState) {
            steps.push(newState);
            change = true;
        }
        String description = context.getString(fetchingWifiNetworks ? R.string.terminal_update_fetching_wifi_networks : R.string
                .terminal_update_preparation);
        if (!TextUtils.equals(description, this.description)) {
            change = true;
            this.description = description;
        }

        String title = context.getString(R.string.please_wait);
        if (!TextUtils.equals(title, this.title)) {
            change = true;
            this.title = title;
        }

        // Any buttons are removed while waiting, because the terminal reply will decide the next
        // screen.
        if (buttons != null) {
            change = true;
            buttons = null;
        }

        if (change) {
            notifyListeners();
        }
    }

    /**
     * TextUtils.equals compares CharSequence contents, so passing the same text again sends no
     * notification.
     */
    void updateTexts(CharSequence title, CharSequence description) {
        boolean change = false;
        if (!TextUtils.equals(title, this.title)) {
            this.title = StringUtils.toStringSafe(title, false);
            change = true;
        }
        if (!TextUtils.equals(description, this.description)) {
            this.description = StringUtils.toStringSafe(description, false);
            change = true;
        }
        if (change) {
            notifyListeners();
        }
    }

    /**
     * showPreparation sets the waiting texts and schedules the deadline callback. When no deadline
     * has been set yet, that callback is due at once and only notifies listeners.
     */
    public void setup(boolean showPreparation, Context context, boolean interactive, Message completionMessage, int doneAction, int yesAction) {
        this.context = context;
        this.interactive = interactive;
        this.completionMessage = completionMessage;
        this.doneAction = doneAction;
        this.yesAction = yesAction;

        if (showPreparation) {
            description = context.getString(R.string.terminal_update_preparation);
            title = context.getString(R.string.please_wait);
            scheduleDeadline();
        }
    }

    /**
     * The step on top decides how a response is read, so the same event means "is Wi-Fi update
     * enabled" first and "which networks are there" after setFetchingWifiNetworks(true).
     */
    void handleTerminalInfo(XPayTransactionTerminalInfoResponse info) {
        switch (steps.peek()) {
            case GETTING_TERMINAL_INFO_WIFI_UPDATE_ENABLED:
                handleWifiUpdateEnabledInfo(info);
                break;
            case GETTING_TERMINAL_INFO_AVAILABLE_WIFI_NETWORKS:
                handleAvailableWifiNetworks(info);
                break;
            default:
                Log2.warn(TAG,
                        "onTransactionTerminalInfoResponse called when current step was " + steps + ". XPayTransactionTerminalInfoResponse:" +
                                " " + info);
        }
    }

    @Subscribe
    public void onNotificationTransactionRequestRefused(ArpMessageEvent communicationEvent) {
        XPayTransactionResponse xPayTransactionResponse = new XPayTransactionResponse(communicationEvent.getMessage().getTransactionType());
        // A refused request is treated as a declined response
        xPayTransactionResponse.transactionState = XPayTransactionState.DECLINED;
        handleTransactionError(xPayTransactionResponse);
    }

    /**
     * A response code of exactly 0 is ignored. A null or any other code moves to
     * UPDATE_REQUEST_FAILED with the not-connected text, so a refused request built without
     * setting a code ends up there too.
     */
    void handleTransactionError(XPayTransactionResponse response) {
        // null-safe comparison
        if (!com.google.common.base.Objects.equal(response.responseCode, 0)) {
            setDeviceNotConnected();
            notifyListeners();
        }
    }

    String getAvailableSsid() {
        if (wifiNetworks == null) {
            throw new IllegalStateException("No wifi information available. Check with #areWifiNetworksAvailable() first");
        }
        return wifiNetworks.ssid;
    }

    List<String> getAvailableWifiNetworks() {
        if (wifiNetworks == null) {
            throw new IllegalStateException("No wifi information available. Check with #areWifiNetworksAvailable() first");
        }
        // Returns a read-only view of the stored list, so callers cannot add or remove networks.
        return Collections.unmodifiableList(wifiNetworks.availableNetworks);
    }

    /**
     * Does the same work as setDeviceNotConnected() and also notifies listeners.
     */
    void onDeviceNotConnected() {
        steps.push(UpdateProcessStep.UPDATE_REQUEST_FAILED);
        description = context.getString(R.string.external_device_not_connected);
        title = "";
        buttons = new ButtonState(R.string.ok, doneAction, 0, 0);
        notifyListeners();
    }

    String getSsid() {
        return ssid;
    }

    String getWifiPassword() {
        return wifiPassword;
    }

    /**
     * Pops only the top step. Texts and buttons are not restored, so the caller must set them for
     * the step now on top.
     */
    void onGoingBack() {
        if (!canGoBack()) {
            throw new IllegalStateException("#onGoingBack() called when cannot go back. Current step=" + steps);
        }
        steps.pop();
    }

    boolean isWaitingForTerminal() {
        UpdateProcessStep step = steps.peek();

        return (step == GETTING_TERMINAL_INFO_WIFI_UPDATE_ENABLED) ||
                (step == GETTING_TERMINAL_INFO_AVAILABLE_WIFI_NETWORKS) ||
                step == UpdateProcessStep.UPDATE_IN_PROCESS;
    }

    String getDescription() {
        return description;
    }

    String getTitle() {
        return title;
    }

    /**
     * A busy terminal can be cancelled only when it was reached from the first info request or
     * from the start question. Since && binds tighter than ||, UPDATE_IN_PROCESS counts only after
     * the deadline has passed.
     */
    boolean isCancellable() {
        UpdateProcessStep step = steps.peek();
        if (step == TERMINAL_IS_BUSY && (isGettingWifiUpdateEnabled() || isAskingForPerformingUpdate())) {
            return true;
        }
        return step == UpdateProcessStep.SELECTING_UPDATE_METHOD
                || step == UpdateProcessStep.UPDATE_REQUEST_FAILED
                || step == UpdateProcessStep.ASKING_FOR_PERFORMING_UPDATE
                || (step == UpdateProcessStep.UPDATE_IN_PROCESS) && isDeadlineReached();
    }

    /**
     * The reverse of the busy case in isCancellable: a busy screen reached from any other step
     * goes back instead of being cancelled, and only the two Wi-Fi input steps can also go back.
     */
    boolean canGoBack() {
        UpdateProcessStep step = steps.peek();
        if (step == TERMINAL_IS_BUSY) {
            return !isGettingWifiUpdateEnabled() && !isAskingForPerformingUpdate();
        }
        return step == UpdateProcessStep.CONFIGURING_WIFI_PASSWORD || step == UpdateProcessStep.SELECTING_WIFI_SSID;
    }

    /**
     * Does not notify listeners, so the caller must do so or change state again afterwards.
     */
    void startUpdateProcess() {
        steps.push(UpdateProcessStep.UPDATE_IN_PROCESS);
        buttons = null;
        description = "";
        title = context.getString(R.string.terminal_update_starting);
    }

    boolean isAtUpdateMethodSelection() {
        return steps.peek() == UpdateProcessStep.SELECTING_UPDATE_METHOD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeByte((byte) (wifiUpdateEnabled ? 1 : 0));
        dest.writeByte((byte) (wifiNetworksAvailable ? 1 : 0));
        dest.writeParcelable(wifiNetworks, flags);
        dest.writeString(ssid);
        dest.writeString(wifiPassword);
        dest.writeParcelable(steps, flags);
        dest.writeString(updateMessage);
        dest.writeLong(deadline);
        dest.writeParcelable(buttons, flags);
    }

    boolean isDeadlineReached() {
        return deadline != 0 && System.currentTimeMillis() >= deadline;
    }

    void updateFromTask(TaskResultWithPayload task) {
        ShowMessageDialog dialog = (ShowMessageDialog) task.payload;
        updateMessage = StringUtils.toStringSafe(dialog.message, false);
        // After a failed request the deadline is now, so the screen can be closed at once.
        // Otherwise closing waits 5000 ms, and the callback fires at 5500 ms.
        int timeoutMs = steps.peek() == UpdateProcessStep.UPDATE_REQUEST_FAILED ? 0 : 5000;
        // no delay after a failed request
        deadline = System.currentTimeMillis() + timeoutMs;
        scheduleDeadline();
    }

    void resetController() {
        ExternalTerminalController controller = ExternalTerminalController.getInstance();
        // Only turns keep-awake off when it is on, so calling this again has no further effect.
        if (controller.isKeepAwake()) {
            controller.setKeepAwake(false);
        }
    }

    String getUpdateMessage() {
        return updateMessage;
    }

    void showTerminalBusy(int tryAgainActionId) {
        // This step can be reached repeatedly, so only push it when it's not already on top
        boolean change = false;
        if (steps.peek() != TERMINAL_IS_BUSY) {
            steps.push(TERMINAL_IS_BUSY);
            change = true;
        }
        String title = context.getString(R.string.terminal_busy);
        if (!TextUtils.equals(title, this.title)) {
            this.title = StringUtils.toStringSafe(title, false);
            change = true;
        }
        String description = context.getString(R.string.terminal_busy_description);
        if (!TextUtils.equals(description, this.description)) {
            this.description = StringUtils.toStringSafe(description, false);
            change = true;
        }

        // The comparison with the current buttons uses ButtonState's own equality, which decides
        // whether a repeated busy reply sends another notification.
        ButtonState newButtonState = new ButtonState(R.string.try_again, tryAgainActionId, 0, 0);
        if (!com.google.common.base.Objects.equal(buttons, newButtonState)) {
            change = true;
            buttons = newButtonState;
        }

        if (change) {
            notifyListeners();
        }
    }

    void clearButtons() {
        buttons = null;
    }

    boolean hasButtons() {
        return buttons != null;
    }

    /**
     * Callers must check hasButtons() first. A null value throws here instead of being returned.
     */
    ButtonState getButtons() {
        if (buttons == null) {
            throw new IllegalStateException("Buttons are null. Call #hasButtons first to check that");
        }
        return buttons;
    }

    public UpdateState self() {
        return this;
    }

    /**
     * Returns this same mutable object rather than a copy, so listeners see any later changes made
     * to it.
     */
    @Override
    public UpdateState snapshot() {
        return self();
    }

    boolean isSelectingUpdateMethod() {
        return steps.peek() == UpdateProcessStep.SELECTING_UPDATE_METHOD;
    }

    boolean isWifiUpdateEnabled() {
        return wifiUpdateEnabled;
    }

}
