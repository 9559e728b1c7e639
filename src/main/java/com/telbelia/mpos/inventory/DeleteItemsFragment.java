/*
 * Deletes inventory items, and their stored image files, on a background task. Unless
 * withoutAsking is set, it first asks the user to confirm. The confirm dialog and the finished
 * task both talk back through onMessage: MSG_BS_DELETE starts deletion and MSG_DELETE_DONE carries
 * the result. On completion it closes the progress dialog and shows any error. It then delivers
 * the caller's action id with the deleted items to the base activity and removes itself.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Fragment that handles item deletions from inventory asynchronously and safely, with all required asking and waiting for task to finish
 * and handles any related errors
 */
public class DeleteItemsFragment extends MessageBusFragment
{

    /**
     * MSG_BS_DELETE is both the positive action of the confirm dialog and the code that starts
     * deletion. MSG_DELETE_DONE carries the result of the background task back into onMessage.
     */
    private static final int MSG_BS_DELETE = 262146;
    private static final int MSG_DELETE_DONE = 262147;

    private InventoryItemProvider itemRepository;
    private Context appContext;

    /**
     * deleteOne is set only here. It picks the singular prompt text for the confirm dialog.
     */
    static DeleteItemsFragment newInstanceForItem(GoodsItem itemToDelete, boolean withoutAsking, int onSuccessActionId)
    {
        List<GoodsItem> items = Collections.singletonList(itemToDelete);
        return createInstance(items, true, withoutAsking, onSuccessActionId);
    }

    static DeleteItemsFragment newInstanceForItems(Collection<GoodsItem> items, boolean withoutAsking, int onSuccessActionId)
    {
        return createInstance(items, false, withoutAsking, onSuccessActionId);
    }

    private static DeleteItemsFragment createInstance(Collection<GoodsItem> items, boolean deletingOne, boolean withoutAsking,
                                                      int onSuccessActionId)
    {
        DeleteItemsFragment fragment = new DeleteItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("deleteOne", deletingOne);
        bundle.putBoolean("withoutAsking", withoutAsking);
        // The collection is copied into an ArrayList because the bundle stores parcelable lists
        // only in that type. A null collection would throw here.
        bundle.putParcelableArrayList("itemsToDelete", new ArrayList<>(items));
        bundle.putInt("onDeleteItemsDoneAction", onSuccessActionId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void deleteItems()
    {
        // A missing or empty list throws, so a task never runs with nothing to delete.
        final ArrayList<GoodsItem> items = getArguments().getParcelableArrayList("itemsToDelete");
        if (items == null || items.isEmpty())
        {
            throw new IllegalStateException("No items to delete found. Supplied items are " + items);
        }
        new AsyncTask<Void, Void, String>()
        {

            private MessageDialog progressDialog = MessageDialog.create(null,
                    getString(R.string.deleting));
            // Written on the worker thread and read on the main thread in showResult, so the set
            // is synchronized. Items equal by GoodsItem equality are kept once.
            private final Collection<GoodsItem> deletedItems = Collections.synchronizedCollection(new HashSet<GoodsItem>());
            private final InventoryItemProvider repository = getItemRepository();

            @Override
            protected void onPreExecute()
            {
                getComponent().showDialog(progressDialog);
            }

            @Override
            protected String doInBackground(Void... params)
            {
                // When the count matches the list size, every item is taken as deleted. Otherwise
                // each item is checked with exists by its uid. For example, 4 items and a count of
                // 3 means the loop below keeps only the items the repository no longer finds.
                int deletedCount = repository.deleteItems(items);
                boolean deletedAll = items.size() == deletedCount;

                if (!deletedAll)
                {
                    for (GoodsItem articleItem : items)
                    {
                        // an item that no longer exists was deleted
                        if (!repository.exists(articleItem.getUid()))
                        {
                            deletedItems.add(articleItem);
                        }
                    }
                }
                else
                {
                    deletedItems.addAll(items);
                }

                // delete images of the items that were deleted from storage too
                for (GoodsItem item : deletedItems)
                {
                    if (!StringUtils.isEmpty(item.getImagePath()))
                    {
                        File itemImage = new File(item.getImagePath());
                        // A failed file delete is only logged. It does not turn the result into an
                        // error.
                        if (!itemImage.delete())
                        {
                            Log2.warn(tag,
                                      "Unable to delete item '" + item.getText() + "' image on path '" + item.getImagePath()
                                              + "'");
                        }
                    }
                }

                if (!deletedAll)
                {
                    // Partial success still sends the deleted items along with this error text.
                    // Full success returns null.
                    return getString(R.string.error_deleting_items);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String errorMessage)
            {
                showResult(errorMessage);
            }

            protected void showResult(String errorMessage)
            {
                // The result goes back as a message, not as a direct call, so finishing is handled
                // in onMessage with the other message codes.
                Message doneMessage = createMessage(MSG_DELETE_DONE);
                doneMessage.getData().putString("errorMessage", errorMessage);
                doneMessage.getData().putParcelableArrayList("deletedItems", new ArrayList<>(deletedItems));
                doneMessage.sendToTarget();

            }

        }.execute();
    }

    private InventoryItemProvider getItemRepository()
    {
        if (itemRepository == null)
        {
            itemRepository = new InventoryItemProvider(appContext);
        }
        return itemRepository;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application context is taken in onCreate, so it is set before any task builds the
        // repository.
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getBaseActivity().onMessage(createMessage(MSG_BS_DELETE));

        // A restored fragment neither asks again nor deletes again.
        if (savedInstanceState == null)
        {
            if (getArguments().getBoolean("withoutAsking"))
            {
                deleteItems();
            }
            else
            {
                // Choosing delete sends MSG_BS_DELETE back to this fragment. The -1 means no
                // message is sent for the negative button.
                ActionDialog actionDialog = ActionDialog.create(null,
                                                                getString(getArguments().getBoolean("deleteOne") ?
                                                                        R.string.prompt_message_delete_current_item :
                                                                        R.string.prompt_message_delete_items), 0,
                                                                MSG_BS_DELETE, -1, R.string.delete, R.string.no);
                getComponent().showDialog(actionDialog);
            }
        }
    }

    @Override
    public void onMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_BS_DELETE:
                deleteItems();
                break;
            case MSG_DELETE_DONE:
                // The progress dialog shown in onPreExecute is closed before any error dialog
                // replaces it.
                getComponent().dismissDialog();
                String errorMessage = msg.getData().getString("errorMessage");
                // An error is shown as a warning dialog, but the result is still delivered, so the
                // caller learns which items did go.
                if (!StringUtils.isEmpty(errorMessage))
                {
                    Log2.error(tag, "Deleting selected items finished with error " + errorMessage);
                    getComponent().showDialog(
                            ActionDialog.create(getString(R.string.dialog_warning_title), errorMessage, 0));
                }
                getBaseActivity().deliverResult(getArguments().getInt("onDeleteItemsDoneAction"),
                                          msg.getData().getParcelableArrayList("deletedItems"));
                // fall through: deletion is done, so this fragment is removed
            default:
                // Every message code other than MSG_BS_DELETE ends here, so this fragment is
                // removed from the activity.
                getBaseActivity().removeFragment(this);
                break;
        }

    }
}
