/*
 * Runs one receipt print job across the fragment lifecycle. onCreate() subscribes to
 * PrinterManager callbacks. onActivityCreated() then either finishes at once, when a job already
 * started or no printer can print, or registers on the bus and starts printing. Later updates come
 * from onJobStateChanged(), onActivityResult() or a disconnect event, and all of them end in
 * applyJobState(). For any state except IN_PROGRESS, that method removes the fragment, or saves a
 * PrintingDoneEvent for onResume() to replay when no activity is attached. printTask links these
 * paths and survives recreation through the saved instance state.
 */
package com.telbelia.mpos.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.PrintJobListener;
import com.telbelia.mpos.printing.PrinterManager;
import com.telbelia.mpos.printing.PrinterTaskId;
import com.telbelia.mpos.printing.bus.PrinterDisconnectedEvent;
import com.telbelia.mpos.printing.model.PrintJobState;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

/**
 * Prints one receipt and reports the job's progress as toasts or warning dialogs. Updates arrive
 * both as PrintJobListener callbacks and as bus events. Once a final state is reached, the
 * fragment hands itself back to the activity through onFragmentFinished.
 */
public class ReceiptPrintFragment extends MessageBusFragment implements PrintJobListener {

    private static final String TAG = Log2.shortTagOf(ReceiptPrintFragment.class);

    private static final String RECEIPT = "receipt";
    private static final String PRINT_TASK_ID = "printTaskId";
    /**
     * Matched in onActivityResult(); results for any other request go straight to super.
     */
    private static final int PRINT_REQ_CODE = 123;

    private Context appContext;
    private PrinterManager printer;
    /**
     * Identifies the job this fragment started. isForeignEvent() drops updates whose id differs,
     * and an id that is already set after recreation stops a second print.
     */
    private PrinterTaskId printTask;
    private ViewGroup toastRoot;
    /**
     * The toast now shown, or null. showStateToast() compares its text to skip repeats, and
     * dismissToast() cancels it before another appears.
     */
    private PrintToast activeToast;

    /**
     * The receipt must be passed here; onActivityCreated() throws IllegalStateException when the RECEIPT argument
     * is missing.
     */
    public static ReceiptPrintFragment newInstance(TransactionReceipt receipt) {
        ReceiptPrintFragment instance = new ReceiptPrintFragment();
        Bundle args = new Bundle();
        args.putParcelable(RECEIPT, receipt);
        instance.setArguments(args);
        return instance;
    }

    private void dismissToast() {
        if (activeToast != null) {
            activeToast.cancel();
            activeToast = null;
        }
    }

    private void showStateToast(PrintJobState state, String msg) {
        Log2.verbose(TAG, "Showing info for state " + state);

        // A repeat of the text already on screen returns before the switch. For example, a second
        // FAILED update with identical text shows neither a new toast nor a dialog.
        if (activeToast != null && TextUtils.equals(activeToast.getText(), msg)) {
            Log2.verbose(TAG, "Toast already displayed \u2192 skipping this event");
            return;
        }

        // IN_PROGRESS gets a long toast and PRINTED a short one. FAILED and DISCONNECTED get a
        // forced toast when isReady() is false and a warning dialog otherwise. PRINTER_IS_BUSY
        // does the same without forcing, so the manufacturer setting can still hide its toast.
        // Other states show nothing.
        switch (state) {
            case PRINTED:
            case IN_PROGRESS:
                dismissToast();
                showPrintToast(msg, state == PrintJobState.IN_PROGRESS, true, false);
                break;
            case DISCONNECTED:
            case FAILED:
                dismissToast();
                if (!isReady()) {
                    showPrintToast(msg, true, false, true);
                } else {
                    ActionDialog warning = ActionDialog.create(getString(R.string.dialog_warning_title), msg, 0);
                    getBaseActivity().showDialog(warning);
                }
                break;
            case PRINTER_IS_BUSY:
                dismissToast();
                if (!isReady()) {
                    showPrintToast(msg, true, false, false);
                } else {
                    ActionDialog warning = ActionDialog.create(getString(R.string.dialog_warning_title), msg, 0);
                    getBaseActivity().showDialog(warning);
                }
                break;
            default:
        }
    }

    /**
     * Shows nothing when PrinterManager has no printer. forceAdd bypasses the manufacturer's
     * isShowToastMessages() switch, longDisplay picks LENGTH_LONG over LENGTH_SHORT, and shortLive
     * is passed to PrintToast unchanged.
     */
    private void showPrintToast(CharSequence msg, boolean longDisplay, boolean shortLive, boolean forceAdd) {
        if (printer.getPrinter() == null) {
            Log2.warn(TAG, "Showing printing toast '" + msg + "' when printer is null. This is weird...");
            return;
        }
        if (forceAdd || printer.getPrinter().getManufacturer().isShowToastMessages()) {
            activeToast = new PrintToast(appContext, msg, toastRoot);
            activeToast.showToast(shortLive, longDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns false only for IN_PROGRESS. Every other state is final: the fragment leaves the bus
     * and is removed through the activity. When getBaseActivity() is null, a PrintingDoneEvent is
     * queued with addEvent() so onResume() can finish the removal later.
     */
    private boolean applyJobState(PrintJobState newState) {
        BaseActivity activity = getBaseActivity();
        Log2.verbose(TAG, "onUpdate with PrintJobState='" + newState + "' when activity " + (activity == null ? "is null" : "is not null") +
                " and fragment " + (isResumed() ? "is resumed" : "is not resumed"));
        String msg = getStateDescription(newState);
        showStateToast(newState, msg);
        if (newState != PrintJobState.IN_PROGRESS) {
            unregisterFromBus();
            if (activity != null) {
                activity.onFragmentFinished(this);
            } else {
                addEvent(new PrintingDoneEvent());
            }
            return true;
        }
        return false;
    }

    private String getStateDescription(PrintJobState state) {
        // Uses the application context captured in onCreate(), so the text still resolves on the
        // path where applyJobState() has no activity.
        return appContext.getString(state.descriptionsId);
    }

    /**
     * Returns true, after logging the reason, when the update cannot be this job's: no task
     * holder, no id yet, or a different id. With printTask holding id 7, an update for 7 passes
     * and one for 8 is dropped.
     */
    private boolean isForeignEvent(int taskId, PrintJobState newState) {
        if (printTask == null) {
            Log2.warn(TAG, "onUpdate called in fragment " + this + " for taskId=" + taskId + " with jobState=" + newState +
                    ", but printTaskId is null now. Skipping");
        } else if (printTask.getTaskId() == null) {
            Log2.warn(TAG, "onUpdate called in fragment " + this + " for taskId=" + taskId + " with jobState=" + newState +
                    ", but printTaskId is not set yet. This is not our event, skipping");
        } else if (printTask.getTaskId() != taskId) {
            Log2.warn(TAG, "onUpdate called in fragment " + this + " for taskId=" + taskId + " with jobState=" + newState +
                    ", but printTaskId is set to different ID (" + printTask + "). This is not our event, skipping");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        // Each saved PrintingDoneEvent triggers one onFragmentFinished() call. clearEvents() then
        // empties the queue so nothing replays on a later resume.
        for (Object event : getEvents()) {
            if (event.getClass() == PrintingDoneEvent.class) {
                Log2.info(TAG, "Processing saved PrintingDone event. Removing this fragment from the activity");
                getBaseActivity().onFragmentFinished(this);
            }
        }
        clearEvents();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code 1 reports a failed print job
        if (requestCode == PRINT_REQ_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            // The id is read from the result Intent, defaulting to -1, and still goes through
            // isForeignEvent() before FAILED is applied.
            onJobStateChanged(data.getIntExtra("printerTaskId", -1), PrintJobState.FAILED);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onJobStateChanged(int taskId, PrintJobState newState) {
        if (isForeignEvent(taskId, newState)) {
            return false;
        }
        return applyJobState(newState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        printer = PrinterManager.getInstance();
        // Removed again when the printer is unavailable, when a task id was restored, or after a
        // disconnect ends the job.
        printer.addCallback(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toastRoot = getActivity().findViewById(R.id.toast_layout_root);
        if (savedInstanceState != null) {
            // Restores the task saved in onSaveInstanceState(). A task id already present there stops the receipt
            // from being printed a second time after recreation.
            printTask = savedInstanceState.getParcelable(PRINT_TASK_ID);
        }
        if (printTask == null) {
            printTask = new PrinterTaskId();
        }
        if (printTask.getTaskId() != null) {
            Log2.info(TAG, "This fragment '" + this + "' already got an printTaskId (" + printTask +
                    "). The receipt will not be printed again");
            // Drops the callback added in onCreate(), because this instance will never print.
            printer.removeCallback(this);
            getBaseActivity().onFragmentFinished(this);
            return;
        }
        // in case there is no printer available simply don't register to the bus for any events.
        if (!printer.canPrint()) {
            String msg = getString(R.string.printer_not_connected);
            ActionDialog printerUnavailable = ActionDialog.create(getString(R.string.dialog_warning_title), msg, 0, 0);
            getBaseActivity().showDialog(printerUnavailable);
            printer.removeCallback(this);
            unregisterFromBus();
            getBaseActivity().onFragmentFinished(this);
        } else {
            // Registered before print() so that a disconnect event can reach the fragment while
            // the job runs.
            registerOnBus();
            TransactionReceipt receipt = getArguments().getParcelable(RECEIPT);
            if (receipt == null) {
                throw new IllegalStateException(
                        "No receipt set. Use static method #create(TransactionReceipt) to create proper instance of the ReceiptPrintFragment");
            }
            Log2.verbose(TAG, "This fragment '" + this + "' is going to print receipt");
            // Shown before print() starts. forceAdd is false, so the manufacturer setting may
            // suppress it.
            String pendingMsg = getStateDescription(PrintJobState.IN_PROGRESS);
            showPrintToast(pendingMsg, true, true, false);
            printer.print(getBaseActivity(), receipt, printTask);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated() so that a recreated fragment knows its job.
        outState.putParcelable(PRINT_TASK_ID, printTask);
    }

    @Subscribe
    public void onPrinterNotConnected(PrinterDisconnectedEvent event) {
        Log2.verbose(TAG, "Got PrinterNotConnected event");
        // DISCONNECTED is never IN_PROGRESS, so applyJobState() always returns true here and the
        // callback is always removed. The event is not checked against printTask.
        boolean canRemoveCallback = applyJobState(PrintJobState.DISCONNECTED);
        if (canRemoveCallback) {
            printer.removeCallback(this);
        }
    }

    /**
     * Marker queued when a job ends with no activity attached; onResume() recognises it by exact
     * class.
     */
    private class PrintingDoneEvent {}
}
