/*
 * Keeps the state of one background task: a running task id, a result, arguments, integer-keyed
 * values and a list of pending events. setRetainInstance keeps the same instance through
 * configuration changes. onSaveInstanceState and onCreate carry the task id, and one finished
 * TaskEvent, through a recreated process. startTask and clearEvents add a marker event to the
 * list, addEvent with a TaskEvent replaces everything queued, and reset empties the list.
 */
package com.telbelia.mpos.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.telbelia.mpos.eventbus.TaskEvent;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

public class BackgroundTaskFragment extends Fragment {

    /**
     * Shared marker for "no real event yet". EmptyEvent is neither Parcelable nor a TaskEvent, so
     * onSaveInstanceState never stores it.
     */
    private static final EmptyEvent EMPTY_EVENT = new EmptyEvent();

    /**
     * Single calls such as add, clear and size are synchronized by the wrapper. getEvents copies
     * the list so callers loop over a snapshot.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private final SparseArray<Object> values = new SparseArray<>();
    /**
     * 0 means idle, which is the value isRunning tests against; startTask(Object) uses id 1.
     */
    private int runningTaskId = 0;
    private Object taskResult;
    private Object[] taskArgs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // With setRetainInstance(true), a configuration change keeps this instance and skips
            // onCreate, so a non-null bundle here comes from a recreated fragment.
            runningTaskId = savedInstanceState.getInt("running_task");
            // The key exists only when onSaveInstanceState found exactly one TaskEvent queued.
            if (savedInstanceState.containsKey("task_finished_event")) {
                Parcelable finishedEvent = savedInstanceState.getParcelable("task_finished_event");
                events.add(finishedEvent);
            }
        }

        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("running_task", runningTaskId);

        // Saves only a single queued TaskEvent, which is what addEvent leaves right after a
        // TaskEvent arrives. A queue holding the marker or several events stores nothing.
        if (events.size() == 1 && events.get(0) instanceof TaskEvent) {
            outState.putParcelable("task_finished_event", (Parcelable) events.get(0));
        }
    }

    public void startTask(Object task) {
        startTask(task, 1);
    }

    /**
     * Appends the marker without clearing, so hasEvents turns true at once.
     */
    public void startTask(Object result, int taskId) {
        runningTaskId = taskId;
        taskResult = result;
        events.add(EMPTY_EVENT);
    }

    public boolean isRunning() {
        return runningTaskId != 0;
    }

    public boolean hasEvents() {
        return !events.isEmpty();
    }

    public Iterable<Object> getEvents() {
        // Returns a copy so the caller can iterate while addEvent or clearEvents change the list.
        return new ArrayList<>(events);
    }

    public void clearEvents() {
        // The marker is added back, so hasEvents stays true; reset is the call that empties the
        // list completely.
        events.clear();
        events.add(EMPTY_EVENT);
    }

    /**
     * Back to idle: isRunning becomes false and no events remain. taskArgs and values are kept.
     */
    public void reset() {
        runningTaskId = 0;
        events.clear();
        taskResult = null;
    }

    public void setValue(int key, Object value) {
        values.put(key, value);
    }

    public Object getValue(int key) {
        return values.get(key);
    }

    public Iterable<Object> getArgs() {
        // Gives an empty list when setArgs was never called.
        return taskArgs == null ? Collections.emptyList() : Arrays.asList(taskArgs);
    }

    public void showError(CharSequence message, int errorActionCode) {
        // The task is cleared first, so isRunning is already false while the error dialog shows.
        // The cast needs a BaseActivity host.
        reset();

        ActionDialog alertDialog = ActionDialog.create(
                message,
                getString(R.string.background_task_error),
                0, errorActionCode);
        ((BaseActivity) getActivity()).showDialog(alertDialog);
    }

    public void setArgs(Object... taskArgs) {
        this.taskArgs = taskArgs;
    }

    public void addEvent(Object event) {
        // A TaskEvent drops all earlier events, including the marker. Example: [marker] plus a
        // TaskEvent gives [TaskEvent]; adding "x" then gives [TaskEvent, "x"], which
        // onSaveInstanceState no longer saves.
        if (event instanceof TaskEvent) {
            events.clear();
        }
        events.add(event);
    }

    private static class EmptyEvent {
        @Override
        public String toString() {
            return "EmptyEvent";
        }
    }
}
