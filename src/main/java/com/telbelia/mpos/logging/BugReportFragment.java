/*
 * Builds a ZIP of the rotated log files plus freshly written device info and hands it to email.
 * onCreate checks storage permission and asks for it if needed; once allowed, exportBugReport
 * registers on the event bus and runs a background listing before ExportTask writes the archive.
 * Progress, error and success events arrive through the @Subscribe handlers, which act only when
 * the fragment is ready and otherwise pass the event to addEvent. Success mails the archive to the
 * configured address or offers a contact chooser, then unregisters, resets and reports the
 * fragment finished.
 */
package com.telbelia.mpos.logging;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ExportTaskError;
import com.telbelia.mpos.eventbus.ExportTaskProgress;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.io.ArchiveHandler;
import com.telbelia.mpos.io.ArchiveVisitor;
import com.telbelia.mpos.io.ExportFileNames;
import com.telbelia.mpos.io.ShareTarget;
import com.telbelia.mpos.task.ExportTask;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ChoiceDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.DeviceInfoFactory;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

/**
 * Collects bug report archive and sends it away by email.
 */
public class BugReportFragment extends MessageBusFragment {

    private static final String logTag = Log2.shortTagOf(BugReportFragment.class);
    /**
     * Lives in the logs directory, so listLogFiles picks it up by name alongside the rotated logs.
     */
    private static final File deviceInfoFile = new File(SmartPosApp.getInstance().getLogFile(), "device_info.txt");
    /**
     * Request code matched in onRequestPermissionsResult; any other code goes to the superclass.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 111;


    /**
     * The message becomes the email body on success; pickupEmailAction reaches the contact
     * chooser, which is shown only when no recipient address is known.
     */
    public static BugReportFragment newInstance(String message, int pickupEmailAction) {
        BugReportFragment fragment = new BugReportFragment();
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putInt("pickupEmailAction", pickupEmailAction);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * With a known recipient the share intent is sent at once; a null address instead shows a
     * ChoiceDialog of contact entries, each carrying the same attachment Uri.
     */
    private void sendBugReportEmail(Uri bugReportUri, String message) {
        // The archive Uri is converted to a shareable form before either path uses it.
        Uri attachmentFileUri = FileUtils.toShareableUri(bugReportUri);

        String recipientEmail = BugReportMailer.getRecipientEmail(getActivity());

        if (recipientEmail != null) {
            BugReportMailer.sendBugReport(getActivity(), recipientEmail, message, attachmentFileUri);
        } else {
            int pickupEmailAction = getArguments().getInt("pickupEmailAction");
            ChoiceDialog dialog = BugReportMailer.createBugReportDialog(getActivity(), attachmentFileUri, pickupEmailAction);
            getBaseActivity().showDialog(dialog);
        }
    }


    /**
     * Registration comes first so the ExportTaskProgress posted in onPreExecute, and later export
     * events, reach this fragment's subscribers.
     */
    private void exportBugReport() {
        EventBusHelper.register(this);

        startTask(new AsyncTask<Void, Void, List<File>>() {

            // The ZIP goes to the downloads directory under the bug report file name.
            private final ShareTarget exportTarget = new ShareTarget(
                    "not_used.csv",
                    new File(FileUtils.getDownloadsDirectory(), ExportFileNames.BUG_REPORT_ZIP),
                    null
            );

            @Override
            protected List<File> doInBackground(Void... params) {
                // Device info is written only when the directory already holds matching files; the
                // second listing then includes device_info.txt.
                List<File> logFiles = listLogFiles();
                if (logFiles.isEmpty()) {
                    return logFiles;
                }
                // Write device info so it is included in the report
                DeviceInfoFactory.saveDeviceInfo(DeviceInfoFactory.buildDeviceInfo(getActivity()), deviceInfoFile);

                return listLogFiles();
            }

            @Override
            protected void onPostExecute(List<File> logFiles) {

                // At least two files are needed. With one rotated log, the second listing adds
                // device_info.txt and gives 2, so the export starts; an empty directory gives 0
                // and a lone device_info.txt gives 1, and both are reported as nothing to export.
                // The error handler is called directly here, not through the bus.
                if (logFiles.size() < 2) {
                    onExportTaskError(new ExportTaskError(
                            this,
                            Collections.singletonList(getString(R.string.error_nothing_to_export))
                    ));
                } else {
                    // ExportTask runs each listed file through BugReportZipWriter into the target
                    // archive, and is given the application context rather than the activity.
                    new ExportTask<>(
                            getActivity().getApplicationContext(),
                            new BugReportZipWriter(),
                            exportTarget,
                            logFiles,
                            null
                    )
                            .execute();
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work, so a 0% progress message
                // appears right away.
                EventBusHelper.post(new ExportTaskProgress(0));
            }
        }.execute());
    }


    private List<File> listLogFiles() {
        File logsDirectory = SmartPosApp.getInstance().getLogFile();
        // A missing or non-directory log location yields an empty list, which doInBackground
        // returns unchanged.
        if (!logsDirectory.exists() || !logsDirectory.isDirectory()) {
            return Collections.emptyList();
        }

        return Arrays.asList(logsDirectory.listFiles(new FilenameFilter() {

            // Matches rotated names such as logfile.log.0, which FileHandler produces when it
            // keeps more than one file and its pattern has no generation field; matches() must
            // cover the whole name, so lock files ending in .lck are excluded.
            final String pattern = "logfile.log\\.\\d+$";

            @Override
            public boolean accept(File directory, String filename) {
                return filename.matches(pattern) || "device_info.txt".equals(filename);
            }
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE: { //From onCreate() method
                // Results are paired by index into a map so the write permission can be looked up
                // regardless of its position.
                Map<String, Integer> perms = new HashMap<>();

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                Log2.debug(logTag, "onRequestPermissionsResult with results " + perms);

                // An absent entry, as with empty result arrays, counts as denied.
                Integer writePermissionResult = perms.get(WRITE_EXTERNAL_STORAGE);
                boolean writePermission = (writePermissionResult != null ? writePermissionResult : PackageManager.PERMISSION_DENIED) == PackageManager.PERMISSION_GRANTED;

                // On denial the fragment is reported finished, then registered so that the posted
                // error reaches onExportTaskError and shows the storage message.
                if (writePermission) {
                    Log2.debug(logTag, "WRITE_EXTERNAL_STORAGE permission granted - starting export of bug report.");
                    exportBugReport();
                } else {
                    Log2.warn(logTag, "WRITE_EXTERNAL_STORAGE permission denied - bailing out exporting of bug report");
                    getBaseActivity().onFragmentFinished(this);
                    EventBusHelper.register(this);
                    EventBusHelper.post(
                            new ExportTaskError(this, Collections.singletonList(getString(R.string.sd_card_not_available))));
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the fragment is being recreated, so neither the export nor the
        // permission request is started a second time.
        if (savedInstanceState == null) {
            if (FileUtils.hasStoragePermission()) {
                exportBugReport();
            } else {
                Log2.debug(logTag, "'" + WRITE_EXTERNAL_STORAGE + "' permission not granted - requesting them.");

                // The outcome arrives in onRequestPermissionsResult with this request code.
                requestPermissions(new String[] { WRITE_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
        }
    }

    @Subscribe
    public void onExportTaskError(ExportTaskError exportTaskError) {
        // When not ready, the event is passed to addEvent instead of touching the activity; the
        // progress and success handlers follow the same rule.
        if (isReady()) {
            BaseActivity activity = getBaseActivity();
            // Dismiss "progress" dialog
            DialogHelper dialogHelper = activity.getFragmentHelper();
            // The progress dialog is dismissed before the error messages are listed in a new
            // dialog.
            dialogHelper.dismissDialog();

            dialogHelper.showListDialog(getString(R.string.error_occurred), exportTaskError.messages);

            // Unregistering, resetting and finishing mirror the success path, so both outcomes
            // leave the fragment unregistered, reset and reported finished.
            EventBusHelper.unregister(this);
            reset();
            activity.onFragmentFinished(this);
        } else {
            addEvent(exportTaskError);
        }
    }

    @Subscribe
    public void onExportTaskProgress(ExportTaskProgress exportTaskProgress) {
        if (isReady()) {
            // Each progress event replaces the shown message with the export_done text formatted
            // with its percentage.
            getBaseActivity().getFragmentHelper().showMessage(getString(R.string.export_done, exportTaskProgress.percents));
        } else {
            addEvent(exportTaskProgress);
        }
    }

    @Subscribe
    public void onExportTaskSuccess(ExportTaskSuccess exportTaskSuccess) {
        if (isReady()) {
            BaseActivity activity = getBaseActivity();
            activity.getFragmentHelper().dismissDialog();

            // A missing message argument becomes an empty body.
            sendBugReportEmail(exportTaskSuccess.uri, getArguments().getString("message", ""));

            EventBusHelper.unregister(this);
            reset();
            activity.onFragmentFinished(this);
        } else {
            addEvent(exportTaskSuccess);
        }
    }


    /**
     * A compressed archive (ZIP) writer suitable to use with
     * {@link ExportTask}.
     */
    private static class BugReportZipWriter implements ArchiveHandler<File> {

        /**
         * Left empty; this writer's output comes only from processWith.
         */
        @Override
        public void process(File input) {}

        /**
         * Reads the whole file into memory and adds it as one ZIP entry named by its bare file
         * name, so every file sits at the archive root.
         */
        @Override
        public void processWith(File input, ArchiveVisitor archiveVisitor) throws IOException {

            byte[] rawData = FileUtils.readFileBytes(input);
            archiveVisitor.onEntry(new ZipEntry(input.getName()), rawData);
        }
    }
}
