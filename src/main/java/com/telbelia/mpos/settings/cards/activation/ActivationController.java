/*
 * Runs an activation or a revert as a FIFO queue of task bundles built by one of two scenarios. It
 * starts the head task and waits for that task's ActivationSuccess or ActivationError event on the
 * event bus. Each handler checks that the event's task is still queued, closes it, and updates the
 * shared flags and saved results. It then removes the task so the next one starts. When the queue
 * empties it posts either an ActivationContext or an ActivationFailResult, while a fatal task
 * error posts an ActivationFailResult at once. start registers the controller on the bus and
 * unregister detaches it.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.NetworkInfo;
import android.view.View;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.settings.cards.activation.DeviceActivator.ActivationCanceledEvent;
import com.telbelia.mpos.settings.cards.activation.DeviceActivator.ActivationView;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import securetrading.mpos.trust.R;

class ActivationController {

    private final String tag = Log2.shortTagOf(getClass());
    /**
     * Supplies the task list for start and the target device named in the final events.
     */
    private final ActivationScenario activationScenario;
    /**
     * Supplies the task list for startRevert and the current device used in log messages.
     */
    private final ActivationScenario revertScenario;
    /**
     * Becomes the action code of the dialog's cancel button when an activation starts.
     */
    private final int cancelCode;
    private final ActivationView view;
    private final ActivationDialogs dialogs;
    private final XPayExternalDevice device;

    /**
     * The head entry is the running task; it stays queued until its result or error arrives, so
     * indexOfTask can still find it then.
     */
    private List<ActivationTaskBundle> tasks; // FIFO queue of ActivationTask-s

    // variables to store results of successful activation tasks (after last task/all tasks finishes)
    private Transaction transaction;
    /**
     * Both saved results are overwritten by any later task that carries a non-null value and are
     * never cleared back to null.
     */
    private NetworkInfo networkInfo;
    /**
     * Set only when a ConnectionTestTask succeeds; it is passed on as the restart flag of the
     * ActivationContext.
     */
    private boolean hostTestDone;

    private boolean activationDone; // there was successful activation task
    private boolean bluetoothRestarted; // bluetooth was restarted (once per activation)
    private boolean revert; // the activation is really a revert
    private boolean cancelled; // activation/revert cancel by user

    ActivationController(
            XPayExternalDevice device, ActivationScenario activationScenario, ActivationScenario revertScenario,
            int cancelCode, ActivationView view, ActivationDialogs dialogs) {
        this.activationScenario = activationScenario;
        this.revertScenario = revertScenario;
        this.cancelCode = cancelCode;
        this.view = view;
        this.dialogs = dialogs;
        this.device = device;

        // Starts as an empty list so cancel and indexOfTask work even before start builds the real
        // queue.
        tasks = new ArrayList<>();
    }

    // CLOSE CURRENT TASK ---------------------------------------------------------------------------------------------

    private void closeTask(ActivationTask task) {
        // A failing close is ignored so the queue still advances to the next task.
        try {
            task.close();
        } catch (IOException ignored) {
        }
    }

    // MANAGE TASKS ---------------------------------------------------------------------------------------------------

    // Starts next task, or posts the final result when no task is left.
    private void advance(boolean cantBeDone) {
        // An empty queue ends the flow; otherwise the head is started and the method returns
        // without waiting.
        if (tasks.isEmpty()) {
            Object event;
            // cantBeDone is false only when called from start, so a failure event comes only when
            // the scenario returned no tasks; for example, an empty list from
            // createActivationTasks with activationDone false posts the not-bound
            // ActivationFailResult.
            if (cantBeDone || activationDone) {
                Log2.debug(tag, "No more tasks to do → " + (
                        revert ? "reverting to " + revertScenario.getCurrentDevice() : "activation of " + activationScenario.getTargetDevice())
                        + " FINISHED SUCCESSFULLY");
                // The activation target is reported even when this was a revert.
                event = new ActivationContext(
                        this,
                        activationScenario.getTargetDevice(), // device is successfully bound
                        hostTestDone, transaction, networkInfo);
            } else {
                Log2.debug(tag, "No task registered. Looks like " + activationScenario.getTargetDevice() + " is not bound.");
                event = new ActivationFailResult(this, activationScenario.getTargetDevice(),
                                                 SmartPosApp.getContext().getString(R.string.external_device_not_bound));
            }
            EventBusHelper.post(event);
        } else {
            // The head is started but not removed here; removeTask drops it later once its event
            // is handled.
            ActivationTaskBundle nextTask = tasks.get(0);
            Log2.debug(tag, "Starting task '" + nextTask + "'. " + nextTask.getDescription());
            nextTask.start();
        }
    }

    // Removes task and starts the next one
    private void removeTask(ActivationTask task) {
        // Matching is by object identity, so only the exact task instance queued by this
        // controller is found.
        int taskIdx = indexOfTask(task);
        if (taskIdx < 0) {
            Log2.warn(tag, "ActivationTask " + task + " not found in tasks " + tasks);
        } else {
            tasks.remove(taskIdx);
            // Passing true means that once this removal empties the queue, an ActivationContext is
            // posted whatever activationDone is.
            advance(true);
        }
    }

    // Returns index in FIFO of task
    private int indexOfTask(ActivationTask task) {
        for (int i = 0; i < tasks.size(); i++) {
            ActivationTaskBundle t = tasks.get(i);
            if (t.matches(task)) {
                return i;
            }
        }
        return -1;
    }

    // Removes tasks which are only needed for a bluetooth restart
    private void removeBluetoothTasks() {
        // Removes entries through the iterator so the list can shrink during the walk without a
        // ConcurrentModificationException.
        Iterator<ActivationTaskBundle> it = tasks.iterator();
        while (it.hasNext()) {
            ActivationTaskBundle task = it.next();
            if (task.isPartOfBluetoothRestart()) {
                it.remove();
            }
        }
    }

    // REACT TO ACTIVATION STATE --------------------------------------------------------------------------------------

    void start() {
        // The new queue replaces any earlier one, and the flags are reset before the first task
        // runs.
        tasks = activationScenario.createActivationTasks(device);
        revert = false;
        activationDone = false;
        dialogs.createDialog(cancelCode, R.string.external_device_init_services);
        view.showProgress();
        // Registers before advance so the first task's result event reaches this controller.
        EventBusHelper.register(this);

        Log2.debug(tag, "Starting activation of " + activationScenario.getTargetDevice() + ". "
                + (revertScenario.getCurrentDevice() != null
                ? "Current device is " + revertScenario.getCurrentDevice()
                : "No terminal has been activated yet")
        );
        advance(false);
    }

    /**
     * Reports the activation outcome, adding the response code only if a transaction was saved and
     * the network type only if network info was saved.
     */
    void logAnalytics(Context context) {
        try {
            GoogleAnalyticsEvents.logTerminalActivation(
                    context,
                    device,
                    activationDone,
                    transaction == null ? null : transaction.getResponseCode(),
                    networkInfo != null ? networkInfo.getTypeName() : null
            );
        } catch (NullPointerException ignored) {
        }
    }

    void startRevert(
            XPayExternalDevice targetDevice, XPayExternalDevice currentDevice) {
        // Replaces the activation queue; the revert runs in the same controller and its events go
        // through the same handlers.
        tasks = revertScenario.createRevertTasks(targetDevice, currentDevice);
        revert = true;
        activationDone = false;
        Log2.debug(tag, null != revertScenario.getCurrentDevice()
                ? "Starting revert to " + revertScenario.getCurrentDevice()
                : "No revert will be performed because no device has been activated yet. Just the service is going to be stopped."
        );
        // Action code -1 together with the hidden cancel button means the revert dialog offers no
        // way to cancel.
        dialogs.createDialog(-1, R.string.please_wait);
        dialogs.getDialog().titleId = R.string.external_device_revert_title;
        dialogs.getDialog().negativeButton.visibility = View.GONE;
        view.showProgress();
        // With true, an empty revert list posts an ActivationContext right away.
        advance(true);
    }

    // EVENTS ---------------------------------------------------------------------------------------------------------

    public void unregister() {
        EventBusHelper.unregister(this);
    }

    public void cancel() {
        Log2.debug(tag, "User cancelled the " + (revert ? "revert" : "activation. Revert will follow."));
        // The flag is only checked when a task succeeds, and only during activation.
        cancelled = true; // flag to cancel start of next task (if current tasks finished WITHOUT error)

        // try interrupt current task to finish implicitly (as with error)
        if (tasks != null && tasks.size() > 0 && !revert/*don't cancel REVERT*/) {
            // Aborting the head pushes it toward finishing with an error, which is then handled in
            // onActivationTaskError.
            tasks.get(0).abort();
        }
    }

    @Subscribe
    public void onActivationTaskError(ActivationError error) {
        // Events from tasks that are not in this queue, such as those from an earlier attempt, are
        // ignored without closing anything.
        if (indexOfTask(error.task) < 0) {
            Log2.warn(tag, "Got ActivationTaskError " + error + " from another activation attempt");
            return;
        }

        // The task is closed before any branch so its resources are released even on a fatal
        // error.
        closeTask(error.task); // close only tasks from this device session

        // this was activation or REVERT. Both decide differently.

        if (activationDone) { // Terminal is already activated.
            String taskDesc = error.task + " finished WITH ERROR but " + (!revert ? "activation" : "reverting") + " is already successfully done";
            String message = taskDesc + "\n" + error.task.getErrorMessage();
            Log2.debug(tag, message);
            // just finish the task without notification event
            removeTask(error.task);

        } else if (!bluetoothRestarted && !revert && error.task.isBluetoothRestartable()) { // BLUETOOTH RESTART
            // Only one restart is allowed per controller: a second restartable failure falls
            // through to the fatal branch.
            bluetoothRestarted = true; // ok, give it one more chance
            String desc = error.task + " finished WITH ERROR → trying to restart bluetooth and continue with activation";
            String message = desc + "\n" + error.task.getErrorMessage();
            Log2.debug(tag, message);
            // Dropping the failed task starts the next queued one, which may be a task the
            // scenario marked as part of the bluetooth restart.
            removeTask(error.task); // and continue with the next task

        } else { // FATAL ERROR
            String taskDesc = error.task + " finished WITH ERROR → this is end of " + (!revert ? "activation" : "reverting");
            String message = taskDesc + "\n" + error.task.getErrorMessage();
            Log2.debug(tag, message);
            // The queue is left as it is and advance is not called, so no further task starts
            // after this event.
            EventBusHelper.post(new ActivationFailResult(this, error.device, error.messages));
        }
    }

    @Subscribe
    public void onActivationTaskResult(ActivationSuccess result) {
        if (indexOfTask(result.task) < 0) {
            Log2.warn(tag, "Got ActivationTaskSuccess " + result + " from another activation attempt");
            return;
        }

        Log2.debug(tag, result.task + " finished successfully.");
        closeTask(result.task); // close only tasks from this device session

        // Cancellation takes effect only after the current task succeeds: the queue is cleared and
        // a cancel event is posted instead of advancing.
        if (cancelled && !revert) {
            Log2.debug(tag, "No more tasks will be executed -- canceled by user. Next task was " + (
                    tasks.isEmpty() ? "NULL" : tasks.get(0)));
            tasks.clear(); // no more tasks for this device session
            EventBusHelper.post(new ActivationCanceledEvent(this));
            return;
        }

        // save results carried by the ActivationSuccess
        if (result.transaction != null) {
            Log2.debug(tag, "Saving transaction from '" + result.task + "'.");
            this.transaction = result.transaction;
        }
        if (result.networkInfo != null) {
            Log2.debug(tag, "Saving networkInfo from '" + result.task + "'.");
            this.networkInfo = result.networkInfo;
        }
        // Exact class comparison, so only ConnectionTestTask itself sets hostTestDone, not a
        // subclass of it.
        if (result.task.getClass() == ConnectionTestTask.class) {
            Log2.debug(tag, "DoHostConnectionTest finished successfully");
            hostTestDone = true;
        }

        if (result.task.isSuccessful()) {
            Log2.debug(tag, "Successful result of task " + result.task + " means SUCCESSFUL " + (
                    revert ? "revert" : "activation") + ". There could be additional tasks, but the " +
                    (revert ? "revert" : "activation") + " is already done.");
            // Later tasks in the queue still run; activationDone only makes an empty queue, or a
            // later error, count as success.
            activationDone = true;
        }

        // A restartable task that succeeded before any restart makes the restart-only tasks
        // unnecessary, so they are dropped before the next task starts.
        if (!bluetoothRestarted && !revert && result.task.isBluetoothRestartable()) {
            removeBluetoothTasks();
        }

        removeTask(result.task); // start next task
    }

}
