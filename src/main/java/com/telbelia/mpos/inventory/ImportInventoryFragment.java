/*
 * Runs an inventory import. The user picks a zip, the zip is copied to a temporary file, and items
 * and then groups marked for deletion are removed through child fragments. The import task then
 * runs, and its results arrive over the event bus. Each step answers through a message code
 * handled in onMessage, so the flow can continue from dialogs, permission results, file choosers
 * and child fragments. finishImport ends every path: it closes the dialog, delivers the result
 * with the caller's action id and removes the fragment.
 */
package com.telbelia.mpos.inventory;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ImportTaskError;
import com.telbelia.mpos.eventbus.ImportTaskFinished;
import com.telbelia.mpos.eventbus.ImportTaskProgress;
import com.telbelia.mpos.eventbus.ImportTaskResult;
import com.telbelia.mpos.io.ExportFileNames;
import com.telbelia.mpos.io.FileDestination;
import com.telbelia.mpos.io.UriFileCopier;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.task.CsvItemImporter;
import com.telbelia.mpos.task.ImportTask;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileIntents;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import securetrading.mpos.trust.R;

/**
 * A fragment that knows how to trigger import of articles into inventory
 */
public class ImportInventoryFragment extends MessageBusFragment {

    /**
     * Request codes are used only to tell this fragment's own permission and file chooser results
     * apart.
     */
    private static final int REQUEST_IMPORT_PERMISSION = 1;
    private static final int REQUEST_IMPORT_FILE = 2;

    /**
     * Bus message codes. Dialog buttons, child fragments, the permission result and the file
     * chooser each post one of these codes to move the import forward.
     */
    private static final int MSG_BS_IMPORT_FILE_LOAD = 266240;
    private static final int MSG_BS_IMPORT_FILE_OVERWRITE = 266241;
    private static final int MSG_BS_IMPORT_CHOOSE_NEW_FILE = 266242;
    private static final int MSG_DELETE = 270336;
    private static final int MSG_DELETE_GROUPS = 274432;
    private static final int MSG_IMPORT_PERMISSION_GRANTED = 278528;
    private static final int MSG_IMPORT_USER_CHOSE_FILE = 278529;
    private static final int MSG_POST_FRAGMENT_MESSAGE = 282625;

    private Context appContext;
    private FileDestination goodsImporter;
    /**
     * Both lists are filled from the arguments in onActivityCreated. They must be set before
     * hasNothingToDelete or any delete step runs.
     */
    private ArrayList<ArticleGroupItem> groupsToDelete;
    private ArrayList<GoodsItem> itemsToDelete;

    /**
     * Both collections are copied into ArrayLists for the bundle. A null collection throws here,
     * so callers pass empty ones instead.
     */
    static ImportInventoryFragment newInstance(Collection<GoodsItem> itemsToDelete,
                                               Collection<ArticleGroupItem> groupsToDelete,
                                               int onImportResultActionId) {
        ImportInventoryFragment fragment = new ImportInventoryFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("itemsToDelete", new ArrayList<>(itemsToDelete));
        bundle.putParcelableArrayList("groupsToDelete", new ArrayList<>(groupsToDelete));
        bundle.putInt("onImportFinishedActionId", onImportResultActionId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private boolean hasNothingToDelete() {
        return itemsToDelete.isEmpty() && groupsToDelete.isEmpty();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is used for the background copy, the file paths and the
        // providers, so no activity reference is kept by them.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists are read again on every activity creation, so they are set after a restore
        // too.
        itemsToDelete = getArguments().getParcelableArrayList("itemsToDelete");
        groupsToDelete = getArguments().getParcelableArrayList("groupsToDelete");

        createMessage(MSG_BS_IMPORT_FILE_LOAD);
        createMessage(MSG_BS_IMPORT_FILE_OVERWRITE);
        createMessage(MSG_BS_IMPORT_CHOOSE_NEW_FILE);
        createMessage(MSG_DELETE);
        createMessage(MSG_DELETE_GROUPS);
        createMessage(MSG_POST_FRAGMENT_MESSAGE);

        // Only the first creation starts the flow. With deletions pending, the user must confirm
        // with yes before MSG_BS_IMPORT_FILE_LOAD starts the selection.
        if (savedInstanceState == null) {
            if (hasNothingToDelete()) {
                chooseImportFile(true);
            } else {
                ActionDialog actionDialog = ActionDialog.create(null,
                        getString(R.string.inventory_import_dialog),
                        0,
                        MSG_BS_IMPORT_FILE_LOAD, -1, R.string.yes, R.string.no);
                getBaseActivity().showDialog(actionDialog);
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Both cases restart selection with fromStart true, so the default export file in
            // Downloads is offered first.
            case MSG_BS_IMPORT_FILE_LOAD:
            case MSG_IMPORT_PERMISSION_GRANTED:
                chooseImportFile(true);
                break;
            case MSG_BS_IMPORT_FILE_OVERWRITE:
                // The user chose to import the existing default file, so the chooser is skipped.
                importFile(FileUtils.getFileUri(getImportFile()));
                break;
            case MSG_BS_IMPORT_CHOOSE_NEW_FILE:
                chooseImportFile(false);
                break;
            // If groups remain, deleteGroupsIfAny posts their fragment and returns false, so the
            // import waits for MSG_DELETE_GROUPS. With no groups it runs now.
            case MSG_DELETE:
                // deletion finished
                if (deleteGroupsIfAny()) {
                    runImport();
                }
                break;
            case MSG_DELETE_GROUPS:
                // groups deletion finished
                runImport();
                break;
            case MSG_IMPORT_USER_CHOSE_FILE:
                importFile((Uri) msg.obj);
                break;
            case MSG_POST_FRAGMENT_MESSAGE:
                // The child fragment is added when its message is handled, not inside the method
                // that built it.
                getBaseActivity().addFragment((MessageBusFragment) msg.obj);
                break;
            default:
                super.onMessage(msg);
                break;
        }
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // These two codes, the replies from the child delete fragments, return true. Every other
        // code is left to the superclass.
        switch (msg.what) {
            case MSG_DELETE:
                // fall through
            case MSG_DELETE_GROUPS:
                return true;
            default:
                return super.consumeMessage(msg);
        }
    }

    private void importFile(Uri selectedFileUri) {

        AsyncTask<Void, Void, File> copyFileTask = new AsyncTask<Void, Void, File>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected File doInBackground(Void... params) {
                try {
                    // File.createTempFile adds a generated part to the name, for example
                    // inv_export123.zip, in the export directory. The copy itself runs off the
                    // main thread.
                    File temporaryZip = File.createTempFile("inv_export", ".zip", FileUtils.getExportDirectory(appContext));
                    UriFileCopier fileCopier = new UriFileCopier(appContext, selectedFileUri, temporaryZip);
                    return fileCopier.copy();
                } catch (IOException e) {
                    Log2.error(tag, "Cannot create temporary file or copy selected file to temporary file", e);
                    // Null signals failure. onPostExecute then reports the import_not_exists text
                    // through the error handler.
                    return null;
                }

            }

            @Override
            protected void onPostExecute(File result) {
                if (result != null) {
                    importFromFile(result);
                } else {
                    onImportTaskError(new ImportTaskError(null, Collections.singletonList(getString(R.string.import_not_exists))));
                }
            }
        };
        // The wait dialog is shown before the copy starts and stays up until a progress dialog
        // replaces it or finishImport dismisses it.
        getComponent().showDialog(MessageDialog.create(null, appContext.getString(R.string.please_wait)));
        copyFileTask.execute();
    }

    private void finishImport(ImportTaskResult result) {
        // The action id is read from the arguments and the result delivered before the fragment
        // removes itself.
        reset();
        clearEvents();
        getComponent().dismissDialog();
        getBaseActivity().deliverResult(getArguments().getInt("onImportFinishedActionId"), result);
        getBaseActivity().removeFragment(this);
    }

    private void postFragmentMessage(MessageBusFragment fragment) {
        Message msg = createMessage(MSG_POST_FRAGMENT_MESSAGE);
        msg.obj = fragment;
        msg.sendToTarget();
    }

    private void importFromFile(File inputZip) {
        try {
            File targetImageDir = PhotoUtils.getArticleItemsFolder(appContext);
            // The copied zip, the entry name goodsList.csv and the article image folder form one
            // FileDestination. runImport passes that same object to both the CSV importer and the
            // import task.
            goodsImporter = new FileDestination(inputZip, "goodsList.csv", targetImageDir);
            continueImport();
        } catch (IOException e) {
            Log2.error(tag, "Cannot get directory for goods items images", e);
            onImportTaskError(new ImportTaskError(null, Collections.singletonList(getString(R.string.import_not_exists))));
        }
    }

    private void chooseImportFile(boolean fromStart) {
        // Without storage permission the request is made and this call ends. A grant comes back as
        // MSG_IMPORT_PERMISSION_GRANTED and re-enters with fromStart true.
        if (!FileUtils.hasStoragePermission()) {
            Log2.debug(tag, "WRITE_EXTERNAL_STORAGE permission not granted - requesting it.");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_IMPORT_PERMISSION);
            return;
        }

        // With fromStart false, after the user declined the default file, the chooser always
        // opens, even when the default file exists.
        if (fromStart && getImportFile().exists()) {
            showOverwriteDialog();
        } else {
            // The chooser is limited to application/zip and starts in Downloads. The pick returns
            // through onActivityResult with REQUEST_IMPORT_FILE.
            Intent chooseFile = FileIntents.createFileChooserIntent(getActivity(), getString(R.string.choose_file),
                    "application/zip",
                    FileUtils.getDownloadsDirectory().getAbsolutePath(),
                    true);
            startActivityForResult(chooseFile, REQUEST_IMPORT_FILE);
        }
    }

    private File getImportFile() {
        return new File(FileUtils.getDownloadsDirectory(), ExportFileNames.INVENTORY_EXPORT_ZIP);
    }

    private void showOverwriteDialog() {
        ActionDialog overwriteDialog = ActionDialog.create(getString(R.string.choose_file_import_android),
                getString(R.string.default_file_import, getImportFile().getAbsoluteFile()),
                0,
                MSG_BS_IMPORT_FILE_OVERWRITE, MSG_BS_IMPORT_CHOOSE_NEW_FILE, R.string.yes, R.string.no);
        getBaseActivity().showDialog(overwriteDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMPORT_FILE) {

            if (resultCode == Activity.RESULT_OK) {
                Uri selectedFileUri = data.getData();
                // A successful result without a Uri gives nothing to copy, so the import is
                // abandoned by removing the fragment.
                if (selectedFileUri == null) {
                    Log2.warn(tag, "Uri specified in the intent is null. Bailing out");
                    getBaseActivity().removeFragment(this);
                    return;
                }

                // The Uri travels in msg.obj so the copy starts from onMessage, like the other
                // steps.
                Message msg = createMessage(MSG_IMPORT_USER_CHOSE_FILE);
                msg.obj = selectedFileUri;
                msg.sendToTarget();
                return;
            } else {
                // Cancelling the chooser ends the import without a result being delivered.
                Log2.warn(tag, "User did not select file to import from. Bailing out");
                getBaseActivity().removeFragment(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_IMPORT_PERMISSION) {

            // An empty result array counts as denied.
            boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (permissionGranted) {
                createMessage(MSG_IMPORT_PERMISSION_GRANTED).sendToTarget();
            } else {
                Log2.warn(tag, "WRITE_EXTERNAL_STORAGE permission denied - bailing out import/export of inventory items");
                getBaseActivity().removeFragment(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void continueImport() {
        // The && short-circuits. For example, with 2 items and 1 group, the item fragment is
        // posted and this returns false. MSG_DELETE then posts the group fragment, and
        // MSG_DELETE_GROUPS runs the import. With nothing to delete, the import runs at once.
        if (deleteItemsIfAny() && deleteGroupsIfAny()) {
            runImport();
        }
    }

    /**
     * Returns true only when there is nothing to delete, meaning the caller may go on now. False
     * means a delete fragment was posted and its reply will continue the flow.
     */
    private boolean deleteItemsIfAny() {
        boolean isEmpty = itemsToDelete.isEmpty();
        if (!isEmpty) {
            // withoutAsking is true because the user already confirmed. Completion comes back as
            // MSG_DELETE.
            postFragmentMessage(DeleteItemsFragment.newInstanceForItems(itemsToDelete, true, MSG_DELETE));
        }

        return isEmpty;
    }

    private boolean deleteGroupsIfAny() {
        boolean isEmpty = groupsToDelete.isEmpty();
        if (!isEmpty) {
            postFragmentMessage(DeleteGroupsFragment.newInstance(groupsToDelete, MSG_DELETE_GROUPS));
        }

        return isEmpty;
    }

    private void runImport() {
        // Registering before the task starts makes sure its error, progress and finished events
        // reach the subscriber methods below.
        EventBusHelper.register(this);
        if (getActivity() != null) {
            GoogleAnalyticsEvents.logInventoryAction(GoogleAnalyticsEvents.InventoryItemsAction.IMPORT);
        }
        try {
            // An IOException from building the importer or the task is posted as an
            // ImportTaskError, so it ends through the same handler as task errors.
            CsvItemImporter importer = new CsvItemImporter(appContext, goodsImporter, new InventoryGroupProvider(appContext));
            ImportTask<GoodsItem> importTask = new ImportTask<>(appContext, importer, goodsImporter, new InventoryItemProvider(appContext));
            startTask(importTask);
            importTask.execute();
        } catch (IOException e) {
            EventBusHelper.post(new ImportTaskError(null, Collections.singletonList(e.getMessage())));
        }
    }

    @Subscribe
    public void onImportTaskError(ImportTaskError error) {
        Log2.debug(tag, "Got ImportTaskError " + error);
        // When not resumed, the event is stored with addEvent instead of finishing while the
        // fragment cannot show or remove anything.
        if (isResumed()) {
            finishImport(error);
        } else {
            addEvent(error);
        }
    }

    @Subscribe
    public void onImportTaskFinished(ImportTaskFinished event) {
        if (isResumed()) {
            finishImport(event);
        } else {
            addEvent(event);
        }
    }

    @Subscribe
    public void onImportTaskProgress(ImportTaskProgress event) {
        Log2.debug(tag, "Got ImportTaskProgress " + event);
        // Each progress event replaces the dialog with a new one showing the current percentage.
        if (isReady()) {
            getComponent().showDialog(MessageDialog.create(getString(R.string.action_import_inventory),
                    getString(R.string.export_done, event.percents)));
        } else {
            addEvent(event);
        }
    }

}
