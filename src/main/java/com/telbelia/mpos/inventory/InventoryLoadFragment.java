/*
 * Loads every inventory item in the background while showing a progress dialog, then hands the
 * list to the host activity and removes itself. newInstance stores the action code. onCreate keeps
 * the application context. onActivityCreated passes a message with the result code to the activity
 * and starts the task. The task posts the items as a message with that code, and onMessage
 * dismisses the dialog, delivers the items with the stored action code and removes the fragment.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;

import java.util.ArrayList;
import java.util.Collection;

import securetrading.mpos.trust.R;

public class InventoryLoadFragment extends MessageBusFragment {

    private Context context;
    private InventoryItemProvider itemStore;

    private AsyncTask<Void, Void, Bundle> createLoadTask() {
        return new AsyncTask<Void, Void, Bundle>() {
            final InventoryItemProvider itemStore = getItemStore();
            // Created when the task is built. getString needs the fragment to be attached at that
            // point.
            private MessageDialog progressDialog = MessageDialog.create(null, getString(R.string.processing));

            @Override
            protected void onPreExecute() {
                getComponent().showDialog(progressDialog);
            }

            @Override
            protected Bundle doInBackground(Void... voids) {
                final Bundle result = new Bundle();
                // Reads all items, with no group or search filter.
                final Collection<GoodsItem> items = itemStore.getAllItems();
                result.putParcelableArrayList("inventoryItems", new ArrayList<>(items));
                return result;
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                final ArrayList<GoodsItem> parcelables = bundle.getParcelableArrayList("inventoryItems");
                // The result travels as a message with the same code registered in onActivityCreated(), so
                // onMessage handles it.
                final Message message = createMessage(327682);
                message.getData().putParcelableArrayList("inventoryItems", parcelables);
                message.sendToTarget();
            }
        };
    }

    private InventoryItemProvider getItemStore() {
        if (itemStore == null) {
            itemStore = new InventoryItemProvider(context);
        }
        return itemStore;
    }

    /**
     * whatIsDone is passed back unchanged to deliverResult, so the activity can tell what the
     * loaded items are for.
     */
    public static InventoryLoadFragment newInstance(int whatIsDone) {
        InventoryLoadFragment fragment = new InventoryLoadFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("onLoadArticleItemsDoneAction", whatIsDone);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onMessage(Message message) {
        // Only the load result code delivers items, but the fragment is removed after any message.
        switch (message.what) {
            case 327682:
                getComponent().dismissDialog();
                getBaseActivity().deliverResult(getArguments().getInt("onLoadArticleItemsDoneAction"), message.getData().getParcelableArrayList("inventoryItems"));
                break;
        }
        // We're done with this fragment
        getBaseActivity().removeFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept so the provider does not hold on to the activity.
        context = getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().onMessage(createMessage(327682));
        createLoadTask().execute();
    }
}
