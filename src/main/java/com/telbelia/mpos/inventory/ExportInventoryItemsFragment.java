/*
 * Exports a list of inventory goods items to a zip, first getting a destination from the user. The
 * flow is storage permission, then a picker (the system document creator on P or later, else the
 * app's file explorer), then an optional overwrite prompt, then runExport. runExport orders items
 * so each follows the article it is attached to, starts an ExportTask and listens on the event
 * bus. Progress, success and error events either update the UI or are queued until the fragment is
 * ready, and success or error ends the fragment with a result for the activity.
 */
package com.telbelia.mpos.inventory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ExportTaskError;
import com.telbelia.mpos.eventbus.ExportTaskProgress;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.io.ExportFileNames;
import com.telbelia.mpos.io.ShareTarget;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.task.ExportTask;
import com.telbelia.mpos.task.InventoryExportWriter;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileIntents;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import securetrading.mpos.trust.R;

public class ExportInventoryItemsFragment extends MessageBusFragment
{
    /**
     * Set only on the file-explorer path, while exportUri is set only on the document-creator
     * path; runExport passes both to ShareTarget, and one stays null.
     */
    private ExportTarget exportTarget;
    private Uri exportUri;

    public static ExportInventoryItemsFragment newInstance(List<GoodsItem> inventoryItems, int onDoneActionToDeliver)
    {
        ExportInventoryItemsFragment fragment = new ExportInventoryItemsFragment();

        Bundle args = new Bundle(2);
        // Copies the list into an ArrayList because the Bundle stores a parcelable ArrayList;
        // orderItemsByDependency later sorts this stored list in place.
        args.putParcelableArrayList("inventoryItems", new ArrayList<>(inventoryItems));
        args.putInt("onInventoryExportDoneAction", onDoneActionToDeliver);
        fragment.setArguments(args);

        return fragment;
    }

    private void startExport()
    {
        if (!FileUtils.hasStoragePermission())
        {
            Log2.debug(tag, "WRITE_EXTERNAL_STORAGE permission not granted - requesting it.");
            // Request code 128 is matched in onRequestPermissionsResult, which calls startExport
            // again once the permission is granted.
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 128);
            return;
        }

        Intent intent;
        int requestCode;
        if (FileUtils.isPOrLater())
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                return;
            }
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
            intent.putExtra(Intent.EXTRA_TITLE, ExportFileNames.INVENTORY_EXPORT_ZIP);
            // Request codes 1000 and 256 are how onActivityResult tells the document creator from
            // the file explorer.
            requestCode = 1000;
        }
        else
        {
            intent = FileIntents.createFileExplorerIntent(getActivity(), "application/zip",
                    false, FileUtils.getDownloadsDirectory().getAbsolutePath(), ExportFileNames.INVENTORY_EXPORT_ZIP);
            requestCode = 256;
        }
        startActivityForResult(intent, requestCode);
    }

    private void handleExportError(Exception e, String uiMessage)
    {
        Log2.error(tag, e.getMessage());
        showMessage(uiMessage);
    }

    private void showMessage(String title)
    {
        // 131584 is the message id registered in onCreate; onMessage treats it as "finish without
        // exporting".
        ActionDialog dialog = ActionDialog.create(null, title, 0, 131584);
        getComponent().showDialog(dialog);
    }

    private static class CircularDependencyException extends Exception
    {

    }

    private static class ExportTarget
    {

        private final File file;
        private final boolean isNewFile;

        ExportTarget(Intent fileExplorerIntent)
        {
            this.file = new File(fileExplorerIntent.getData().getPath());
            // A result with no is_new_file extra is treated as a new file, so no overwrite prompt
            // is shown.
            this.isNewFile = fileExplorerIntent.getBooleanExtra("is_new_file", true);
        }

        public boolean isExistingFile()
        {
            return !isNewFile;
        }
    }

    private void sortItems(List<GoodsItem> list)
    {
        // Collections.sort is stable, so items without an attached article move to the front in
        // their original order, and the rest keep theirs.
        Collections.sort(list, new Comparator<GoodsItem>()
        {
            public int compareItems(GoodsItem lhs, GoodsItem rhs)
            {
                return (lhs.getAttachedArticle() == null ? 0 : 1) - (rhs.getAttachedArticle() == null ? 0 : 1);
            }

            @Override
            public int compare(GoodsItem lhs, GoodsItem rhs)
            {
                return compareItems(lhs, rhs);
            }
        });
    }

    private void showFileExistsDialog()
    {
        ActionDialog
                existingFileDialog =
                ActionDialog.create(null, getString(R.string.file_already_exists), 0, 131328, 131584,
                        R.string.yes, R.string.no);
        getComponent().showDialog(existingFileDialog);
    }

    /**
     * Unregisters first so no further task events arrive while the result is delivered and the
     * fragment is torn down.
     */
    private void finishWithResult(Object result)
    {
        unregisterFromBus();
        reset();
        getComponent().dismissDialog();
        getBaseActivity().deliverResult(getArguments().getInt("onInventoryExportDoneAction"), result);
        getBaseActivity().onFragmentFinished(this);

    }

    private void runExport()
    {
        File exportFile = null;

        try
        {
            if (exportTarget != null)
            {
                exportFile = exportTarget.file;
            }

            List<GoodsItem> goodsItems = orderItemsByDependency();

            InventoryExportWriter exportWriter = new InventoryExportWriter(getActivity().getApplicationContext());
            ShareTarget shareTarget = new ShareTarget("goodsList.csv", exportFile,
                    exportUri);

            ExportTask exportTask = new ExportTask<>(getActivity(), exportWriter, shareTarget, goodsItems,
                    GoodsItem.getCsvHeaders());

            startTask(exportTask);
            // Registered before execute so that no event posted by the task is missed.
            EventBusHelper.register(this);
            exportTask.execute();

            GoogleAnalyticsEvents.logInventoryAction(GoogleAnalyticsEvents.InventoryItemsAction.EXPORT);
        }
        catch (CircularDependencyException e)
        {
            handleExportError(e, getString(R.string.export_dependency_problem));
        }
    }

    private List<GoodsItem> orderItemsByDependency() throws CircularDependencyException
    {
        // Returns the Bundle's list itself, so the sort below reorders the stored argument.
        List<GoodsItem> goodsItemsList = getArguments().getParcelableArrayList("inventoryItems");
        if (goodsItemsList == null)
        {
            throw new IllegalArgumentException("No inventoryItems in arguments " + getArguments());
        }

        //put the obvious ones at the start
        sortItems(goodsItemsList);

        List<GoodsItem> orderedList = new ArrayList<>(goodsItemsList.size());
        GoodsItem goodsItem;

        // After the sort, the items with no attached article form a prefix; it goes straight into
        // orderedList and the scan stops at the first dependent item.
        for (int i = 0; i < goodsItemsList.size(); i++)
        {
            goodsItem = goodsItemsList.get(i);
            if (goodsItem.getAttachedArticle() != null)
            {
                break;
            }
            else
            {
                orderedList.add(goodsItem);
            }
        }

        //now we are safe to work on items we are not sure about the dependence on
        List<GoodsItem> subList = goodsItemsList.subList(orderedList.size(), goodsItemsList.size());

        LinkedList<GoodsItem> postponedList = new LinkedList<>();
        postponedList.addAll(subList);

        //for safety cap the qty of cycles to avoid the issue on invalid data on circular
        //dependency where one item in DB references another which its parent of parent of parent ... of parent is the first item
        int maxSafeQtyOfCycles = subList.size() * subList.size() + 1;
        int numOfCycles = 0;

        while (!postponedList.isEmpty() && numOfCycles < maxSafeQtyOfCycles)
        {
            goodsItem = postponedList.pollFirst();
            GoodsItem dependency = goodsItem.getAttachedArticle();

            // List.contains relies on GoodsItem equality, so the attached article must compare
            // equal to the instance in the export list.
            if (dependency != null && !orderedList.contains(dependency))
            {
                postponedList.addLast(goodsItem);
            }
            else
            {
                // Example: A without article, B attached to C, C attached to A gives ordered [A];
                // B is requeued, then C and then B are placed, ending as A, C, B.
                orderedList.add(goodsItem);
            }

            numOfCycles++;
        }

        // Reaching the cap is reported as a circular dependency, which runExport turns into a
        // message dialog instead of an export.
        if (numOfCycles == maxSafeQtyOfCycles)
        {
            throw new CircularDependencyException();
        }

        return orderedList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 256:
                // Cancelling the file explorer ends the fragment without delivering any result.
                if (resultCode != Activity.RESULT_OK)
                {
                    Log2.verbose(tag, "User did not select file to export. Bailing out");
                    getBaseActivity().onFragmentFinished(this);
                    return;
                }

                exportTarget = new ExportTarget(data);
                // An existing file is not exported until the user confirms overwriting in
                // showFileExistsDialog.
                if (exportTarget.isExistingFile())
                {
                    showFileExistsDialog();
                    return;
                }
                break;
            case 1000:
                if (data != null && data.getData() != null)
                {
                    exportUri = data.getData();
                }
                else
                {
                    // Cancelling the document picker ends the fragment too, as for the explorer.
                    getBaseActivity().onFragmentFinished(this);
                    return;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        // Reached only after a usable destination was chosen on either path.
        runExport();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != 128)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted)
            {
                startExport();
            }
            else
            {
                Log2.warn(tag, "WRITE_EXTERNAL_STORAGE permission denied - bailing out import/export of inventory items");
                getBaseActivity().onFragmentFinished(this);
            }
        }
    }

    @Override
    public void onMessage(Message message)
    {
        switch (message.what)
        {
            // Overwrite confirmed: export into the existing file chosen earlier.
            case 131328:
                runExport();
                break;
            case 131584:
            default:
                getBaseActivity().onFragmentFinished(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers both dialog result ids so ActionDialog buttons come back through onMessage.
        createMessage(131328);
        createMessage(131584);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Started only on first creation; after recreation the earlier picker or permission
        // request is still pending and its result arrives through the callbacks.
        if (savedInstanceState == null)
        {
            startExport();
        }
    }

    @Subscribe
    public void onExportTaskError(ExportTaskError exportTaskError)
    {
        Log2.debug(tag, "Got ExportTaskError " + exportTaskError);

        // When the fragment cannot show UI yet, the event is queued with addEvent and handled
        // later.
        if (isReady())
        {
            finishWithResult(exportTaskError);
        }
        else
        {
            addEvent(exportTaskError);
        }
    }

    @Subscribe
    public void onExportTaskProgress(ExportTaskProgress exportTaskProgress)
    {
        Log2.debug(tag, "Got ExportTaskProgress " + exportTaskProgress);

        if (isReady())
        {
            String message = getString(R.string.export_done, exportTaskProgress.percents);
            getComponent().showDialog(MessageDialog.create(getString(R.string.action_export_inventory), message));
        }
        else
        {
            addEvent(exportTaskProgress);
        }
    }

    @Subscribe
    public void onExportTaskSuccess(ExportTaskSuccess exportTaskSuccess)
    {
        Log2.debug(tag, "Got ExportTaskSuccess=" + exportTaskSuccess);

        // Success waits for isResumed rather than isReady before finishing.
        if (isResumed())
        {
            finishWithResult(exportTaskSuccess);
        }
        else
        {
            addEvent(exportTaskSuccess);
        }
    }

}
