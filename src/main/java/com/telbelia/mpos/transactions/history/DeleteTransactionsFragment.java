/*
 * Drives the deletion of stored transactions by age period. The factory methods put the allowed
 * periods and two result action codes into the arguments. onCreate then either reports that there
 * is nothing to delete or shows a confirmation dialog, and each dialog button comes back as a
 * message code handled by DeleteTransactionsHandler. A requested backup is delegated to the
 * activity through deliverResult. The deletion itself runs in a BatchImportTask whose
 * DeleteResultEvent arrives over the event bus, and onDeletingDone is the common end point that
 * resets, unregisters from the bus and tells the activity the fragment is finished.
 */
package com.telbelia.mpos.transactions.history;

import android.os.Bundle;
import android.os.Parcelable;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.eventbus.DeleteResultEvent;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.task.BatchImportTask;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * This fragment works with user to decide which transactions to delete, optionally backing them up first,
 * and does the actual deletion work.
 */
public class DeleteTransactionsFragment extends MessageBusFragment {

    private static final String LOG_TAG = Log2.shortTagOf(DeleteTransactionsFragment.class);

    /**
     * Keys of the arguments bundle filled by the factory methods and read back in onCreate,
     * chooseDeleteType and startBackup, so the configuration is available again after the fragment
     * is recreated.
     */
    private static final String ARGUMENT_DELETE_TRANSACTION_TYPES = "deleteTypes";
    private static final String ARGUMENT_BACKUP_FIRST_ACTION = "backupFirstAction";
    private static final String ARGUMENT_CONTINUE_DELETION_AFTER_BACKUP_ACTION = "continueDeletionAfterBackupAction";
    private static final String ARGUMENT_IS_EMPTY = "isEmpty";

    /**
     * Null until getTransactionRepository first builds it.
     */
    private TransactionProvider transactionRepository;
    /**
     * Action code read from the arguments in onCreate, shared with deleteHandler and registered
     * with the activity in onActivityCreated.
     */
    private int continueDeletionAction;
    private DeleteTransactionsHandler deleteHandler;


    /**
     * Creates instance of fragment designed to display "Nothing to delete" error to user.
     */
    static DeleteTransactionsFragment newEmptyInstance() {
        DeleteTransactionsFragment f = new DeleteTransactionsFragment();
        Bundle args = new Bundle();
        // Only the empty flag is stored, so onCreate goes straight to the nothing-to-delete dialog
        // and finishes.
        args.putBoolean(ARGUMENT_IS_EMPTY, true);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates instance of fragment designed to work as "method to choose transactions to delete and do it".
     *
     * Methods to delete means what types of transactions can user choose to delete by date
     * (e.g. transactions older than one month ago, transactions older than four months ago...)
     *
     * @param deleteTypes array of one or more method how to decide what to delete
     * @param backupFirstActionConst int representing action in calling code which is delivered if user wants to
     *                               backup first
     * @param doDeleteFirst int representing action which continues the deletion after the backup
     */
    static DeleteTransactionsFragment newInstance(DeletionPeriod[] deleteTypes, int backupFirstActionConst, int doDeleteFirst) {
        if (deleteTypes == null || deleteTypes.length == 0) {
            throw new IllegalArgumentException("deleteTypes cannot be null or empty");
        } else if (deleteTypes.length == 1 && deleteTypes[0].getMonths() == 0) {
            throw new IllegalStateException("deleteTypes contains only one TransactionDeleteType and it has value of zero. " +
                    "This should not allow deletion at all");
        }
        DeleteTransactionsFragment f = new DeleteTransactionsFragment();
        Bundle args = new Bundle();
        // DeletionPeriod must be Parcelable to be stored here, and it is read back as a Parcelable
        // array and cast.
        args.putParcelableArray(ARGUMENT_DELETE_TRANSACTION_TYPES, deleteTypes);
        args.putInt(ARGUMENT_BACKUP_FIRST_ACTION, backupFirstActionConst);
        args.putInt(ARGUMENT_CONTINUE_DELETION_AFTER_BACKUP_ACTION, doDeleteFirst);
        args.putBoolean(ARGUMENT_IS_EMPTY, false);
        f.setArguments(args);
        return f;
    }

    /**
     * Deletes transactions matching parameter in a background task while showing a progress message.
     */
    void deleteMatchingTransactions(DeletionPeriod deleteType) {
        Log2.info(LOG_TAG, "Doing delete of items matching type '" + deleteType.getMonths() + "' [months]");
        // Lists the stored transactions that match the period; a null or empty result takes the
        // nothing-to-delete branch below.
        List matchingTransactions = TransactionHistoryUtils.findTransactionsForPeriod(deleteType, getTransactionRepository());
        if (matchingTransactions != null && !matchingTransactions.isEmpty()) {
            Log2.info(LOG_TAG, "Starting deleting of " + matchingTransactions.size() + " transactions");
            GoogleAnalyticsEvents.logTransactionAction(GoogleAnalyticsEvents.TransactionAction.DELETE);

            DialogHelper dialogHelper = getComponent();
            dialogHelper.showMessage(getString(R.string.deleting));

            // The batch gets the matched transactions, the repository and a SignatureFileDeleter
            // built on the app's internal files directory.
            BatchImportTask.ItemBatch deleteBatch =
                    new BatchImportTask.ItemBatch<>(matchingTransactions, getTransactionRepository(), new SignatureFileDeleter(getActivity().getFilesDir()));
            BatchImportTask deletingTask = new BatchImportTask(deleteBatch);
            startTask(deletingTask);
            // Registration comes before execute so that the task's DeleteResultEvent cannot be
            // posted before this fragment listens.
            registerOnBus();
            deletingTask.execute(new Void[0]);
        } else {
            Log2.verbose(LOG_TAG, "No items to delete were found. ");
            showNothingToDelete();
            // With no matches, the user sees the dialog and the fragment ends at once without
            // starting a task.
            onDeletingDone(getBaseActivity());
        }
    }

    /**
     * Called when the backup requested before the delete finished
     *
     * @param hasDeleting to continue with deleting or not
     */
    void continueDeletionAfterBackup(boolean backupCompleted) {
        Log2.verbose(LOG_TAG, "continueDeletionAfterBackup - " + (backupCompleted ? "continue" : "cancelled by user or error occurred"));
        if (backupCompleted) {
            // A finished backup leads to the period choice, which deletes directly when only one
            // period exists.
            chooseDeleteType();
        } else {
            onDeletingDone(getBaseActivity());
        }
    }

    void startBackup() {
        Log2.verbose(LOG_TAG, "Doing backup before the deletion");
        // The backup is carried out by whoever handles this action code, not by this fragment.
        getBaseActivity().deliverResult(getArguments().getInt(ARGUMENT_BACKUP_FIRST_ACTION));
    }

    private void onDeletingDone(BaseActivity activity) {
        Log2.verbose(LOG_TAG, "onDeletingDone");
        // Reset and unregistering happen before the activity is told the fragment is finished, so
        // no further bus events reach it.
        reset();
        unregisterFromBus();
        activity.onFragmentFinished(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the handler is built, because the handler needs this code.
        continueDeletionAction = getArguments().getInt(ARGUMENT_CONTINUE_DELETION_AFTER_BACKUP_ACTION);

        deleteHandler = new DeleteTransactionsHandler(this, continueDeletionAction);
        // On recreation none of this runs, so the delete flow is not started a second time.
        if (savedInstanceState == null) {
            if (getArguments().getBoolean(ARGUMENT_IS_EMPTY)) {
                Log2.verbose(LOG_TAG, "Transaction list is empty");
            } else {
                Parcelable[] deleteTypes = getArguments().getParcelableArray(ARGUMENT_DELETE_TRANSACTION_TYPES);
                assert deleteTypes != null;
                // For example, a single three-month period that matches nothing ends here; with
                // two or more periods, the confirmation dialog is always shown.
                if (deleteTypes.length == 1 && hasNoTransactionsToDelete(deleteTypes)) {
                    Log2.verbose(LOG_TAG, "No transaction to delete exists because only one " +
                            "TransactionDeleteType ('" + deleteTypes[0] + "') supplied and no transaction matches its period");
                } else {
                    startDeleteProcess();
                    // The return skips the shared nothing-to-delete ending below.
                    return;
                }
            }
            // Reached both by the empty instance and by a single period with no matches.
            showNothingToDelete();
            onDeletingDone(getBaseActivity());
        }
    }

    private boolean hasNoTransactionsToDelete(Parcelable[] parsedDeleteTypes) {
        // Only the first period is examined, since the caller calls this only for one-element
        // arrays.
        DeletionPeriod deleteType = (DeletionPeriod) parsedDeleteTypes[0];
        if (deleteType.getMonths() > 0) {
            List matchingTransactions = TransactionHistoryUtils.findTransactionsForPeriod(deleteType, getTransactionRepository());
            return matchingTransactions.isEmpty();
        }
        // A zero-month period counts as having something to delete.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dialog actions: 100 cancel, 104 backup first, 105 continue, 106 delete type chosen
        ResultCallback activity = getBaseActivity();
        // Each action code is handed to the activity as a message built by deleteHandler, so
        // dialog results can be routed back to this fragment. This runs again after recreation,
        // binding the codes to the new instance's handler.
        activity.onMessage(deleteHandler.obtainMessage(100));
        activity.onMessage(deleteHandler.obtainMessage(104));
        activity.onMessage(deleteHandler.obtainMessage(105));
        activity.onMessage(deleteHandler.obtainMessage(106));
        activity.onMessage(deleteHandler.obtainMessage(continueDeletionAction));
    }

    private void startDeleteProcess() {
        Log2.verbose(LOG_TAG, "Starting delete process");
        showDeleteConfirmDialog();
    }

    /**
     * Asks user which precise period to delete and proceed to deleting of transactions matching that time period.
     */
    void chooseDeleteType() {
        Parcelable[] deleteTypes = getArguments().getParcelableArray(ARGUMENT_DELETE_TRANSACTION_TYPES);
        assert deleteTypes != null;
        // With one period there is nothing to choose, so deletion starts immediately.
        if (deleteTypes.length == 1) {
            DeletionPeriod deleteType = (DeletionPeriod) deleteTypes[0];
            Log2.verbose(LOG_TAG, "Skipping asking user what to delete. There is only one option: " + deleteType);
            deleteMatchingTransactions(deleteType);
        } else {
            Log2.verbose(LOG_TAG, "Asking user what to delete. Options are " + Arrays.toString(deleteTypes));
            // The choice dialog reports the picked period under 106 and a cancel under 100, the
            // same codes registered in onActivityCreated.
            androidx.appcompat.app.AppCompatDialogFragment dialog = TransactionHistoryUtils.createDeleteChoiceDialog(getActivity(), deleteTypes, 106, 100);
            getBaseActivity().showDialog(dialog);
        }
    }

    private TransactionProvider getTransactionRepository() {
        if (transactionRepository == null) {
            // Uses the application context, so the first call needs the fragment to be attached to
            // an activity.
            transactionRepository = new TransactionProvider(getActivity().getApplicationContext());
        }
        return transactionRepository;
    }

    private void showNothingToDelete() {
        Log2.verbose(LOG_TAG, "showing NothingToDelete");
        androidx.appcompat.app.AppCompatDialogFragment dialog = TransactionHistoryUtils.createNoTransactionsToDeleteDialog(getActivity());
        getBaseActivity().showDialog(dialog);
    }

    private void showDeleteConfirmDialog() {
        Log2.verbose(LOG_TAG, "Showing delete confirm dialog");
        ActionDialog.MessageDialogBuilder builder = new ActionDialog.MessageDialogBuilder()
                .setTitle(getString(R.string.dialog_warning_title))
                .setMessage(getString(R.string.delete_transactions_question))
                .setPositiveButton(R.string.continue_noun, 105)
                .setNegativeButton(R.string.cancel, 100);
        // The backup-first button is offered only when FileUtils.isPOrLater() is false; otherwise
        // the dialog has just continue and cancel.
        if (!FileUtils.isPOrLater()) {
            builder.setNeutralButton(R.string.do_backup_first, 104);
        }
        getBaseActivity().showDialog(builder.build());
    }

    void onDeleteCancelled() {
        Log2.verbose(LOG_TAG, "user cancelled the deletion");
        onDeletingDone(getBaseActivity());
    }

    /**
     * Triggered by EventBus when the delete task finishes.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onDeleteTaskResult(DeleteResultEvent event) {
        Log2.verbose(LOG_TAG, "onDeleteTaskResult when fragment is" + (isResumed() ? "" : " not") + " resumed with event " + event);
        // While not resumed, the event is queued with addEvent instead of touching dialogs or the
        // activity.
        if (isResumed()) {
            DialogHelper dialogHelper = getComponent();
            dialogHelper.dismissDialog();
            if (!event.success) {
                dialogHelper.showErrorDialog(getString(R.string.error_occurred), getString(R.string.error_deleting_items));
            }
            // Assumes the host activity is a TransactionsListActivity; refreshing its fragments
            // shows the list after deletion.
            TransactionsListActivity activity = (TransactionsListActivity) getBaseActivity();
            activity.refreshFragments();
            activity.invalidateOptionsMenu();

            onDeletingDone(activity);
        } else {
            addEvent(event);
        }
    }
}
