package com.telbelia.mpos.transactions.history;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.telbelia.mpos.eventbus.ExportTaskError;
import com.telbelia.mpos.eventbus.ExportTaskProgress;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.io.ExportFileNames;
import com.telbelia.mpos.io.ShareTarget;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.task.ExportTask;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * This handles tasks of exporting transactions into file or emailing them.
 *
 * It shows its own dialogs to:
 * <ul>
 *     <li>warn user that maybe this is not what he wants to do</li>
 *     <li>inform about errors in the job</li>
 *     <li>inform about result</li>
 * </ul>
 */
public class ExportTransactionsFragment extends MessageBusFragment {

    /**
     * Argument keys. Only one of ARGUMENT_SEND_EMAIL_DONE or ARGUMENT_DO_BACKUP_BEFORE_DELETE_DONE
     * is set, depending on the factory.
     */
    private static final String ARGUMENT_TRANSACTIONS = "transactions";
    private static final String ARGUMENT_FILE_URI = "fileUri";
    private static final String ARGUMENT_SEND_EMAIL_DONE = "sendEmailAction";
    private static final String ARGUMENT_DO_BACKUP_BEFORE_DELETE_DONE = "onExportDone";
    private static final String ARGUMENT_DOING_BACKUP_BEFORE_DELETE = "doingBackupBeforeDelete";

    // Set for onSaveInstanceState. Set on success result from task
    private Uri exportUri;
    // Destination Uri passed in arguments, if any
    private String fileUriArg;

    private List<Transaction> transactions;

    private ExportHandler handler;
    private boolean backupBeforeDelete;

    /**
     * null or empty input yields null, which means no explicit destination Uri.
     */
    private Uri parseUri(String uriString){
        return (StringUtils.isEmpty(uriString)) ? null : Uri.parse(uriString);
    }


    /**
     * Builds instance which works with "doing explicit backup because dialog will follow afterwards to delete transactions"
     */
    public static ExportTransactionsFragment newBackupInstance(List<Transaction> transactions, int onExportDone) {
        ExportTransactionsFragment fragment = new ExportTransactionsFragment();
        Bundle args = new Bundle();
        putTransactionsExtra(args, transactions);
        args.putInt(ARGUMENT_DO_BACKUP_BEFORE_DELETE_DONE, onExportDone);
        // This flag makes success and cancel report back through notifyBackupDone instead of
        // showing the export-done dialog.
        args.putBoolean(ARGUMENT_DOING_BACKUP_BEFORE_DELETE, true);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds instance which works with "doing export to send it by Email"
     */
    public static ExportTransactionsFragment newEmailInstance(List<Transaction> transactions, int sendEmailDone, Uri uri) {
        ExportTransactionsFragment fragment = new ExportTransactionsFragment();
        Bundle args = new Bundle();
        putTransactionsExtra(args, transactions);
        args.putInt(ARGUMENT_SEND_EMAIL_DONE, sendEmailDone);
        // Without a Uri the export needs mounted external storage. See the check in the creation
        // callback.
        if (uri != null) {
            args.putString(ARGUMENT_FILE_URI, uri.toString());
        }
        args.putBoolean(ARGUMENT_DOING_BACKUP_BEFORE_DELETE, false);

        fragment.setArguments(args);
        return fragment;
    }

    private static void putTransactionsExtra(Bundle args, List<Transaction> transactions) {
        // putParcelableArrayList needs an ArrayList. Only an exact ArrayList is reused; any other
        // List, including subclasses, is copied. null stays null and later shows "nothing to
        // export".
        ArrayList<Transaction> go = transactions == null ? null :
                ((transactions.getClass() == ArrayList.class ? (ArrayList<Transaction>) transactions : new ArrayList<>(transactions)));
        args.putParcelableArrayList(ARGUMENT_TRANSACTIONS, go);
    }

    /**
     * Sends the stored backup action code together with the outcome flag.
     */
    private void notifyBackupDone(boolean hasBackupFinished) {
        Log2.verbose(tag, "notifyBackupDone. Backup finished " + (hasBackupFinished ? "successfully" : "with error or was canceled"));
        getBaseActivity().deliverResult(getArguments().getInt(ARGUMENT_DO_BACKUP_BEFORE_DELETE_DONE), hasBackupFinished);
    }

    private void showNoSdCard() {
        Log2.verbose(tag, "showNoSd");
        ActionDialog dialog = ExportDialogs.createSdCardUnavailableDialog(getActivity());
        getComponent().showDialog(dialog);
    }

    private void finishExport() {
        Log2.verbose(tag, "onExportFinished");
        // A failed cleanup is only logged, so finishing always goes ahead.
        try {
            FileUtils.deleteAllExports(getActivity(), true);
        } catch (IOException e){
            Log2.error(tag, "Unable to delete exported files. " + e.getMessage());
        }
        // Unregisters before the activity is told the fragment is done.
        unregisterFromBus();
        getBaseActivity().onFragmentFinished(this);
    }

    private void showExportDone(String uriPath) {
        Log2.verbose(tag, "showExportDone, path='" + uriPath + "'");
        ActionDialog dialog = ExportDialogs.createExportDoneDialog(getActivity(), uriPath, 1003, 1002);
        getComponent().showDialog(dialog);
    }

    private void showExportWarning() {
        Log2.verbose(tag, "showExportWarning");
        ActionDialog dialog = ExportDialogs.createExportConfirmDialog(getActivity(), 1001, 1002);
        getComponent().showDialog(dialog);
    }

    private void showNothingToExport() {
        Log2.verbose(tag, "showNothingToExport");
        ActionDialog dialog = ExportDialogs.createNoTransactionsDialog(getActivity());
        getComponent().showDialog(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // value stored when the storage permission was granted
        Object permissionGranted = getValue(111);
        if (permissionGranted != null) {
            setValue(111, null);
            if (FileUtils.isPOrLater()) {
                performExport();
            } else {
                showExportWarning();
            }
        }
    }

    /**
     * Initiate saving of transactions into file. If it fails, display error message and bail out.
     */
    void performExport() {
        Log2.verbose(tag, "performExport  - " +
                (backupBeforeDelete ? "doing backup before deletion" : "exporting transactions to file (do deletion will follow)"));
        ExportTaskError error;
        try {
            // Earlier export files are removed before a new one is written.
            FileUtils.deleteAllExports(getActivity(), false);
            ReceiptPdfExporter exporter = new ReceiptPdfExporter(getActivity().getApplicationContext());
            File file = new File(FileUtils.getDownloadsDirectory(), ExportFileNames.transactionsFileName());
            ShareTarget shareTarget = new ShareTarget("transactionList.csv", file, parseUri(fileUriArg));

            ExportTask task = new ExportTask<>(getActivity(), exporter, shareTarget, transactions, Transaction.getExportHeaders());
            startTask(task);
            // Registered before execute so the task's result events reach this fragment.
            registerOnBus();
            task.execute(new Void[0]);
            // On success the task reports through the bus events. The error path below is only for
            // failures while setting the task up.
            return;
        } catch(IOException e){
            error = new ExportTaskError(this, Collections.singletonList(e.getMessage()));
        } catch(IllegalStateException e){
            Log2.verbose(tag, "An IllegalStateException was thrown from: ", e);
            error = new ExportTaskError(this, Collections.singletonList(e.getMessage()));
        }
        // Setup failures are handled at once, like task errors, with the same single-message list.
        onExportTaskError(error);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:
                // An empty result array, as from a cancelled request, counts as a denial.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    Log2.debug(tag, "WRITE_EXTERNAL_STORAGE permission granted - starting export of " + transactions.size() + " transactions");
                    setValue(111, new Object());
                } else {
                    Log2.warn(tag, "WRITE_EXTERNAL_STORAGE permission denied - bailing out exporting of transactions");
                    onExportCanceled();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Finishes first, then reports the backup as not done when this is the backup flow.
     */
    void onExportCanceled() {
        Log2.verbose(tag, "onExportCanceled");
        finishExport();
        if (backupBeforeDelete) {
            notifyBackupDone(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new ExportHandler(this);
        fileUriArg = getArguments().getString(ARGUMENT_FILE_URI);
        backupBeforeDelete = getArguments().getBoolean(ARGUMENT_DOING_BACKUP_BEFORE_DELETE);

        // Checked before anything else. Without a Uri an unmounted medium ends the fragment
        // immediately.
        String storageState = Environment.getExternalStorageState();
        /*
         * If external storage is not available user cannot export transactions.
         * However if Uri was provided then it does not matter if destination media
         * is used directly by application. So keep going, only complain if no Uri was provided.
         */
        if (StringUtils.isEmpty(fileUriArg) && !Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log2.error(tag, "State of external storage is '" + storageState + "'. " +
                    "It has to be 'mounted' to process transactions. Stopping export.");
            showNoSdCard();
            onExportCanceled();

        } else {
            if (savedInstanceState != null) {
                // On recreation the exported Uri and the transactions are restored, and the export
                // is not started again.
                exportUri = savedInstanceState.getParcelable("uri");
                getArguments().setClassLoader(getClass().getClassLoader());
                transactions = getArguments().getParcelableArrayList(ARGUMENT_TRANSACTIONS);
            } else {
                // The class loader must be set before unparcelling the list, or the Transaction
                // Parcelables cannot be read.
                getArguments().setClassLoader(getClass().getClassLoader());
                transactions = getArguments().getParcelableArrayList(ARGUMENT_TRANSACTIONS);
                if (transactions == null || transactions.isEmpty()) {
                    Log2.verbose(tag, "Nothing to export. Transactions are null or empty");
                    showNothingToExport();
                    finishExport();
                } else {
                    if (FileUtils.hasStoragePermission()) {
                        Log2.verbose(tag, "Starting export of " + transactions.size() + " transactions");
                        // From Android P on, the warning dialog is skipped and export begins at
                        // once.
                        if (FileUtils.isPOrLater()) {
                            performExport();
                        } else {
                            showExportWarning();
                        }
                    } else {
                        Log2.debug(tag, "WRITE_EXTERNAL_STORAGE permission not granted - requesting it.");
                        // Request code 111 must match the case in onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ResultCallback activity = getBaseActivity();
        // Gives the activity a message for each action code of the handler: 1001 confirm, 1002
        // cancel, 1003 send.
        activity.onMessage(handler.obtainMessage(1001));
        activity.onMessage(handler.obtainMessage(1002));
        activity.onMessage(handler.obtainMessage(1003));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the Uri lets sendEmail work after the fragment is recreated.
        outState.putParcelable("uri", exportUri);
    }

    /**
     * Requires exportUri from a successful export. Otherwise the fragment is finished and then an
     * IllegalStateException is thrown.
     */
    void sendEmail() {
        Log2.verbose(tag, "onSendEmailAction, uri='" + exportUri + "'");
        if (exportUri != null) {
            getBaseActivity().deliverResult(getArguments().getInt(ARGUMENT_SEND_EMAIL_DONE), exportUri);
            finishExport();
        } else {
            finishExport();
            throw new IllegalStateException("Uri is null when trying to send it by e-mail");
        }
    }

    /**
     * EventListener of error during export
     *
     * If fragment resumed, then displays error dialog
     * If not resumed, then queue it to be processed later
     */
    @org.greenrobot.eventbus.Subscribe
    public void onExportTaskError(final ExportTaskError event) {
        Log2.debug(tag, "Got ExportTaskError event when fragment is" + (isResumed() ? ' ' : " not ") + "resumed. Event=" + event);
        if (isResumed()) {
            // State is cleared and the fragment finished before the error list is shown.
            reset();
            finishExport();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getComponent().showListDialog(getString(R.string.error_occurred), event.messages);
                }
            });
            // In the backup flow the caller learns the backup failed, so deletion does not
            // proceed.
            if (backupBeforeDelete) {
                notifyBackupDone(false);
            }
        } else {
            addEvent(event);
        }
    }

    /**
     * EventListener of progress updates during export
     *
     * If fragment resumed, then event is immediately processed and message to display is shown via DialogHelper
     * If not resumed, then queue it to be processed later
     */
    @org.greenrobot.eventbus.Subscribe
    public void onExportTaskProgress(ExportTaskProgress event) {
        Log2.debug(tag, "Got ExportTaskProgress event when fragment is" + (isResumed() ? ' ' : " not ") + "resumed. Event=" + event);
        if (isResumed()) {
            // event.percents is formatted into the export_done string.
            getComponent().showMessage(getString(R.string.export_done, event.percents));
        } else {
            addEvent(event);
        }
    }

    /**
     * EventListener when export was successful
     *
     * If fragment resumed, then event is immediately processed and next dialog or delivered result is sent to BaseActivity
     * If not resumed, then queue it to be processed later
     */
    @org.greenrobot.eventbus.Subscribe
    public void onExportTaskSuccess(final ExportTaskSuccess event) {
        Log2.debug(tag, "Got ExportTaskSuccess event when fragment is" + (isResumed() ? ' ' : " not ") + "resumed. Event=" + event);
        if (isResumed()) {
            Uri uri = event.uri;
            reset();
            getComponent().dismissDialog();

            // A backup skips the done dialog and goes straight back to the caller with success.
            if (backupBeforeDelete) {
                finishExport();
                notifyBackupDone(true);
            } else {
                // Only the email/export flow keeps the Uri, because only that flow's dialog can
                // lead to sendEmail.
                exportUri = event.uri; // caches it for saving via onSaveInstanceState
                showExportDone(uri.getPath());
            }
        } else {
            addEvent(event);
        }
    }
}
